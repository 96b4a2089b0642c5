/*
 * Shows a sticker tutorial overlay. The screen is dimmed except for a transparent circular hole
 * drawn over the middle view, and touches on the dimmed areas are swallowed. Tapping the hole or
 * the content box shrinks the wrapper toward the hole, asks the user to pick a sticker, sets
 * progress to 50 and tells the delegate, then grows the wrapper back. tutorialStickerSelected
 * finishes at 100 and slides in the chosen sticker image. setProgress animates the progress fill
 * from the previous percentage, and tutorialRestart resets to 5 and sets a flag that cancels a
 * pending tap step.
 */
package com.mivefen.juliet.fragment;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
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
import org.holoeverywhere.widget.TextView;

/**
 * Step state is shared across calls through percentage and _tutorialRestarted. Every view field is
 * assigned in onCreateView, so setProgress, tutorialRestart and tutorialStickerSelected need the
 * view to exist first.
 */
@SuppressLint("ValidFragment")
public class TutorialStickerFragment extends TutorialFragment {
    /** Log tag. */
    private static final String TAG = "Tutorial";

    /** Delegate. */
    public interface TutorialStickerFragmentDelegate extends
            TutorialFragmentDelegate {

        /**
         * User canceled the wizard.
         */
        public void tutorialStickerDidCancel();

        /**
         * Called after the user is asked to select a sticker.
         */
        public void tutorialStickerDidSelectCallForAction();
    }

    /** Views. */
    private View background;
    /**
     * The measured width of progressBar is the track that percentages are scaled against. progress
     * is the fill whose width and translationX are animated.
     */
    private View progressBar;
    private View progress;
    /**
     * At 100 percent the background of this view is recoloured along with the content box.
     */
    private View arrowDown;
    private TextView title;
    private View bottomBar;
    /**
     * There is one help image per orientation, and only the one matching the current orientation
     * is shown.
     */
    private ImageView helpImage;
    private ImageView helpImageLandscape;
    private View left;
    private View middle;
    private View right;
    /**
     * wrapper is the view that the tap, enter and exit animations scale and move. content is its
     * clickable body.
     */
    private View wrapper;
    private View content;

    /** Delegate. */
    private TutorialStickerFragmentDelegate delegate;

    /** Percentage of progress. */
    private int percentage;

    /**
     * Whether we've showed the tutorial notice or restarted (in which case we
     * shouldn't run the first notice).
     */
    private boolean _tutorialRestarted = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        final Bundle args = getArguments();
        if (args != null) {
            args.getStringArrayList("itemIDs");
        }

        final View view = inflater.inflate(R.layout.tutorial, container, false);
        // Consumes every touch on the dimmed areas, so nothing under the overlay reacts to them.
        final View.OnTouchListener blockTouchListener = new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }

        };
        final View.OnClickListener runThroughSpeech = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The flag is cleared here so that a tutorialRestart arriving before the delayed
                // check sets it back to true and cancels this step.
                _tutorialRestarted = false;

                GrandCentralDispatch.runOnUiThreadDelayed(
                        new GrandCentralDispatch.Dispatchable() {

                            @Override
                            public void run() {
                                // The step runs only once per pass. Once it sets progress to 50,
                                // further taps fail percentage < 50. For example, a tap at 5 runs
                                // the step, while a tap at 50 or 100 does nothing.
                                if (_tutorialRestarted == false
                                        && percentage < 50) {
                                    final float scaledDensity = getSupportActivity()
                                            .getResources().getDisplayMetrics().density;

                                    // A width of 0 means the wrapper has not been laid out yet, so
                                    // 320dp is used as a guess.
                                    final int width = wrapper.getWidth() == 0 ? (int) (320f * scaledDensity)
                                            : wrapper.getWidth();
                                    final AnimatorSet downSet = new AnimatorSet();
                                    // Shrinks the wrapper to nothing while moving it right by
                                    // width/2 - 70dp and down by 78 px. For example, a 600 px
                                    // wrapper at density 2 moves 300 - 140 = 160 px right.
                                    downSet.playTogether(
                                            ObjectAnimator.ofFloat(wrapper,
                                                    "scaleX",
                                                    new float[] { 1f, 0f }),
                                            ObjectAnimator.ofFloat(wrapper,
                                                    "scaleY",
                                                    new float[] { 1f, 0f }),
                                            ObjectAnimator
                                                    .ofFloat(wrapper,
                                                            "translationX",
                                                            new float[] {
                                                                    0f,
                                                                    width
                                                                            / 2
                                                                            - (70f * scaledDensity) }),
                                            ObjectAnimator
                                                    .ofFloat(wrapper,
                                                            "translationY",
                                                            new float[] { 0f, (78f) }));

                                    // An overshoot tension of 0 makes the shrink stop at its end
                                    // values without overshooting.
                                    downSet.setInterpolator(new OvershootInterpolator(
                                            0f));
                                    downSet.setDuration(400).start();
                                    // Hiding the bar, changing the prompt and setting progress to
                                    // 50 also updates percentage, which stops later taps from
                                    // rerunning this step.
                                    bottomBar.setVisibility(View.GONE);
                                    title.setText(R.string.tutorial_sticker_select);
                                    setProgress(50);
                                    // After a delay of 30 the delegate is told to open the sticker
                                    // chooser. After a further delay of 1000 the wrapper grows
                                    // back.
                                    GrandCentralDispatch.runOnUiThreadDelayed(new GrandCentralDispatch.Dispatchable() {

                                        @Override
                                        public void run() {
                                            if (delegate != null) {
                                                delegate.tutorialStickerDidSelectCallForAction();
                                            }

                                            GrandCentralDispatch.runOnUiThreadDelayed(
                                                    new GrandCentralDispatch.Dispatchable() {

                                                        @Override
                                                        public void run() {
                                                            // The fragment may have lost its activity during the
                                                            // delay, and the density below is read from that
                                                            // activity.
                                                            if (getSupportActivity() == null) {
                                                                return;
                                                            }
                                                            float scaledDensity = getSupportActivity()
                                                                    .getResources().getDisplayMetrics().density;

                                                            int width = wrapper.getWidth() == 0 ? (int) (320f * scaledDensity)
                                                                    : wrapper
                                                                            .getWidth();
                                                            AnimatorSet downSet = new AnimatorSet();
                                                            // Mirrors the shrink: the wrapper returns from the
                                                            // shrunk offset to full size at its origin. A
                                                            // tension of 1 gives a slight overshoot.
                                                            downSet.playTogether(
                                                                    ObjectAnimator
                                                                            .ofFloat(wrapper,
                                                                                    "scaleX",
                                                                                    new float[] {
                                                                                            0f,
                                                                                            1f }),
                                                                    ObjectAnimator
                                                                            .ofFloat(wrapper,
                                                                                    "scaleY",
                                                                                    new float[] {
                                                                                            0f,
                                                                                            1f }),
                                                                    ObjectAnimator
                                                                            .ofFloat(wrapper,
                                                                                    "translationX",
                                                                                    new float[] {
                                                                                            width
                                                                                                    / 2
                                                                                                    - (70f * scaledDensity),
                                                                                            0f }),
                                                                    ObjectAnimator
                                                                            .ofFloat(wrapper,
                                                                                    "translationY",
                                                                                    new float[] {
                                                                                            (78f),
                                                                                            0f }));

                                                            downSet.setInterpolator(new OvershootInterpolator(
                                                                    1f));
                                                            downSet.setDuration(
                                                                    400)
                                                                    .start();
                                                        }
                                                    }, 1000);
                                        }

                                    }, 30);

                                }
                            }

                        }, 10);
            }

        };

        background = view.findViewById(R.id.background);
        // The dimmed background, left and right views block touches. Only the middle hole and the
        // content box respond, through runThroughSpeech.
        background.setOnTouchListener(blockTouchListener);

        progressBar = view.findViewById(R.id.progressBar);
        progress = view.findViewById(R.id.progress);
        arrowDown = view.findViewById(R.id.arrow);
        title = (TextView) view.findViewById(R.id.title);

        bottomBar = view.findViewById(R.id.bottomBar);
        helpImage = (ImageView) view.findViewById(R.id.helpImage);
        helpImageLandscape = (ImageView) view
                .findViewById(R.id.helpImageLandscape);

        left = view.findViewById(R.id.left);
        left.setOnTouchListener(blockTouchListener);

        right = view.findViewById(R.id.right);
        right.setOnTouchListener(blockTouchListener);

        middle = view.findViewById(R.id.middle);
        middle.setOnClickListener(runThroughSpeech);

        wrapper = view.findViewById(R.id.container);
        content = view.findViewById(R.id.content);
        // Turns off the click sound for taps on the content box.
        content.setSoundEffectsEnabled(false);
        content.setOnClickListener(runThroughSpeech);

        // density converts dp to pixels for the hole bitmap.
        final float scaledDensity = getSupportActivity().getResources()
                .getDisplayMetrics().density;
        // The hole bitmap is 70 x 60 dp. For example, at density 2 it is 140 x 120 px.
        final int width = (int) (70f * scaledDensity);
        final int height = (int) (60f * scaledDensity);

        Bitmap bitmapOrig = Bitmap
                .createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmapOrig);
        // Fills the bitmap with black at alpha 160 of 255, giving the dim.
        canvas.drawColor(Color.argb(160, 0, 0, 0));
        final Paint paint = new Paint();
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(getResources().getColor(android.R.color.transparent));
        // CLEAR mode erases the drawn pixels to full transparency whatever the paint colour is, so
        // the circle becomes a see-through hole.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        // The circle's centre is (width/2, width/2) and its radius is width/2, so its diameter
        // equals the bitmap width. At 140 px wide the centre is (70,70) and the radius is 70.
        canvas.drawCircle(width / 2, width / 2, width / 2, paint);

        // The dimmed bitmap with its hole becomes the middle view's background.
        middle.setBackgroundDrawable(new BitmapDrawable(getSupportActivity()
                .getResources(), bitmapOrig));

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
        // The delegate must implement TutorialStickerFragmentDelegate or the cast throws
        // ClassCastException. A null delegate passes through, and callbacks are then skipped.
        this.delegate = (TutorialStickerFragmentDelegate) delegate;
    }

    @Override
    public void tutorialRestart() {
        // Setting the flag makes a pending tap step skip itself. The tutorial then returns to its
        // first prompt at 5 percent with the bottom bar shown.
        _tutorialRestarted = true;
        setProgress(5);
        title.setText(R.string.tutorial_sticker_keyboard_open);
        bottomBar.setVisibility(View.VISIBLE);
    }

    /**
     * User selected a sticker (from the keyboard drawer...). Shows the
     * selected sticker as the help image.
     * 
     * @param packId
     *            the pack ID.
     * @param stickerId
     *            the sticker ID.
     */
    public void tutorialStickerSelected(int packId, int stickerId) {
        Trace.d("Sticker", "Tutorial sticker selected "
                + packId + ", " + stickerId);
        setProgress(100);
        title.setText(R.string.tutorial_sticker_selected);

        // Both images are cleared so the previous sticker is not seen while Picasso loads the new
        // one.
        helpImageLandscape.setImageBitmap(null);
        helpImage.setImageBitmap(null);

        String helpImageURL = "file://"
                + getSupportActivity().getFilesDir() + File.separator
                + "stickers" + File.separator;

        helpImageURL += packId + File.separator + stickerId;

        int orientation = getSupportActivity().getResources()
                .getConfiguration().orientation;
        // Only the view that matches the orientation is shown and animated. The other one stays
        // cleared.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            helpImageLandscape.setVisibility(View.VISIBLE);
            Picasso.with(getSupportActivity()).
                load(helpImageURL).
                into(helpImageLandscape);

            // The image slides up from 200 px below its place.
            AnimatorSet updateSet = new AnimatorSet();
            updateSet
                    .playTogether(ObjectAnimator
                            .ofFloat(
                                    helpImageLandscape,
                                    "translationY",
                                    new float[] { (200f), (0f) }));

            updateSet.setInterpolator(new AccelerateInterpolator());
            updateSet.setDuration(400).start();

        } else {
            helpImage.setVisibility(View.VISIBLE);
            Picasso.with(getSupportActivity()).
                load(helpImageURL).
                into(helpImage);

            AnimatorSet updateSet = new AnimatorSet();
            updateSet
                    .playTogether(ObjectAnimator
                            .ofFloat(
                                    helpImage,
                                    "translationY",
                                    new float[] { (200f), (0f) }));

            updateSet.setInterpolator(new AccelerateInterpolator());
            updateSet.setDuration(400).start();
        }

    }

    /**
     * Scoot along the progress.
     * 
     * @param newProgress
     *            perentage. 0-100.
     */
    public void setProgress(final int newProgress) {

        // The bar is made visible on every call because reaching 100 hides it.
        progressBar.setVisibility(View.VISIBLE);

        // The measured width is 0 before layout.
        int maxWidth = progressBar.getWidth();

        // Before layout a 400 px track is assumed and the bar starts empty. For example, 50 gives
        // a new width of 200 and an old width of 0.
        int newWidth = newProgress * 400 / 100;
        int oldWidth = 0;

        if (maxWidth != 0) {
            // For example, with maxWidth 300, moving from 5 to 50 gives newWidth 150 and oldWidth
            // 15.
            newWidth = maxWidth * newProgress / 100;
            oldWidth = percentage * maxWidth / 100;
        }

        final int oldProgress = percentage;
        final int finalNewWidth = newWidth;

        final AnimatorSet updateSet = new AnimatorSet();
        // When shrinking, the fill keeps its current width and slides left by the difference. It
        // is resized only after the animation ends.
        if (oldProgress > newProgress) {

            updateSet.playTogether(ObjectAnimator.ofFloat(progress,
                    "translationX", new float[] { (0f), (finalNewWidth - oldWidth) }));
        } else {

            // When growing, the final width is set first and the fill starts shifted left by the
            // difference, so its right edge moves from the old end to the new one. For example,
            // translationX goes from 15 - 150 = -135 to 0.
            FrameLayout.LayoutParams progressParams = (FrameLayout.LayoutParams) progress
                    .getLayoutParams();
            progressParams.width = finalNewWidth;
            progress.setLayoutParams(progressParams);
            updateSet.playTogether(ObjectAnimator.ofFloat(progress,
                    "translationX", new float[] { (oldWidth - finalNewWidth), (0f) }));
        }

        updateSet.setInterpolator(new AccelerateInterpolator());
        updateSet.setDuration(400).start();
        updateSet.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {

                // The shrink ends by setting the final width and resetting translationX to 0
                // together. For example, going from 50 to 5 on a 300 px track slides 0 to -135,
                // then sets width 15 at offset 0.
                if (oldProgress > newProgress) {

                    FrameLayout.LayoutParams progressParams = (FrameLayout.LayoutParams) progress
                            .getLayoutParams();
                    progressParams.width = finalNewWidth;
                    progress.setLayoutParams(progressParams);

                    AnimatorSet set = new AnimatorSet();
                    set.playTogether(ObjectAnimator.ofFloat(progress,
                            "translationX", new float[] { (0f), (0f) }));
                    set.setDuration(0).start();
                    set.start();
                }

                // On completion the bar is hidden and the content and arrow shapes turn green.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);

                    Drawable drawable = content.getBackground();
                    if (drawable != null
                            && drawable instanceof GradientDrawable) {
                        final GradientDrawable shape = (GradientDrawable) drawable;
                        shape.setColor(Color.argb(255, 0, 226, 105));

                    }

                    drawable = arrowDown.getBackground();
                    if (drawable != null && drawable instanceof LayerDrawable) {
                        final LayerDrawable layerDrawable = (LayerDrawable) drawable;
                        // The layer with id arrow is expected to be a RotateDrawable that wraps a
                        // GradientDrawable. Any other type makes these casts throw.
                        final RotateDrawable rotateDrawable = (RotateDrawable) layerDrawable
                                .findDrawableByLayerId(R.id.arrow);
                        final GradientDrawable shape = (GradientDrawable) rotateDrawable
                                .getDrawable();
                        shape.setColor(Color.argb(255, 0, 226, 105));

                    }

                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }
        });
        // percentage is stored as soon as the animation starts, not when it ends. A call made
        // mid-animation therefore measures from this target.
        percentage = newProgress;
    }

    @Override
    public void tutorialHide() {
        // The fragment is popped first, and the delegate is told about the cancel afterwards.
        onBackPressed();
        if (delegate != null) {
            delegate.tutorialStickerDidCancel();
        }
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation a = null;
        // Animators run for 400 on API 11 and above. Below that the duration is 0, so they jump
        // straight to their end values.
        int duration = (Build.VERSION.SDK_INT >= 11) ? 400 : 0;
        final AnimatorSet set = new AnimatorSet();
        if (enter) {

            // After a delay of 100, logs the content size and scaledDensity.
            GrandCentralDispatch.runOnUiThreadDelayed(
                    new GrandCentralDispatch.Dispatchable() {

                        @Override
                        public void run() {

                            Trace.d(TAG,
                                    "The size of the content is "
                                            + content.getWidth()
                                            + ", "
                                            + content.getHeight()
                                            + ", "
                                            + getSupportActivity()
                                                    .getResources()
                                                    .getDisplayMetrics().scaledDensity);

                        }
                    }, 100);

            // On entry the wrapper grows from nothing at offset (330,178) to full size in place.
            // No view Animation is returned in this case.
            set.playTogether(
                    ObjectAnimator.ofFloat(wrapper, "scaleX", new float[] {
                            0f, 1f }),
                    ObjectAnimator.ofFloat(wrapper, "scaleY", new float[] {
                            0f, 1f }),

                    ObjectAnimator.ofFloat(wrapper, "translationX",
                            new float[] { (330f), 0f }),
                    ObjectAnimator.ofFloat(wrapper, "translationY",
                            new float[] { (178f), 0f }));

        } else {
            float scaledDensity = getSupportActivity().getResources()
                    .getDisplayMetrics().density;

            // Uses the same width fallback and hole offset as the tap step, but moves the wrapper
            // down by 178.
            int width = wrapper.getWidth() == 0 ? (int) (320f * scaledDensity) : wrapper
                    .getWidth();
            set.playTogether(
                    ObjectAnimator.ofFloat(wrapper, "scaleX", new float[] {
                            1f, 0f }),
                    ObjectAnimator.ofFloat(wrapper, "scaleY", new float[] {
                            1f, 0f }),
                    ObjectAnimator.ofFloat(wrapper, "translationX",
                            new float[] { 0f, width / 2 - (70f * scaledDensity) }),
                    ObjectAnimator.ofFloat(wrapper, "translationY",
                            new float[] { 0f, (178f) }));

            // An alpha of 1 to 1 changes nothing on screen but lasts 400. This keeps the
            // fragment's view shown while the animator shrinks the wrapper.
            AlphaAnimation alpha = new AlphaAnimation(1f, 1f);
            alpha.setDuration(400);
            a = alpha;
        }

        set.setInterpolator(new OvershootInterpolator(1f));
        set.setDuration(duration).start();

        return a;
    }

    /** Close current fragment. */
    public void onBackPressed() {
        try {
            // Any failure, such as having no activity, is caught and printed instead of being
            // thrown.
            final FragmentManager fm = getSupportActivity()
                    .getSupportFragmentManager();
            if (fm != null) {
                fm.popBackStack();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
