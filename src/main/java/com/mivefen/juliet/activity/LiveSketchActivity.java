/*
 * Hosts LiveSketchFragment full screen with a titled action bar. On first creation it adds the
 * fragment and after recreation it looks up the restored one, so back presses always reach a live
 * fragment instance.
 */
package com.mivefen.juliet.activity;

import android.os.Bundle;

import com.mivefen.juliet.R;
import com.mivefen.juliet.fragment.LiveSketchFragment;

public class LiveSketchActivity extends BaseActivity {
    private LiveSketchFragment liveSketchFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.right_in, R.anim.fade_down);

        if (savedInstanceState == null) {
            liveSketchFragment = new LiveSketchFragment();

            getSupportFragmentManager().beginTransaction().add(android.R.id.content, liveSketchFragment).commit();
        } else {
            // The reference is needed in onBackPressed, so it is taken from the fragment manager
            // after recreation.
            liveSketchFragment = (LiveSketchFragment)getSupportFragmentManager().findFragmentById(android.R.id.content);
        }

        getSupportActionBar().setTitle(R.string.live_sketch_title);
    }

    @Override
    public void finish() {
        super.customFinish();
        overridePendingTransition(R.anim.fade_up, R.anim.right_out);
    }

    @Override
    public void onBackPressed() {
        // Back does not finish directly; the fragment's cancelSketch decides how the sketch ends.
        liveSketchFragment.cancelSketch();
    }
}
