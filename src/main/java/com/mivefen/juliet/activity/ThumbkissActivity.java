/*
 * Shows ThumbkissFragment full-screen with slide transitions. The fragment is added only on first
 * creation, because a recreated activity gets it back from the fragment manager.
 */
package com.mivefen.juliet.activity;

import android.os.Bundle;

import com.mivefen.juliet.R;
import com.mivefen.juliet.fragment.ThumbkissFragment;

/**
 * Hosts ThumbkissFragment in the content frame.
 */
public class ThumbkissActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.right_in, R.anim.fade_down);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new ThumbkissFragment()).commit();
        }

        getSupportActionBar().setTitle(R.string.thumbkiss_title);
    }

    @Override
    public void finish() {
        super.customFinish();
        // Reverses the entry animation from onCreate.
        overridePendingTransition(R.anim.fade_up, R.anim.right_out);
    }
}
