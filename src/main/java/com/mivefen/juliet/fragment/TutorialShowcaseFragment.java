package com.mivefen.juliet.fragment;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.nineoldandroids.animation.ObjectAnimator;
import com.mivefen.juliet.R;
import com.mivefen.juliet.core.model.User;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.widget.TextView;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tutorial step that walks through the buttons of the action menu: each tap on the dimmed screen
 * scrolls the menu to the next button and points the arrow at it with its caption. After the last
 * button the tutorial finishes; Skip cancels it.
 */
@SuppressLint("ValidFragment")
public class TutorialShowcaseFragment extends TutorialFragment {

    public interface TutorialShowcaseFragmentDelegate extends TutorialFragmentDelegate {
        public void tutorialShowcaseDidCancel();

        public void tutorialShowcaseDidFinish();

        /**
         * Scrolls the action menu to the button and returns the menu's resulting scroll X.
         */
        public int tutorialShowcaseDidSelectActionMenu(int item);
    }

    /** Captions in the action menu's button order. */
    private static final int[] CAPTIONS = { R.string.tutorial_showcase_photo, R.string.tutorial_showcase_audio,
            R.string.tutorial_showcase_location, R.string.tutorial_showcase_sketch, R.string.tutorial_showcase_nudge,
            R.string.tutorial_showcase_thumbkiss, R.string.tutorial_showcase_video, R.string.tutorial_showcase_live_sketch };
    /** Width of one action menu button, as TimelineFragment builds them. */
    private static final int BUTTON_WIDTH_DP = 70;

    private TutorialShowcaseFragmentDelegate delegate;
    private TextView caption;
    private TextView arrow;
    private int step;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        float density = getResources().getDisplayMetrics().density;
        int padding = (int) (12 * density);

        FrameLayout root = new FrameLayout(getSupportActivity());
        root.setBackgroundColor(Color.argb(160, 0, 0, 0));
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStep(step + 1);
            }
        });

        arrow = new TextView(getSupportActivity());
        arrow.setText("\u25BC");
        arrow.setTextColor(Color.WHITE);
        arrow.setTextSize(24);
        root.addView(arrow, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.LEFT));

        GradientDrawable bubble = new GradientDrawable();
        bubble.setColor(Color.WHITE);
        bubble.setCornerRadius(8 * density);
        caption = new TextView(getSupportActivity());
        caption.setBackgroundDrawable(bubble);
        caption.setTextColor(Color.DKGRAY);
        caption.setTextSize(16);
        caption.setGravity(Gravity.CENTER);
        caption.setPadding(padding, padding, padding, padding);
        FrameLayout.LayoutParams captionParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        captionParams.setMargins(padding, padding, padding, (int) (36 * density));
        root.addView(caption, captionParams);

        TextView skip = new TextView(getSupportActivity());
        skip.setText(R.string.tutorial_showcase_skip);
        skip.setTextColor(Color.WHITE);
        skip.setPadding(padding, padding, padding, padding);
        skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tutorialHide();
            }
        });
        root.addView(skip, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));

        // Posted so the menu has been laid out before it is scrolled.
        root.post(new Runnable() {
            @Override
            public void run() {
                showStep(0);
            }
        });
        return root;
    }

    /**
     * Past the last button the tutorial is stored as finished under "tut", the fragment closes and
     * the delegate is told the tutorial finished.
     */
    private void showStep(int newStep) {
        if (newStep >= CAPTIONS.length) {
            if (step >= CAPTIONS.length) {
                return;
            }
            step = newStep;
            try {
                User.getInstance(getSupportActivity()).putSettings("tut", new JSONObject().put("t", "showcase").put("s", "f"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            close();
            if (delegate != null) {
                delegate.tutorialShowcaseDidFinish();
            }
            return;
        }
        step = newStep;
        caption.setText(CAPTIONS[step]);
        int scrollX = delegate != null ? delegate.tutorialShowcaseDidSelectActionMenu(step) : 0;
        float buttonWidth = BUTTON_WIDTH_DP * getResources().getDisplayMetrics().density;
        float x = step * buttonWidth - scrollX + (buttonWidth - arrow.getWidth()) / 2;
        ObjectAnimator.ofFloat(arrow, "translationX", x).setDuration(250).start();
    }

    /**
     * A delegate that is not a TutorialShowcaseFragmentDelegate throws ClassCastException here.
     */
    @Override
    public void setDelegate(TutorialFragmentDelegate delegate) {
        this.delegate = (TutorialShowcaseFragmentDelegate) delegate;
    }

    @Override
    public void tutorialRestart() {
        showStep(0);
    }

    @Override
    public void tutorialHide() {
        close();
        if (delegate != null) {
            delegate.tutorialShowcaseDidCancel();
        }
    }

    private void close() {
        FragmentManager fm = getSupportActivity().getSupportFragmentManager();
        if (fm != null) {
            fm.popBackStack();
        }
    }
}
