/*
 * Dates list screen that shows a selected date either beside the list or in a separate
 * DateActivity. The presence of date_layout in the inflated layout decides the mode: when it
 * exists, a new DateFragment is added there and slid in from the right with a shadow layer;
 * otherwise the selection launches DateActivity. _isSecondaryViewShowing tracks the slid-in pane
 * so that back and home first close it before finishing the activity. The list and detail
 * fragments report selections and completion through the delegate interfaces this class
 * implements.
 */
package com.mivefen.juliet.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.actionbarsherlock.view.MenuItem;
import com.mivefen.juliet.JulietDateDelegate;
import com.mivefen.juliet.JulietDatesListDelegate;
import com.mivefen.juliet.R;
import com.mivefen.juliet.fragment.DateFragment;
import com.mivefen.juliet.fragment.DatesListFragment;

import org.holoeverywhere.widget.FrameLayout;

public class DatesListActivity extends BaseActivity implements JulietDatesListDelegate, JulietDateDelegate {
    private DatesListFragment datesListFragment;
    private DateFragment dateFragment;

    private FrameLayout dateLayout;
    private FrameLayout shadowLayout;

    /**
     * True while the detail pane is slid in; back and home use it to close the pane before
     * finishing.
     */
    private boolean _isSecondaryViewShowing = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.right_in, R.anim.fade_down);

        setContentView(R.layout.dates);
        dateLayout = (FrameLayout)findViewById(R.id.date_layout);
        shadowLayout = (FrameLayout)findViewById(R.id.shadow_layout);
        // date_layout is null when the layout has no detail pane, which selects the phone path in
        // the selection handlers.
        _isSecondaryViewShowing = false;

        if (savedInstanceState == null) {
            datesListFragment = new DatesListFragment();
            dateFragment = new DateFragment();

            getSupportFragmentManager().beginTransaction().add(R.id.dates_list_layout, datesListFragment).commit();

            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                // getInt yields 0 when "dateIndex" is absent, so any extras without that key open
                // the first date.
                int i = bundle.getInt("dateIndex");
                datesListDidSelectDateIndex(i);
            }
        } else {
            datesListFragment = (DatesListFragment)getSupportFragmentManager().findFragmentById(R.id.dates_list_layout);
            dateFragment = (DateFragment)getSupportFragmentManager().findFragmentById(R.id.date_layout);
            // A restored detail fragment means the pane was open, so the shadow and flag are
            // restored to match it without animating.
            if (dateFragment != null) {
                dateFragment.setDelegate(this);
                shadowLayout.setVisibility(View.VISIBLE);
                _isSecondaryViewShowing = true;
            }
        }

        datesListFragment.setDelegate(this);
        getSupportActionBar().setTitle(R.string.dates);
    }

    @Override
    public void finish() {
        super.customFinish();
        overridePendingTransition(R.anim.fade_up, R.anim.right_out);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open detail pane first; only a second press reaches the default
        // behaviour.
        if (_isSecondaryViewShowing) {
            hideSecondaryView();
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue = false;
        int itemID = item.getItemId();

        if (itemID == android.R.id.home) {
            if (_isSecondaryViewShowing) {
                hideSecondaryView();
            }
            else {
                finish();
            }
            // Other menu items return false without calling the superclass handler.
            retValue = true;
        }

        return retValue;
    }

    @Override
    public void datesListDidSelectNewDate() {
        Bundle bundle = new Bundle();

        if (dateLayout != null) {
            // Tablet
            bundle.putBoolean("tabletMode", true);

            // Any existing detail fragment is removed so only one DateFragment lives in the pane.
            if (dateFragment != null) {
                getSupportFragmentManager().beginTransaction().remove(dateFragment).commit();
                dateFragment = null;
            }
            dateFragment = new DateFragment();
            dateFragment.setDelegate(this);
            dateFragment.setArguments(bundle);
            getSupportFragmentManager().beginTransaction().add(dateLayout.getId(), dateFragment).commit();
            showSecondaryView();
        }
        else {
            // Phone
            customStartActivity(new Intent(this, DateActivity.class).putExtras(bundle));
        }
    }

    @Override
    public void datesListDidSelectDateIndex(int selectedDateIndex) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("tabletMode", true);
        bundle.putInt("dateIndex", selectedDateIndex);

        if (dateLayout != null) {
            // Tablet
            if (dateFragment != null) {
                getSupportFragmentManager().beginTransaction().remove(dateFragment).commit();
                dateFragment = null;
            }
            dateFragment = new DateFragment();
            dateFragment.setDelegate(this);
            dateFragment.setArguments(bundle);
            getSupportFragmentManager().beginTransaction().add(dateLayout.getId(), dateFragment).commit();
            showSecondaryView();
        }
        else {
            // Phone
            Intent intent = new Intent(this, DateActivity.class).putExtra("dateIndex", selectedDateIndex);
            customStartActivity(intent);
        }
    }

    public void showSecondaryView() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Starts a full screen width to the right and ends at 0, taking 250 ms; setFillAfter keeps
        // the views at the end position once it finishes.
        TranslateAnimation translate = new TranslateAnimation(metrics.widthPixels, 0, 0, 0);
        translate.setDuration(250);
        translate.setFillAfter(true);
        dateLayout.startAnimation(translate);
        shadowLayout.startAnimation(translate);
        shadowLayout.setVisibility(View.VISIBLE);
        _isSecondaryViewShowing = true;
    }

    public void hideSecondaryView() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Reverse slide from 0 to a full screen width off to the right.
        TranslateAnimation translate = new TranslateAnimation(0, metrics.widthPixels, 0, 0);
        translate.setDuration(250);
        translate.setFillAfter(true);
        translate.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The fragment is removed only after the slide ends so its content stays visible
                // while moving out.
                shadowLayout.setVisibility(View.INVISIBLE);
                getSupportFragmentManager().beginTransaction().remove(dateFragment).commit();
                dateFragment = null;
            }
        });
        dateLayout.startAnimation(translate);
        shadowLayout.startAnimation(translate);
        // Cleared immediately rather than at animation end, so a back press during the slide goes
        // to the default handler.
        _isSecondaryViewShowing = false;
    }

    @Override
    public void dateDidSelectDone() {
        hideSecondaryView();
    }

    @Override
    public void dateDidSelectCancel() {
        hideSecondaryView();
    }
}
