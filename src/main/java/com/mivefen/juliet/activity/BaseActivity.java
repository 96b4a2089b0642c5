/*
 * Base activity for the app's screens: it styles the window and action bar, tracks which activity
 * classes are resumed, detects the on-screen keyboard, and enforces a passcode lock. Each onResume
 * records the activity in the shared list and asks isPasscodeAccessGranted, which either launches
 * PasscodeLockActivity or cancels the pending lock timer. When an activity pauses without the app
 * navigating on its own and no other activity is resumed, onPause reports live status and starts
 * the timer that later clears the passcode check. Subclasses must launch and finish through
 * customStartActivity, customStartActivityForResult and customFinish so those transitions are not
 * treated as leaving the app.
 */
package com.mivefen.juliet.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.PaintDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import com.actionbarsherlock.app.ActionBar;
import com.mivefen.juliet.R;
import com.mivefen.juliet.core.Analytics;
import com.mivefen.juliet.core.GrandCentralDispatch;
import com.mivefen.juliet.core.PollingService;
import com.mivefen.juliet.core.Preferences;
import com.mivefen.juliet.core.model.User;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.widget.FrameLayout;

public class BaseActivity extends Activity {
    /**
     * Request code used by customStartActivity, so every in-app launch goes through
     * startActivityForResult and can receive PROPAGATE_PASS_FAIL back.
     */
    protected static final int DUMMY_REQUEST = 1001;
    /**
     * Request code for the passcode screen; onActivityResult compares against the literal 1000,
     * which is this same value.
     */
    private final static int CHECK_PASSCODE = 1000;
    /**
     * Result code that travels back down the activity stack after a failed passcode, finishing
     * each BaseActivity it reaches.
     */
    protected static final int PROPAGATE_PASS_FAIL = -100;

    /**
     * Static, so the keyboard state is shared by all activities rather than kept per screen.
     */
    public static boolean isOnScreenKeyboardOpen = false;
    /**
     * Class names of currently resumed activities; an empty list means no BaseActivity is in the
     * foreground.
     */
    public static ArrayList<String> activities = new ArrayList<String>();
    public static boolean isAppInForeground() {
        if (activities.size() > 0){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Static, so a lock countdown started by one activity can be cancelled by whichever activity
     * resumes next.
     */
    private static Timer accessControlTimer = null;

    /**
     * Height gap between decor view and content measured with no keyboard showing, such as status
     * and action bars; zero until the first small gap is seen.
     */
    private int baseExtraHeight = 0;

    /**
     * Set before an in-app launch or finish so the following onPause does not start the lock
     * timer; onPause resets it.
     */
    public boolean userInvokedPause = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the window shows black rather than the theme background
        // while content loads.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            PaintDrawable mDrawable = new PaintDrawable();
            mDrawable.getPaint().setColor(0xFFF0F0EB);
            // PaintDrawable radii go in x/y pairs for top-left, top-right, bottom-right,
            // bottom-left, so only the two top corners are rounded by 15 px.
            mDrawable.setCornerRadii(new float[]{15,15,15,15,0,0,0,0});
            actionBar.setBackgroundDrawable(mDrawable);

            actionBar.setIcon(R.drawable.actionbar_logo);
        }

        final View activityRootView = getWindow().getDecorView().findViewById(android.R.id.content);
        if (activityRootView != null) {
            activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {

                    try {
                        // The keyboard shrinks the content view but not the decor view, so their
                        // difference grows while it is open.
                        int heightDiff = getWindow().getDecorView().getHeight() - activityRootView.getHeight();

                        // Remember the height difference seen while no keyboard is open
                        if (heightDiff < 300 && baseExtraHeight == 0) {
                            baseExtraHeight = heightDiff;
                        }
                        // Example: decor 1920 and content 1776 gives 144, stored as the baseline;
                        // when the keyboard opens and content drops to 1000, 920 minus 144 is 776,
                        // above 300, so onKeyboardOpen fires once until the gap falls under 300
                        // again.
                        heightDiff -= baseExtraHeight;

                        //Keyboard Close
                        if ((isOnScreenKeyboardOpen && heightDiff < 300)) {
                            isOnScreenKeyboardOpen = false;
                            onKeyboardClose();
                        }
                        //Keyboard Open
                        else if ((!isOnScreenKeyboardOpen && heightDiff > 300)) {
                            isOnScreenKeyboardOpen = true;
                            onKeyboardOpen();
                        }
                    } catch (Exception e) {
                    }
                }
            });
        }


        // Only on API level 18, the theme's windowContentOverlay drawable is applied as the
        // content FrameLayout's foreground.
        if (Build.VERSION.SDK_INT == 18) {
            View content = findViewById(android.R.id.content);
            if (content instanceof FrameLayout) {
                TypedValue tv = new TypedValue();
                if (getTheme().resolveAttribute(android.R.attr.windowContentOverlay, tv, true)) {
                    if (tv.resourceId != 0) {
                        ((FrameLayout)content).setForeground(getResources().getDrawable(tv.resourceId));
                    }
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        String act = this.getClass().getName();
        // onResume runs on every return to the screen, so the check keeps one entry per class.
        if (!activities.contains(act)) {
            activities.add(act);
        }

        // The lock screen itself is skipped, otherwise its own resume would launch another lock
        // screen.
        if (!(this instanceof PasscodeLockActivity)) {
            if(isPasscodeAccessGranted(CHECK_PASSCODE)){
                startResume();
            }else{
                pauseResume();
            }
        }



        // With the "security" preference on, FLAG_SECURE stops the window from appearing in
        // screenshots and recent-app thumbnails; turning the preference off clears the flag on the
        // next resume.
        if (Build.VERSION.SDK_INT >= 11
                && Preferences.getInstance(getApplicationContext()).getBoolean("security", false)) {

            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);

        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }




    }

    /**
     * Hooks for subclasses: startResume runs when access is granted, pauseResume while the
     * passcode screen is being shown.
     */
    protected void startResume() {}

    protected void pauseResume() {}

    @Override
    protected void onPause() {
        super.onPause();

        activities.remove(this.getClass().getName());

        // During in-app navigation this activity pauses before the next one resumes, so the list
        // is briefly empty; userInvokedPause is what keeps that case from counting as leaving the
        // app.
        if (!userInvokedPause && !isAppInForeground()) {
            PollingService.sendLiveStatus(1);
            clearPasscodeAccess();
        }
        userInvokedPause = false;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs off the main thread because it reads preferences, loads the user and commits a
        // preference write.
        GrandCentralDispatch.runInBackgroundHigh(new GrandCentralDispatch.Dispatchable() {
            public void run() {
                Analytics.startSession(BaseActivity.this);

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BaseActivity.this);

                // The flag defaults to true, so the event is logged only the first time any
                // activity starts.
                if (prefs.getBoolean("firstUse", true)) {
                    prefs.edit().putBoolean("firstUse", false).commit();
                    Analytics.logEvent("COUPLE_FIRST_USE");
                }

                User currentUser = User.getInstance(BaseActivity.this);

                if (currentUser.gender != null) {
                    String gender = currentUser.gender;
                    // Single-letter codes F and M are matched case-insensitively; any other
                    // non-null value is reported as "Unknown".
                    if (gender.equalsIgnoreCase("F")) {
                        gender = "Female";
                    }
                    else if (gender.equalsIgnoreCase("M")) {
                        gender = "Male";
                    }
                    else {
                        gender = "Unknown";
                    }
                    Analytics.setGender(gender);
                }

                if (currentUser.userUUID != null) {
                    Analytics.setUserId(currentUser.userUUID);
                }
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with Analytics.startSession in onStart, one session per start/stop cycle.
        Analytics.endSession(this);
    }

    public void customStartActivity(Intent intent) {
        customStartActivityForResult(intent, DUMMY_REQUEST);
    }

    /**
     * Marks the pause as user-invoked before launching, since onPause runs as a result of this
     * call.
     */
    public void customStartActivityForResult(Intent intent, int requestCode) {
        userInvokedPause = true;
        startActivityForResult(intent, requestCode);

    }

    public void customFinish() {
        userInvokedPause = true;
        super.finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent){
        // A non-OK result from the passcode screen, or PROPAGATE_PASS_FAIL from a child, sets
        // PROPAGATE_PASS_FAIL and finishes, so the failure unwinds every activity below.
        if(requestCode == 1000 && resultCode != Activity.RESULT_OK){
            setResult(PROPAGATE_PASS_FAIL);
            finish();
        }else if(resultCode == PROPAGATE_PASS_FAIL){
            setResult(resultCode);
            finish();
        }
    }

    public boolean isOnScreenKeyboardOpen() {
        return isOnScreenKeyboardOpen;
    }
    public void onKeyboardOpen() {

    }
    public void onKeyboardClose() {

    }

    /**
     * Returns true at once when no passcode is needed; otherwise it starts PasscodeLockActivity
     * with the given request code and returns false, leaving the outcome to onActivityResult.
     */
    public boolean isPasscodeAccessGranted(int requestCode){
        boolean result = false;
        User user = User.getInstance(this);
        boolean isSecurityEnabled = Preferences.getInstance(
                getApplicationContext() ).getBoolean( "security", false );
        if(isSecurityEnabled && user.isLoggedIn() && ! user.isPasscodeChecked ){
            Intent intent = new Intent( this, PasscodeLockActivity.class );
            intent.putExtra("requestCode", 1);
            startActivityForResult(intent, requestCode);
        }else{
            // Access is currently granted, so a pending countdown is cancelled to keep it from
            // clearing the check after the user returned.
            if(accessControlTimer != null){
                accessControlTimer.cancel();
                accessControlTimer = null;
            }
            result = true;
        }
        return result;
    }

    public void grantPasscodeAccess() {
        User user = User.getInstance(this);
        user.isPasscodeChecked = true;
    }

    /**
     * Starts a countdown after which the user must enter the passcode again; it does nothing when
     * no User exists.
     */
    public void clearPasscodeAccess(){
        if( User.isExists() ) {
            String timerValue = Preferences.getInstance(null)
                    .getString("security_require", "0");
            // "security_require" holds seconds; for example "30" becomes 30000 ms, and the default
            // "0" clears the check almost at once. A non-numeric value makes parseInt throw.
            int accessMillis = Integer.parseInt(timerValue) * 1000;
            if (accessControlTimer != null) {
                // Only one countdown may run, so an earlier one is cancelled before being
                // replaced.
                accessControlTimer.cancel();
            }
            accessControlTimer = new Timer();
            accessControlTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    User user = User.getInstance(BaseActivity.this);
                    user.isPasscodeChecked = false;
                }
            }, accessMillis);
        }

    }
}
