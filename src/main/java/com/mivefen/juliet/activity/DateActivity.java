/*
 * Full-screen host for DateFragment on phones, passing along the launching intent's extras and
 * finishing when the fragment reports done or cancel. On first creation the fragment is added to
 * the content view; after recreation the fragment manager's restored instance is looked up, and
 * either way this activity is set as its delegate again.
 */
package com.mivefen.juliet.activity;

import android.os.Bundle;

import com.mivefen.juliet.JulietDateDelegate;
import com.mivefen.juliet.R;
import com.mivefen.juliet.fragment.DateFragment;

public class DateActivity extends BaseActivity implements JulietDateDelegate {
    private DateFragment dateFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.right_in, R.anim.fade_down);

        Bundle extras = getIntent().getExtras();

        if (savedInstanceState == null) {
            dateFragment = new DateFragment();
            dateFragment.setArguments(extras);

            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, dateFragment).commit();
        } else {
            // The delegate is not kept across recreation, so it is reattached to the restored
            // fragment below.
            dateFragment = (DateFragment)getSupportFragmentManager().findFragmentById(android.R.id.content);
        }

        dateFragment.setDelegate(this);
    }

    @Override
    public void finish() {
        // customFinish marks the pause as in-app, so leaving this screen does not start the
        // passcode timer.
        super.customFinish();
        overridePendingTransition(R.anim.fade_up, R.anim.right_out);
    }

    @Override
    public void onBackPressed() {
        // Back is handed to the fragment, which reports through the delegate methods below rather
        // than finishing directly.
        dateFragment.onBackPressed();
    }

    @Override
    public void dateDidSelectDone() {
        finish();
    }

    @Override
    public void dateDidSelectCancel() {
        finish();
    }

}
