package com.mivefen.juliet.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import com.mivefen.juliet.JulietEmojiKeyboardDelegate;
import com.mivefen.juliet.R;
import com.mivefen.juliet.core.GrandCentralDispatch;
import com.mivefen.juliet.core.Preferences;
import com.mivefen.juliet.core.Trace;
import com.mivefen.juliet.core.manager.BadgeManager;
import com.mivefen.juliet.core.manager.StoreManager;
import com.mivefen.juliet.core.model.StickerPack;
import com.mivefen.juliet.core.model.UnlockItem;
import com.mivefen.juliet.core.model.User;
import com.mivefen.juliet.view.SecretView;
import com.mivefen.juliet.view.StickerKeyboardView;
import com.mivefen.juliet.view.WalletView;
import java.util.ArrayList;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.TextView;
import org.json.JSONException;
import org.json.JSONObject;

public class TimelineFragment extends BaseFragment implements JulietEmojiKeyboardDelegate,
		StickerKeyboardView.Delegate, AudioRecordFragment.AudioRecordFragmentDelegate, WalletView.Delegate, ActionSheetFragment.ActionSheetFragmentDelegate, TutorialShowcaseFragment.TutorialShowcaseFragmentDelegate, TutorialStickerFragment.TutorialStickerFragmentDelegate, TutorialSelfieFragment.TutorialSelfieFragmentDelegate {

	private EditText textEdit;
	private StickerKeyboardView stickerKeyboardView;
	private PopupWindow stickerPopup;
	private HorizontalScrollView actionMenu;
	private WalletView wallet;
	private int walletHeight;
	private int walletMinOffset;
	private RelativeLayout bottomBar;
	private ImageView stickerButton;
	ViewTreeObserver.OnGlobalLayoutListener observer;
	private int keyboardHeight;
	private TextView badge;
	private TimelineAdapter timelineAdapter;
	private SecretView secretView;
	private WalletScroller walletScroller;
	private AudioRecordFragment audioRecordFragment;
	private TutorialFragment tutorialFragment;
	private View fragmentView;
    private ActionSheetFragment actionSheetFragment;
    private User user;
    boolean _isactionMenuShowing = false;
    boolean _isStickerKeyboardShowing = false;
    boolean _isStickerKeyboardHidden = false;
    boolean _isWalletShowing = false;
    boolean _isChangingOrientation = false;
    boolean _isActionSheetShowing = false;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        _isChangingOrientation = true;

        hideSecretView(null);

        if (walletScroller != null) {
            // recalculate wallet height and boundaries
            DisplayMetrics displayMetrics = getSupportActivity().getResources().getDisplayMetrics();
            // The wallet height is capped at the screen width. For example, 1080x1920 at density 3
            // gives min(1080, 1920 - 240) = 1080.
            walletHeight = (int) Math.min(displayMetrics.widthPixels,
                    displayMetrics.heightPixels - (80 * displayMetrics.density));
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) wallet.getLayoutParams();
            // The wallet view spans the full screen height and is moved between the scroller
            // bounds instead of being resized.
            params.height = displayMetrics.heightPixels;
            wallet.setLayoutParams(params);

            walletScroller.setMinimum(walletMinOffset);
            walletScroller.setMaximum((int) (displayMetrics.heightPixels - (80 * displayMetrics.density)));
            wallet.adjustBottom(_isactionMenuShowing);
            wallet.setMovementSpan(walletMinOffset, walletHeight,
                    (int) (displayMetrics.heightPixels - (120 * displayMetrics.density)),
                    (int) (displayMetrics.heightPixels - (80 * displayMetrics.density)));
        }

        // closed and re-opened...
        if (_isWalletShowing) {
            showWallet();
        } else {
            hideWallet(true);
        }

        // The old listener measured the keyboard for the previous orientation, so it is removed
        // before the layout changes.
        if (observer != null) {
            fragmentView.getViewTreeObserver().removeGlobalOnLayoutListener(observer);
        }

        if (_isStickerKeyboardShowing) {
            hideKeyboard();
            // The orientation flag stays set for 1000 ms while the keyboard closes, and is cleared
            // on a background thread.
            GrandCentralDispatch.runInBackgroundHighDelayed(new GrandCentralDispatch.Dispatchable() {
                @Override
                public void run() {
                    _isChangingOrientation = false;
                }
            }, 1000);
            // update the version we're displaying
            stickerKeyboardView.onConfigurationChanged(newConfig);
        } else {
            // With no sticker keyboard to close, the orientation change is finished at once.
            _isChangingOrientation = false;
        }
    }

	public void toggleStickerKeyboard() {
		if (_isStickerKeyboardShowing) {
			hideStickerKeyboard();
		} else {
			showStickerKeyboard(false);
		}
	}

	public void hideStickerKeyboard() {
        // only proceed if the keyboard is visible
        if (_isStickerKeyboardShowing) {
            // make a note that the keyboard has been hidden by the user
            _isStickerKeyboardHidden = true;
            // update the look of the toggle button
            stickerButton.setImageResource(R.drawable.ic_emoticon);
            int count = BadgeManager.getInstance(getSupportActivity()).getBadgeCount(3);
            badge.setText(String.valueOf(count));
            badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
            stickerKeyboardView.hideKeyboard();
            // Without this, the next layout pass would see the keyboard height and show the popup
            // again.
            if (observer != null) {
                fragmentView.getViewTreeObserver().removeGlobalOnLayoutListener(observer);
            }
            GrandCentralDispatch.runOnUiThread(new GrandCentralDispatch.Dispatchable() {
                @Override
                public void run() {
                    if (stickerPopup != null) {
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bottomBar.getLayoutParams();
                        params.bottomMargin = 0;
                        bottomBar.setLayoutParams(params);
                        try {
                            stickerPopup.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                            // sometimes the lifecycle might have this fragment hidden or stopped
                            // it's ok, we can ignore this crash for now
                        }
                    }
                }
            });
            // The flag is cleared at once, before the queued dismiss runs, so a toggle right after
            // this call takes the show path.
            _isStickerKeyboardShowing = false;
        }
	}
	
	public void showStickerKeyboard(final boolean isTutorial) {
        // Cleared before the guard so that a show request after a user hide lets the delayed
        // fallback run again.
        _isStickerKeyboardHidden = false;

        // in the case where show sticker keyboard is called multiple times, only do the first time
        if (!_isStickerKeyboardShowing) {
            stickerButton.setImageResource(R.drawable.ic_keyboard);
            badge.setVisibility(View.GONE);

            if (stickerKeyboardView == null) {
                stickerKeyboardView = new StickerKeyboardView(getSupportActivity());
                stickerKeyboardView.setDelegate(this);
            }
            if (stickerPopup == null) {
                // Created once and reused. The 200 px height is replaced before every show, and a
                // non-focusable popup leaves input focus with the text field.
                stickerPopup = new PopupWindow(stickerKeyboardView, ViewGroup.LayoutParams.MATCH_PARENT, 200, false);
            }

            // ensure that the keyboard is cleaned and loaded
            stickerKeyboardView.onConfigurationChanged(getSupportActivity().getResources().getConfiguration());

            // if keyboard is already showing, we can show the sticker keyboard
            // now without trouble
            if (isKeyboardShowing()) {
                updateKeyboardHeight();

                int localKeyboardHeight = keyboardHeight;

                stickerPopup.setHeight(localKeyboardHeight);
                stickerPopup.showAtLocation(fragmentView, Gravity.BOTTOM, 0, 0);
                stickerKeyboardView.updateStickerMenu(isTutorial);
                _isStickerKeyboardShowing = true;
            } else {
                // keyboard isn't open yet, let's make it show first
                showKeyboard();

                // fallback: show the sticker keyboard at a fixed height if the layout listener hasn't done it yet
                GrandCentralDispatch.runOnUiThreadDelayed(new GrandCentralDispatch.Dispatchable() {

                    @Override
                    public void run() {
                        // just a little safety check
                        if (!_isStickerKeyboardShowing && !_isStickerKeyboardHidden) {
                            // Fallback height is 40% of the decor view height, for example 0.4 *
                            // 1920 = 768 px. It runs only after 800 ms, and only if neither the
                            // layout listener nor the user has shown or hidden the sticker
                            // keyboard in the meantime.
                            int h = (int) (0.4 * getSupportActivity()
                                    .getWindow().getDecorView().getHeight());
                            stickerPopup.dismiss();

                            stickerPopup.setHeight(h);

                            try {
                                stickerPopup.showAtLocation(fragmentView, Gravity.BOTTOM, 0,
                                        0);
                            } catch (Exception e) {
                                e.printStackTrace();
                                // sometimes the lifecycle might have this fragment hidden or stopped
                                // it's ok, we can ignore this crash for now
                            }
                            stickerKeyboardView
                                    .updateStickerMenu(isTutorial);
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bottomBar
                                    .getLayoutParams();
                            params.bottomMargin = h;
                            _isStickerKeyboardShowing = true;
                        }
                    }
                }, 800);

                // Drop any earlier listener before adding a new one, so repeated show calls don't
                // stack several listeners that each reopen the popup.
                if (observer != null) {
                    fragmentView.getViewTreeObserver().removeGlobalOnLayoutListener(observer);
                }

                observer = new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        updateKeyboardHeight();

                        int localKeyboardHeight = keyboardHeight;

                        // keyboard is shown! so let's display the sticker keyboard
                        if (localKeyboardHeight > 0) {
                            if (!_isStickerKeyboardShowing) {
                                stickerPopup.dismiss();
                                stickerPopup.setHeight(localKeyboardHeight);
                                try {
                                    stickerPopup.showAtLocation(fragmentView,
                                            Gravity.BOTTOM, 0, 0);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    // sometimes the lifecycle might have this fragment hidden or stopped
                                    // it's ok, we can ignore this crash for now
                                }

                                stickerKeyboardView
                                        .updateStickerMenu(isTutorial);

                                _isStickerKeyboardShowing = true;
                            } else if (stickerPopup.getHeight() < localKeyboardHeight) {
                                // The sticker keyboard is already shown but smaller than the keyboard,
                                // so resize it to match the keyboard height
                                stickerPopup.dismiss();
                                stickerPopup.setHeight(localKeyboardHeight);
                                try {
                                    stickerPopup.showAtLocation(fragmentView,
                                            Gravity.BOTTOM, 0, 0);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    // sometimes the lifecycle might have this fragment hidden or stopped
                                    // it's ok, we can ignore this crash for now
                                }

                                stickerKeyboardView
                                        .updateStickerMenu(isTutorial);

                                _isStickerKeyboardShowing = true;
                            }
                        }
                    }
                };

                fragmentView.getViewTreeObserver().addOnGlobalLayoutListener(observer);
            }
        }
	}

	private void updateKeyboardHeight() {
		int[] locationWindow = new int[2];
		bottomBar.getLocationInWindow(locationWindow);
		int totalHeight = getSupportActivity().getResources().getDisplayMetrics().heightPixels;
		int bottomBarBottom = locationWindow[1] + bottomBar.getHeight();
		// This is the space below the bottom bar, taken as the keyboard height. For example, with
		// heightPixels 1920, a bar top at 1000 and a bar height of 100, the result is 1920 - 1100
		// = 820. It can be 0 or negative while no keyboard is up.
		keyboardHeight = totalHeight - bottomBarBottom;
	}
	
	public void hideKeyboard() {
		if (_isStickerKeyboardShowing) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bottomBar.getLayoutParams();
			// A zero margin means the layout listener sized the popup rather than the fallback.
			// The hide is then deferred 100 ms so it runs after the soft keyboard hide posted
			// below.
			if (params.bottomMargin == 0) {
				textEdit.postDelayed(new Runnable() {

					@Override
					public void run() {
						hideStickerKeyboard();
					}
				}, 100);
			} else {
                hideStickerKeyboard();
			}
		}

		// Posted so the request runs after pending view work on the text field.
		textEdit.post(new Runnable() {

			@Override
			public void run() {
				Trace.d("TimelineFragment", "Keyboard showing " + isKeyboardShowing());
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	    		imm.hideSoftInputFromWindow(textEdit.getWindowToken(), 0);
			}
		});
	}
	
	public void showKeyboard() {
        textEdit.post(new Runnable() {

            @Override
            public void run() {
                // The field must hold focus for the implicit show request to open the soft
                // keyboard.
                textEdit.requestFocus();

                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(textEdit, InputMethodManager.SHOW_IMPLICIT);
            }
        });
	}

    public boolean shouldPreventBackPressed() {
        boolean preventBackPressed = false;

        // The tutorial is hidden but back is not consumed, so the normal back handling still runs.
        // The checks run in priority order, and only the first match acts.
        if (tutorialFragment != null) {
            tutorialFragment.tutorialHide();
            preventBackPressed = false;
        } else if (audioRecordFragment != null) {
            audioRecordFragment.onBackPressed();
            preventBackPressed = true;
        } else if (actionSheetFragment != null) {
            actionSheetFragment.onBackPressed();
            preventBackPressed = true;
        } else if (_isStickerKeyboardShowing) {
            hideStickerKeyboard();
            preventBackPressed = true;
        } else if (_isWalletShowing) {
            // we're in wallet mode so just kill it
            hideWallet(false);
            preventBackPressed = true;
        }

        return preventBackPressed;
    }

    /**
     * Returns true when a touch belongs to an overlay or to the action menu, so the wallet scroll
     * decision is skipped. When it returns false and the soft keyboard is up, the keyboard is
     * hidden as a side effect.
     */
    public boolean shouldSkipDecidingScrolling(MotionEvent e1) {
        boolean shouldSkipDecidingScrolling = false;

        if ( secretView.isShowing()) {
            shouldSkipDecidingScrolling = true;
        }

        // determine if we need to scroll the wallet or if the control area is
        // active
        if (!shouldSkipDecidingScrolling && (audioRecordFragment != null)) {
            shouldSkipDecidingScrolling = true;
        }

        if (!shouldSkipDecidingScrolling && (actionSheetFragment != null)) {
            shouldSkipDecidingScrolling = true;
        }

        if (!shouldSkipDecidingScrolling && (tutorialFragment != null)) {
            shouldSkipDecidingScrolling = true;
        }

        if (!shouldSkipDecidingScrolling && _isactionMenuShowing) {
            int[] actionMenuWindow = new int[2];
            actionMenu.getLocationInWindow(actionMenuWindow);
            int actionMenuWidth = actionMenu.getWidth();
            int actionMenuHeight = actionMenu.getHeight();

            // The bounds are strict, so a touch exactly on the menu edge still counts as outside
            // it.
            if (e1.getRawX() > actionMenuWindow[0] &&
                    e1.getRawX() < actionMenuWindow[0] + actionMenuWidth &&
                    e1.getRawY() > actionMenuWindow[1] &&
                    e1.getRawY() < actionMenuWindow[1] + actionMenuHeight) {
                shouldSkipDecidingScrolling = true;
            }
        }

        if (!shouldSkipDecidingScrolling && isKeyboardShowing()) {
            hideKeyboard();
        }

        return shouldSkipDecidingScrolling;
    }

    public void showActionSheet(String itemId) {
        // Guards against a second sheet while one is open. The flag is set now, even though the
        // fragment is added 50 ms later.
        if (!_isActionSheetShowing) {
            hideKeyboard();

            actionSheetFragment = new ActionSheetFragment();
            Bundle bundle = new Bundle();
            ArrayList<String> items = new ArrayList<String>();
            items.add(itemId);
            bundle.putStringArrayList("itemIDs", items);
            actionSheetFragment.setArguments(bundle);
            actionSheetFragment.setDelegate(this);
            View actionSheetView = fragmentView.findViewById(R.id.actionSheetFragment);
            // The container is made visible before the delayed transaction adds the fragment into
            // it.
            if (actionSheetView != null) {
                actionSheetView.setVisibility(View.VISIBLE);
            }
            GrandCentralDispatch.runOnUiThreadDelayed(new GrandCentralDispatch.Dispatchable() {
                @Override
                public void run() {
                    // The sheet may have been dismissed within the 50 ms delay, which clears this
                    // reference, so the add is skipped.
                    if (actionSheetFragment != null) {
                        getSupportFragmentManager().beginTransaction().add(R.id.actionSheetFragment, actionSheetFragment).addToBackStack(null).commit();
                    }
                }
            }, 50);
            _isActionSheetShowing = true;
        }
    }

    /**
     * Only drops the reference and the flag. A later showActionSheet builds a fresh fragment.
     */
    private void hideActionSheet() {
        if (_isActionSheetShowing) {
            actionSheetFragment = null;
            _isActionSheetShowing = false;
        }
    }

    /**
     * protocol ActionSheetFragmentDelegate
     */

    @Override
    public void actionSheetFragmentDidShareTwitter() {
        hideKeyboard();
        hideActionSheet();
    }

    @Override
    public void actionSheetFragmentDidShareFacebook() {
        hideKeyboard();
        hideActionSheet();
    }

    @Override
    public void actionSheetFragmentDidShareInstagram() {
        hideKeyboard();
        hideActionSheet();
    }

    @Override
    public void actionSheetFragmentDidCancel() {
        hideKeyboard();
        hideActionSheet();
    }

    @Override
    public void actionSheetFragmentDidSave() {
        // Unlike the share and cancel callbacks, saving leaves the keyboard state as it is.
        hideActionSheet();
    }

    @Override
    public void actionSheetFragmentDidDelete() {
        hideActionSheet();
        // The timeline is reloaded so the deleted item disappears.
        updateTimeline(false);
    }

    @Override
    public void actionSheetFragmentDidSelectProfilePhoto() {
        hideActionSheet();
        updateTimeline(false);
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getSupportActivity());
        Intent intent = new Intent("com.mivefen.juliet.action.USER_PICTURE_UPDATED");
        lbm.sendBroadcast(intent);

    }

    @Override
    public void actionSheetFragmentDidSelectWalletPhoto() {
        hideActionSheet();
        // broadcast that the wallet photo updated
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getSupportActivity());
        Intent intent = new Intent("com.mivefen.juliet.action.WALLET_PICTURE_UPDATED");
        lbm.sendBroadcast(intent);
    }

    /**
     * Show the tutorial for new users
     */

    boolean _tutorialShown = false;

    /**
     * Only timelines with fewer than 10 items and no archived items qualify.
     */
    public boolean isEligibleForTutorial() {
        boolean archivedItems = Preferences.getInstance(getSupportActivity()).getBoolean("hasArchivedItems", false);
        return ((timelineAdapter.getCount() < 10) && (!archivedItems));
    }

    public void showTutorial() {
        // The tutorial check runs at most once per fragment instance.
        if (!_tutorialShown) {
            _tutorialShown = true;
            // check for user settings
            boolean showTutorial = false;
            String currentTutorial = null;
            if ((user.appSettings != null) && user.appSettings.has("tut")) {
                String tutorial = user.appSettings.optString("tut");
                // see if we have tutorial settings
                if (tutorial != null & "_".equalsIgnoreCase(tutorial)) {
                    if (isEligibleForTutorial()) {
                        try {
                            JSONObject newTutorialSettings = new JSONObject();
                            newTutorialSettings.put("t", "_");
                            newTutorialSettings.put("s", "f");
                            user.putSettings("tut", newTutorialSettings);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        Trace.d("TimelineFragment", "Experiment not eligible");
                    }
                } else if (tutorial != null & "sticker".equalsIgnoreCase(tutorial)) {
                    if (isEligibleForTutorial()) {
                        showTutorial = true;
                        currentTutorial = "sticker";
                    }
                } else if (tutorial != null & "selfie".equalsIgnoreCase(tutorial)) {
                    if (isEligibleForTutorial()) {
                        showTutorial = true;
                        currentTutorial = "selfie";
                    }
                } else if (tutorial != null & "showcase".equalsIgnoreCase(tutorial)) {
                    if (isEligibleForTutorial()) {
                        showTutorial = true;
                        currentTutorial = "showcase";
                    }
                }
            }
            // check for showtime
            if (showTutorial) {
                boolean tutorialDone = false;
                boolean tutorialStarted = false;
                JSONObject tutorialSettings = (JSONObject) user.getSettings("tut");
                // With no stored settings the tutorial starts fresh. Stored settings count as
                // started only when status is "s" and the type matches. Any other stored value
                // counts as done.
                if ((tutorialSettings != null) && (currentTutorial != null)) {
                    // see if it's already been done or started
                    String type = tutorialSettings.optString("t", null);
                    String status = tutorialSettings.optString("s", null);
                    if ("s".equalsIgnoreCase(status) && currentTutorial.equalsIgnoreCase(type)) {
                        tutorialStarted = true;
                    } else {
                        tutorialDone = true;
                    }
                }
                // start the tutorial
                if (!tutorialDone) {
                    if (tutorialStarted) {
                        if ("sticker".equalsIgnoreCase(currentTutorial)) {
                            // check for status
                            boolean stickerDownloaded = false;
                            // Only the first unlock item is checked, and the tutorial needs its
                            // pack to have status 2.
                            if (user.unlockItems.size() > 0) {
                                UnlockItem item = user.unlockItems.get(0);
                                StickerPack pack = StoreManager.getInstance(getSupportActivity()).getPackByProductId(item.productId);
                                if ((pack != null) && (pack.status == 2)) {
                                    stickerDownloaded = true;
                                }
                            }
                            // only show when the sticker is downloaded
                            if (stickerDownloaded) {
                                showTutorialInternal(currentTutorial);
                            } else {
                                GrandCentralDispatch.runOnUiThreadDelayed(new GrandCentralDispatch.Dispatchable() {
                                    @Override
                                    public void run() {
                                        showTutorial();
                                    }
                                }, 5000);
                            }
                        } else {
                            showTutorialInternal(currentTutorial);
                        }
                    } else {
                        showTutorialInternal(currentTutorial);
                    }
                }
            }
        }
    }
}
