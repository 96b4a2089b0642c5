/*
 * Runs a guided overlay for the selfie camera, sliding a top and a bottom panel in and out and
 * growing a two-part progress bar as the user reaches each step. Each resume schedules
 * tutorialRestart, which shows the bottom panel at 50%. tutorialDidTakePicture brings back the top
 * panel at 75%, and tutorialDidSendPicture fills the bar to 100% and swaps the title. setProgress
 * remembers the last percentage in a field, so each call animates from the previous fill.
 * contentHeight, set in onCreateView, is how far panels and title slide, and every method here
 * relies on the views bound there.
 */
package com.mivefen.juliet.fragment;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.mivefen.juliet.R;
import com.mivefen.juliet.core.GrandCentralDispatch;
import com.mivefen.juliet.core.Trace;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.widget.FrameLayout;
import org.holoeverywhere.widget.TextView;

@SuppressLint("ValidFragment")
public class TutorialSelfieCameraFragment extends TutorialFragment {
    private static final String TAG = "Tutorial";
	private boolean _tutorialRestarted = false;
	/**
	 * Holds 100 raw pixels only until onCreateView replaces it with 100dp converted to pixels.
	 */
	private int contentHeight = 100;
	private TutorialSelfieCameraFragmentDelegate delegate;

	private ImageView titleImage;
	private View titleWrapper;
	private TextView title;

	private View progressBarBottom;
	private View progressBottom;
	private View progressBar;
	private View progress;

	private FrameLayout top;
	private FrameLayout bottom;
	private View background;

	/**
	 * Last value passed to setProgress, starting at 0, so the first fill grows from empty.
	 */
	private int percentage;

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		final Bundle bundle = this.getArguments();

		if (bundle != null) {
			bundle.getStringArrayList("itemIDs");
		}

		final View view = inflater.inflate(R.layout.tutorial_selfie_camera,
				container, false);
		final View.OnTouchListener doNothingListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		};

		top = (FrameLayout)view.findViewById(R.id.top);
		bottom = (FrameLayout)view.findViewById(R.id.bottom);
		progressBar = view.findViewById(R.id.progressBar);
		progress = view.findViewById(R.id.progress);
		title = (TextView)view.findViewById(R.id.title);
		titleWrapper = view.findViewById(R.id.titleWrapper);
		titleImage = (ImageView)view.findViewById(R.id.titleImage);

		progressBarBottom = view.findViewById(R.id.progressBarBottom);
		progressBottom = view.findViewById(R.id.progressBottom);
		background = view.findViewById(R.id.background);

		// Converts 100dp to pixels; at density 2.0 this gives 200, the slide distance used by
		// every panel and title animation.
		contentHeight = (int) (100 * this.getSupportActivity().getResources().getDisplayMetrics().density);
		return view;
	}

	public void onResume() {
		super.onResume();

		// Waits 50 ms on the UI thread, so the restart runs after onResume returns; every resume
		// restarts the tutorial.
		GrandCentralDispatch.runOnUiThreadDelayed(new GrandCentralDispatch.Dispatchable() {
			@Override
			public void run() {
				TutorialSelfieCameraFragment.this.tutorialRestart();
			}
		}, 50);
	}

	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * The cast throws ClassCastException if the delegate does not implement
	 * TutorialSelfieCameraFragmentDelegate.
	 */
	public void setDelegate(final TutorialFragmentDelegate delegate) {
		this.delegate = (TutorialSelfieCameraFragmentDelegate) delegate;
	}

	public void tutorialRestart() {
		this._tutorialRestarted = true;

		// If the top panel is showing, it first slides up by contentHeight and the switch happens
		// when that ends; otherwise the switch is immediate. Both paths end with the bottom panel
		// rising from contentHeight below into place.
		if (top.getVisibility() == View.VISIBLE) {
			AnimatorSet s = new AnimatorSet();
			s.playTogether(ObjectAnimator.ofFloat(top, "translationY", 0, contentHeight * -1));
			s.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {

				}

				@Override
				public void onAnimationEnd(Animator animation) {
					// Hiding the top panel waits until its slide has finished, so it is not
					// removed mid-animation.
					setProgress(50);
					title.setText(R.string.tutorial_sticker_keyboard_open);
					bottom.setVisibility(View.VISIBLE);
					top.setVisibility(View.GONE);

					AnimatorSet s = new AnimatorSet();
					s.playTogether(ObjectAnimator.ofFloat(bottom, "translationY", contentHeight, 0));
					s.addListener(new Animator.AnimatorListener() {
						@Override
						public void onAnimationStart(Animator animation) {

						}

						@Override
						public void onAnimationEnd(Animator animation) {

						}

						@Override
						public void onAnimationCancel(Animator animation) {

						}

						@Override
						public void onAnimationRepeat(Animator animation) {

						}
					});
					s.setDuration(400).start();
				}

				@Override
				public void onAnimationCancel(Animator animation) {

				}

				@Override
				public void onAnimationRepeat(Animator animation) {

				}
			});
			s.setDuration(400).start();
		} else {
			setProgress(50);
			title.setText(R.string.tutorial_sticker_keyboard_open);
			bottom.setVisibility(View.VISIBLE);
			top.setVisibility(View.GONE);

			AnimatorSet s = new AnimatorSet();
			s.playTogether(ObjectAnimator.ofFloat(bottom, "translationY", contentHeight, 0));
			s.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {

				}

				@Override
				public void onAnimationEnd(Animator animation) {

				}

				@Override
				public void onAnimationCancel(Animator animation) {

				}

				@Override
				public void onAnimationRepeat(Animator animation) {

				}
			});
			s.setDuration(400).start();
		}
	}

	/**
	 * Reverses the restart: the bottom panel slides down by contentHeight, then is hidden while
	 * the top panel drops in from above with the bar at 75%.
	 */
	public void tutorialDidTakePicture() {
		AnimatorSet s = new AnimatorSet();
		s.playTogether(ObjectAnimator.ofFloat(bottom, "translationY", 0, contentHeight));
		s.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {

			}

			@Override
			public void onAnimationEnd(Animator animation) {
				bottom.setVisibility(View.GONE);
				top.setVisibility(View.VISIBLE);
				title.setText(R.string.tutorial_camera_selfie_filter);

				setProgress(75);

				// Slide the top panel back into view
				AnimatorSet s = new AnimatorSet();
				s.playTogether(ObjectAnimator.ofFloat(top, "translationY", contentHeight * -1, 0));
				s.addListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator animation) {

					}

					@Override
					public void onAnimationEnd(Animator animation) {

					}

					@Override
					public void onAnimationCancel(Animator animation) {

					}

					@Override
					public void onAnimationRepeat(Animator animation) {

					}
				});
				s.setDuration(400).start();
			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}
		});
		s.setDuration(400).start();
	}

	public void tutorialDidSendPicture() {
		// Starting the fill here means the 100% listener turns both panels green while the title
		// is still moving.
		setProgress(100);

		final AnimatorSet s = new AnimatorSet();
		s.playTogether(ObjectAnimator.ofFloat(titleWrapper, "translationY", 0, contentHeight * -1));
		s.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {

			}

			@Override
			public void onAnimationEnd(Animator animation) {
				title.setText(R.string.tutorial_camera_selfie_taken);
				titleImage.setVisibility(View.VISIBLE);

				AnimatorSet s = new AnimatorSet();
				s.playTogether(ObjectAnimator.ofFloat(titleWrapper, "translationY", contentHeight * -1, 0));
				s.setDuration(400).start();
			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}
		});
		// The title wrapper rises 200 ms later; when that ends, the text and image are swapped and
		// it slides back down.
		s.setStartDelay(200);
		s.setDuration(400).start();
	}

	/**
	 * Both bar layers are widened to the new fill at once, then slid in from the left so the
	 * visible edge moves from the old fill to the new one.
	 */
	public void setProgress(int percentage) {
		progressBar.setVisibility(View.VISIBLE);
		progressBarBottom.setVisibility(View.VISIBLE);

		// A width of 0 means the bar has not been laid out yet, so the fill falls back to 4 px per
		// percent from 0, e.g. 50 gives 200 px.
		int w = progressBarBottom.getWidth();
		int end = percentage * 400 / 100;
		int start = 0;

		if (w != 0) {
			// With w = 300, moving from 50 to 75 gives end 225 and start 150, so both layers
			// animate translationX from -75 to 0.
			end = w * percentage / 100;
			start = w * this.percentage / 100;
		}

		// These casts require the bar layers to have FrameLayout layout params.
		android.widget.FrameLayout.LayoutParams p = (android.widget.FrameLayout.LayoutParams) progress.getLayoutParams();
		p.width = end;
		progress.setLayoutParams(p);

		p = (android.widget.FrameLayout.LayoutParams) progressBottom.getLayoutParams();
		p.width = end;
		progressBottom.setLayoutParams(p);

		AnimatorSet s = new AnimatorSet();
		s.playTogether(ObjectAnimator.ofFloat(progress, "translationX", start - end, 0), ObjectAnimator.ofFloat(progressBottom, "translationX", start - end, 0));
		s.setInterpolator(new AccelerateInterpolator());
		s.setDuration(400).start();

		// Only the final step adds this listener; when the fill ends, both bars are hidden and
		// both panels turn green.
		if (percentage == 100) {
			s.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {

				}

				@Override
				public void onAnimationEnd(Animator animation) {
					progressBar.setVisibility(View.GONE);
					progressBarBottom.setVisibility(View.GONE);

					top.setBackgroundColor(Color.rgb(0, 226, 105));
					bottom.setBackgroundColor(Color.rgb(0, 226, 105));
				}

				@Override
				public void onAnimationCancel(Animator animation) {

				}

				@Override
				public void onAnimationRepeat(Animator animation) {

				}
			});
		}

		// Stored last because start above must be computed from the previous value.
		this.percentage = percentage;
	}

	@Override
	public void tutorialHide() {
		this.onBackPressed();

		if (this.delegate != null) {
			this.delegate.tutorialSelfieCameraDidCancel();
		}
	}

	@Override
	public Animation onCreateAnimation(final int transit, final boolean enter,
			final int nextAnim) {

		// Below API 11 the duration is 0, so the animators jump straight to their end values.
		int duration = Build.VERSION.SDK_INT >= 11 ? 400 : 0;
		AnimatorSet s = new AnimatorSet();

		Animation ret = null;

		// On enter the bottom panel rises from contentHeight below, and null is returned, so this
		// method supplies no view Animation.
		if (enter) {
			GrandCentralDispatch.runOnUiThreadDelayed(new GrandCentralDispatch.Dispatchable() {
				@Override
				public void run() {
					// Logs the top panel size and scaled density 100 ms after entering.
					Trace.d(TAG, "The size of the content is " + top.getWidth() + ", " + top.getHeight() + ", " + TutorialSelfieCameraFragment.this.getSupportActivity().getResources().getDisplayMetrics().scaledDensity);
				}
			}, 100);

			s.playTogether(ObjectAnimator.ofFloat(bottom, "translationY", contentHeight, 0));
		} else {
			float scaleFactor = this.getSupportActivity().getResources().getDisplayMetrics().density;
			// Falls back to 320dp when the panel is unmeasured; at density 2.0 the width is 640
			// and translationX ends at 320 - 140 = 180.
			int width = top.getWidth() == 0 ? (int) (320 * scaleFactor) : top.getWidth();

			// On exit the top panel shrinks to nothing while moving right by half its width less
			// 70dp and down 178 px.
			s.playTogether(ObjectAnimator.ofFloat(top, "scaleX", 1, 0), ObjectAnimator.ofFloat(top, "scaleY", 1, 0), ObjectAnimator.ofFloat(top, "translationX", 0, ((width / 2) - (70 * scaleFactor))), ObjectAnimator.ofFloat(top, "translationY", 0, 178));

			// A zero-length alpha animation from 1 to 1 is returned, so the exiting view stays
			// fully opaque.
			ret = new AlphaAnimation(1, 1);
			ret.setDuration(0);
		}

		s.setDuration(duration).start();

		return ret;
	}

	public void onBackPressed() {
		try {
			// If popping throws IllegalStateException, the stack trace is printed and the method
			// returns normally.
			this.getSupportFragmentManager().popBackStack();
		} catch (final IllegalStateException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds the cancel callback that tutorialHide invokes.
	 */
	public static interface TutorialSelfieCameraFragmentDelegate extends
			TutorialFragmentDelegate {
		public void tutorialSelfieCameraDidCancel();
	}
}
