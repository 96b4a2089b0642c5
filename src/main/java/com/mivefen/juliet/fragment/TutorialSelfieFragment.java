/*
 * Runs an overlay tutorial that dims the screen, swallows touches outside a few cut-out targets,
 * and walks the user through steps while a progress bar fills. onCreateView builds the overlay,
 * wires the touch-swallowing and click listeners, and paints translucent bitmaps with transparent
 * holes as the backgrounds of middle and actionMiddle. A first tap below 25 percent shrinks the
 * wrapper away, moves progress to 25, swaps the bottom bar for the action bar, notifies the
 * delegate and grows the wrapper back. A tap below 50 percent after that shrinks it again, reports
 * the camera step and pops the fragment. The percentage field and the restart flag are shared by
 * these delayed steps and by tutorialRestart, setProgress and tutorialStickerSelected, which the
 * host calls as its own state changes.
 */
package com.mivefen.juliet.fragment;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RotateDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.squareup.picasso.Picasso;
import com.mivefen.juliet.R;
import com.mivefen.juliet.core.GrandCentralDispatch;
import com.mivefen.juliet.core.Trace;

import java.io.File;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.widget.TextView;

/**
 * Selfie tutorial overlay; setDelegate casts whatever delegate it receives to
 * TutorialSelfieFragmentDelegate.
 */
@SuppressLint("ValidFragment")
public class TutorialSelfieFragment extends TutorialFragment {

    /**
     * Callbacks to the host: the action menu step after the first tap, the camera step just before
     * the fragment pops itself, and cancel after tutorialHide.
     */
    public interface TutorialSelfieFragmentDelegate extends TutorialFragmentDelegate {
        void tutorialSelfieDidSelectActionMenu();
        void tutorialSelfieDidSelectCamera();
        void tutorialSelfieDidCancel();
    }

    private static final String TAG = "Tutorial";

    /**
     * Full-screen dim layer; it swallows touches and fades to 0.3 alpha while the wrapper is
     * shrunk.
     */
    private View background;

    private View bottomBar;
    private View progressBar;
    /**
     * Filled part of progressBar; setProgress changes its layout width and slides it with
     * translationX.
     */
    private View progress;
    private View arrowDown;
    private TextView title;
    private View bar;
    private View actionBar;
    /**
     * View with id container; the scale and translation animations of every step run on it.
     */
    private View wrapper;
    private View content;
    private ImageView helpImage;
    private ImageView helpImageLandscape;

    private View right;
    private View middle;
    private View gap;

    private View actionMiddle;
    private View actionRight;

    /**
     * Last value passed to setProgress, 0 until the first call; the click steps read it to pick
     * their stage: below 25, 25 to 49, or 50 and over, where taps do nothing.
     */
    private int percentage;
    private TutorialSelfieFragmentDelegate delegate;

    /**
     * Cleared on each tap and set by tutorialRestart; the delayed click steps check it, so a
     * restart during their delay skips the step.
     */
    private boolean _tutorialRestarted = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Bundle bundle = getArguments();
        if (bundle != null) {
            bundle.getStringArrayList("itemIDs");
        }

        // inflate view
        View view = inflater.inflate(R.layout.tutorial_selfie, container, false);

        // set up event handlers to prevent clicks on the background
        View.OnTouchListener l = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes the whole gesture, so views under the overlay never
                // receive it.
                return true;
            }
        };

        // Camera step, used directly by actionMiddle and by clickListener once progress is between
        // 25 and 49.
        final View.OnClickListener actionClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _tutorialRestarted = false;
                // The 10 ms deferral lets a tutorialRestart call that lands first set the flag and
                // cancel this step.
                GrandCentralDispatch.runOnUiThreadDelayed(new GrandCentralDispatch.Dispatchable() {
                    @Override
                    public void run() {
                        if ( !_tutorialRestarted && percentage < 50 ) {
                            final float scale = getSupportActivity().getResources().getDisplayMetrics().density;
                            // Falls back to 320 dp when the wrapper hasn't been measured; at
                            // density 2 that is 640 px, so translationX ends at -640/2 + 60 = -260
                            // px, pulling the wrapper left as it shrinks to nothing, while
                            // translationY 78 is raw pixels with no density scaling.
                            int width = wrapper.getWidth() == 0 ? (int)(320 * scale) : wrapper.getWidth();
                            AnimatorSet animatorSet = new AnimatorSet();

                            animatorSet.playTogether(
                                    ObjectAnimator.ofFloat(wrapper, "scaleX", 1, 0),
                                    ObjectAnimator.ofFloat(wrapper, "scaleY", 1, 0),
                                    ObjectAnimator.ofFloat(wrapper, "translationX", 0, -width / 2 + 30 * scale),
                                    ObjectAnimator.ofFloat(wrapper, "translationY", 0, 78)

                            );

                            // A tension of zero gives a plain decelerating curve with no
                            // overshoot.
                            animatorSet.setInterpolator(new OvershootInterpolator(0.0f));
                            animatorSet.setDuration(400).start();
                            // Waiting 500 ms lets the 400 ms shrink finish before the action bar
                            // is hidden, the delegate is told and this fragment is popped off the
                            // back stack.
                            GrandCentralDispatch.runOnUiThreadDelayed(new GrandCentralDispatch.Dispatchable() {
                                @Override
                                public void run() {
                                    actionBar.setVisibility(View.GONE);
                                    if (delegate != null) {
                                        delegate.tutorialSelfieDidSelectCamera();
                                    }
                                    onBackPressed();
                                }
                            }, 500);
                        }
                    }
                }, 10);
            }
        };

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                _tutorialRestarted = false;
                GrandCentralDispatch.runOnUiThreadDelayed(new GrandCentralDispatch.Dispatchable() {
                    @Override
                    public void run() {
                        // Stage one applies only below 25 percent; from 25 to 49 the tap is
                        // forwarded to the camera step, and at 50 or more nothing happens.
                        if ( !_tutorialRestarted && percentage < 25) {
                            final float scale = getSupportActivity().getResources().getDisplayMetrics().density;
                            int width = wrapper.getWidth() == 0 ? (int)(320 * scale) : wrapper.getWidth();

                            AnimatorSet animatorSet = new AnimatorSet();
                            animatorSet.playTogether(
                                    ObjectAnimator.ofFloat(wrapper, "scaleX", 1, 0),
                                    ObjectAnimator.ofFloat(wrapper, "scaleY", 1, 0),
                                    ObjectAnimator.ofFloat(wrapper, "translationX", 0, -width / 2 + 30 * scale),
                                    ObjectAnimator.ofFloat(wrapper, "translationY", 0, 78),
                                    ObjectAnimator.ofFloat(bar, "alpha", 1, 0.3f),
                                    ObjectAnimator.ofFloat(background, "alpha", 1, 0.3f)
                            );
                            animatorSet.setInterpolator(new OvershootInterpolator(0.0f));
                            animatorSet.setDuration(400).start();
                            // Title and progress change at once, while the shrink is still
                            // running.
                            title.setText(R.string.tutorial_camera_open);
                            setProgress(25);

                            // After 600 ms the shrink has ended; the bottom bar is swapped for the
                            // action bar holding actionMiddle, and the delegate is told the action
                            // menu step was reached.
                            GrandCentralDispatch.runOnUiThreadDelayed(new GrandCentralDispatch.Dispatchable() {
                                @Override
                                public void run() {
                                    bottomBar.setVisibility(View.GONE);
                                    actionBar.setVisibility(View.VISIBLE);
                                    if (delegate != null) {
                                        delegate.tutorialSelfieDidSelectActionMenu();
                                    }
                                    GrandCentralDispatch.runOnUiThreadDelayed(new GrandCentralDispatch.Dispatchable() {
                                        @Override
                                        public void run() {
                                            // The fragment may be detached during these delays;
                                            // without this check the density lookup would run
                                            // against a null activity.
                                            if (getSupportActivity() == null) {
                                                return;
                                            }
                                            final float scale = getSupportActivity().getResources().getDisplayMetrics().density;
                                            int width = wrapper.getWidth() == 0 ? (int) (320 * scale) : wrapper.getWidth();
                                            AnimatorSet animatorSet = new AnimatorSet();
                                            // Reverses the first shrink, bringing the wrapper back
                                            // from the bottom-left to full size and the dimmed
                                            // views back to full alpha.
                                            animatorSet.playTogether(
                                                    ObjectAnimator.ofFloat(wrapper, "scaleX", 0, 1),
                                                    ObjectAnimator.ofFloat(wrapper, "scaleY", 0, 1),
                                                    ObjectAnimator.ofFloat(wrapper, "translationX", -width / 2 + 30 * scale, 0),
                                                    ObjectAnimator.ofFloat(wrapper, "translationY", 78, 0),
                                                    ObjectAnimator.ofFloat(bar, "alpha", 0.3f, 1),
                                                    ObjectAnimator.ofFloat(background, "alpha", 0.4f, 1)
                                            );
                                            // Tension 1 lets the wrapper pass full size slightly
                                            // before settling.
                                            animatorSet.setInterpolator(new OvershootInterpolator(1));
                                            animatorSet.setDuration(400).start();
                                        }
                                    }, 400);
                                }
                            }, 600);
                        } else if (!_tutorialRestarted && percentage < 50) {
                            actionClickListener.onClick(v);
                        }
                    }
                }, 10);
            }
        };

        this.background = view.findViewById(R.id.background);
        // Background, right, actionRight and gap only swallow touches, so the tappable targets are
        // middle, content and actionMiddle.
        this.background.setOnTouchListener(l);

        this.progressBar = view.findViewById(R.id.progressBar);
        this.progress = view.findViewById(R.id.progress);
        this.arrowDown = view.findViewById(R.id.arrow);
        this.title = (TextView)view.findViewById(R.id.title);

        this.bottomBar = view.findViewById(R.id.bottomBar);

        this.actionBar = view.findViewById(R.id.actionBar);
        this.helpImage = (ImageView)view.findViewById(R.id.helpImage);
        this.helpImageLandscape = (ImageView)view.findViewById(R.id.helpImageLandscape);

        this.right = view.findViewById(R.id.right);
        this.right.setOnTouchListener(l);
        this.middle = view.findViewById(R.id.middle);
        this.middle.setOnClickListener(clickListener);
        this.actionMiddle = view.findViewById(R.id.actionMiddle);
        this.actionMiddle.setOnClickListener(actionClickListener);
        this.actionRight = view.findViewById(R.id.actionRight);
        this.actionRight.setOnTouchListener(l);

        this.gap = view.findViewById(R.id.gap);
        this.gap.setOnTouchListener(l);


        this.bar = view.findViewById(R.id.bar);
        this.wrapper = view.findViewById(R.id.container);
        this.content = view.findViewById(R.id.content);

        // Turns off the click sound on content only; middle keeps its sound even though both share
        // clickListener.
        this.content.setSoundEffectsEnabled(false);
        this.content.setOnClickListener(clickListener);

        // Bitmap sizes are given in dp and turned into pixels; at density 2 the middle image is
        // 140 by 140 px with a 70 px radius.
        float scale = getSupportActivity().getResources().getDisplayMetrics().density;
        int radius = (int)(35 * scale);
        int width = (int)(70 * scale);
        int height = (int)(70 * scale);

        // amount trimmed from the left and bottom edges
        int padding = (int)(10 * scale);

        // ARGB_8888 keeps the alpha channel the transparent hole depends on.
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);

        // completely fill the image
        canvas.drawColor(Color.argb(160, 0, 0, 0));

        Paint paint = new Paint();
        // set the paint
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        // CLEAR mode writes fully transparent pixels whatever the paint colour, so the circle
        // becomes a see-through hole in the translucent fill.
        paint.setColor(getResources().getColor(android.R.color.transparent));
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        // draw a circle on the canvas in the top right corner
        canvas.drawCircle(width - radius, radius, radius, paint);

        // crop out the desired section of the circle
        Bitmap cropped = Bitmap.createBitmap(image, padding, 0, width - padding, height - padding);

        // set the background image
        Resources r = getSupportActivity().getResources();
        // Because the width equals twice the radius, the hole is centred and touches every edge;
        // the crop then drops 10 dp from the left and bottom, so at density 2 a 120 by 120 px
        // bitmap remains, taken from x 20 to 140 and y 0 to 120.
        this.middle.setBackgroundDrawable(new BitmapDrawable(r, cropped));


        // repeat for the action

        radius = (int)(20 * scale);
        // The action image is 70 by 50 dp with a 20 dp hole in its centre, cut with the same CLEAR
        // paint before that paint is replaced.
        width = (int)(70 * scale);
        height = (int)(50 * scale);

        image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(image);

        // completely fill the image
        canvas.drawColor(Color.argb(160, 0, 0, 0));

        // cut a circle out of the center of the canvas
        canvas.drawCircle(width / 2, height / 2, radius, paint);

        // A fresh paint is needed because the old one would erase; this one strokes a white ring 2
        // dp wide along the edge of the hole.
        paint = new Paint();
        // set the paint
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2 * scale);

        canvas.drawCircle(width / 2, height / 2, radius, paint);

        // set the background image
        r = getSupportActivity().getResources();
        this.actionMiddle.setBackgroundDrawable(new BitmapDrawable(r, image));


        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void setDelegate(TutorialFragmentDelegate delegate) {
        // Throws ClassCastException if the host passes a delegate that is not a
        // TutorialSelfieFragmentDelegate.
        this.delegate = (TutorialSelfieFragmentDelegate)delegate;
    }

    @Override
    public void tutorialRestart() {
        // Setting the flag cancels any click step still inside its 10 ms delay; progress falls
        // back to 5, which setProgress animates as a shrink.
        this._tutorialRestarted = true;
        setProgress(5);
        title.setText(R.string.tutorial_sticker_keyboard_open);
        bottomBar.setVisibility(View.VISIBLE);
    }

    /**
     * Final step: fills the progress bar, then Picasso loads the sticker file at
     * files/stickers/pack/index into whichever help image matches the current orientation, which
     * slides up 200 px into place.
     */
    public void tutorialStickerSelected(int pack, int index) {
        Trace.d("Sticker", "Tutorial sticker selected "+pack+", "+index);

        setProgress(100);
        title.setText(R.string.tutorial_sticker_selected);

        // Both images are cleared first, so a previously loaded sticker is not shown while the new
        // one loads.
        helpImageLandscape.setImageBitmap(null);
        helpImage.setImageBitmap(null);

        String base = "file://"+getSupportActivity().getFilesDir() + File.separator + "stickers" + File.separator;
        String path = base + pack + File.separator +index;
        final Configuration configuration = getSupportActivity().getResources().getConfiguration();

        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            helpImageLandscape.setVisibility(View.VISIBLE);
            Picasso.with(getSupportActivity()).load(path).into(helpImageLandscape);
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(
                ObjectAnimator.ofFloat(helpImageLandscape, "translationY", 200, 0)
            );
            animatorSet.setInterpolator(new AccelerateInterpolator());
            animatorSet.setDuration(400).start();
        } else {
            helpImage.setVisibility(View.VISIBLE);
            Picasso.with(getSupportActivity()).load(path).into(helpImage);
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(
                    ObjectAnimator.ofFloat(helpImage, "translationY", 200, 0)
            );
            animatorSet.setInterpolator(new AccelerateInterpolator());
            animatorSet.setDuration(400).start();
        }
    }

    /**
     * Animates the bar from the stored percentage to the new one over 400 ms, growing by widening
     * and sliding in, or shrinking by sliding out and then narrowing.
     */
    public void setProgress(final int percentage) {

        progressBar.setVisibility(View.VISIBLE);

        // fall back to a default width if the bar hasn't been laid out yet
        int fullWidth = progressBar.getWidth();
        // Fallback before layout: 400 px per 100 percent, with lastWidth left at 0 so the
        // animation starts from an empty bar.
        int width = 400 * percentage / 100;
        int lastWidth = 0;

        // the bar has been laid out, so use its real width
        if (fullWidth != 0) {
            // Integer maths truncates; with fullWidth 800, going from 5 to 25 percent gives width
            // 200 and lastWidth 40.
            width = fullWidth * percentage / 100;
            lastWidth = fullWidth * this.percentage / 100;
        }

        final int finalWidth = width;
        final int oldPercentage = this.percentage;

        AnimatorSet set = new AnimatorSet();
        // When growing or equal, the width is set to 200 at once and translationX runs from 40 -
        // 200 = -160 to 0, so the bar seems to extend from 40 to 200 px.
        if (oldPercentage <= percentage) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)progress.getLayoutParams();
            lp.width = finalWidth;
            progress.setLayoutParams(lp);

            // reset position
            set.playTogether(ObjectAnimator.ofFloat(progress, "translationX", lastWidth - finalWidth, 0));

        } else {
            // When shrinking, for example from 25 to 5, the 200 px bar keeps its width and slides
            // from 0 to 40 - 200 = -160; the width is cut to finalWidth only after the slide ends.
            set.playTogether(ObjectAnimator.ofFloat(progress, "translationX", 0, finalWidth - lastWidth));
        }

        set.setInterpolator(new AccelerateInterpolator());
        set.setDuration(400).start();

        // The listener reads the captured oldPercentage and finalWidth, because this.percentage
        // has already changed by the time the animation ends.
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Narrows the bar and sets translation back to 0, so the next call starts from an
                // unshifted bar.
                if (oldPercentage > percentage) {
                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)progress.getLayoutParams();
                    lp.width = finalWidth;
                    progress.setLayoutParams(lp);

                    // reset position
                    AnimatorSet set = new AnimatorSet();
                    set.playTogether(ObjectAnimator.ofFloat(progress, "translationX", 0, 0));
                    set.setDuration(0).start();

                    set.start();
                }

                // Completion hides the bar and tints content's shape and the arrow's rotated shape
                // green; each tint runs only when the background has that drawable type.
                if (percentage == 100) {
                    progressBar.setVisibility(View.GONE);

                    Drawable backgroundDrawable = content.getBackground();
                    if (backgroundDrawable != null && backgroundDrawable instanceof GradientDrawable) {
                        GradientDrawable shape = (GradientDrawable) backgroundDrawable;
                        shape.setColor(Color.argb(255, 0, 226, 105));  //green
                    }

                    Drawable backgroundDrawable2 = arrowDown.getBackground();
                    if (backgroundDrawable2 != null && backgroundDrawable2 instanceof LayerDrawable) {
                        LayerDrawable shape = (LayerDrawable)backgroundDrawable2;
                        // The layer with id arrow must be a RotateDrawable wrapping a
                        // GradientDrawable, or these casts throw ClassCastException.
                        RotateDrawable rotateDrawable = (RotateDrawable) shape.findDrawableByLayerId(R.id.arrow);
                        GradientDrawable shape2 = (GradientDrawable) rotateDrawable.getDrawable();
                        shape2.setColor(Color.argb(255, 0, 226, 105));  //green
                    }
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        // Stored at once, before the animation finishes, so a call made mid-animation measures
        // lastWidth from this new value.
        this.percentage = percentage;
    }

    @Override
    public void tutorialHide() {
        // Pops first, then reports the cancel to the delegate if one is set.
        onBackPressed();
        if (this.delegate != null) {
            this.delegate.tutorialSelfieDidCancel();
        }
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {

        // Below Honeycomb the duration is 0, so the wrapper jumps straight to its final state.
        int dur = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? 400 : 0;

        Animation animation = null;
        AnimatorSet animatorSet = new AnimatorSet();

        // On enter the wrapper grows from zero while moving from -330, 78 px to rest; the method
        // returns null, so no view Animation is used on enter.
        if (enter) {
            // The 100 ms delay logs the content size after layout, when its width and height are
            // no longer 0.
            GrandCentralDispatch.runOnUiThreadDelayed(new GrandCentralDispatch.Dispatchable() {
                @Override
                public void run() {
                    Trace.d("Tutorial", "The size of the content is " + content.getWidth() + ", " + content.getHeight()+", "+getSupportActivity().getResources().getDisplayMetrics().scaledDensity);
                }
            }, 100);
            animatorSet.playTogether(
                    ObjectAnimator.ofFloat(wrapper, "scaleX", 0, 1),
                    ObjectAnimator.ofFloat(wrapper, "scaleY", 0, 1),
                    ObjectAnimator.ofFloat(wrapper, "translationX", -330, 0),
                    ObjectAnimator.ofFloat(wrapper, "translationY", 78, 0)
            );
        } else {
            // On exit a zero-length alpha animation from 1 to 1 is returned, so the fragment is
            // removed with no visible transition.
            animation = new AlphaAnimation(1.f, 1.f);
            animation.setDuration(0);
        }
        animatorSet.setInterpolator(new OvershootInterpolator(1));
        animatorSet.setDuration(dur).start();

        return animation;
    }

    /**
     * Pops the top back-stack entry; popBackStack throws IllegalStateException once the activity
     * has saved its state, and that is caught and printed instead of crashing.
     */
    public void onBackPressed() {
        try {
            Activity act = getSupportActivity();
            if (act != null) {
                FragmentManager fm = act.getSupportFragmentManager();
                if(fm != null) fm.popBackStack();
            }
        } catch (IllegalStateException ise) {
            ise.printStackTrace();
        }

    }
}
