/*
 * Hosts a NotificationSettingsFragment as the whole content view on a gray background and acts as
 * its delegate for launching other screens. The fragment requests launches through two delegate
 * calls: one goes through the base activity's customStartActivityForResult, the other through the
 * plain startActivityForResult. In both cases the result comes back to onActivityResult, which
 * hands it to the fragment before the base class. A progress dialog can be shown through
 * showDialog, with its text taken from a "message" bundle entry or a default loading string.
 */
package com.mivefen.juliet.activity;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.view.MenuItem;
import com.mivefen.juliet.JulietNotificationSettingsDelegate;
import com.mivefen.juliet.R;
import com.mivefen.juliet.fragment.NotificationSettingsFragment;

import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.ProgressDialog;

public class NotificationSettingsActivity extends BaseActivity implements JulietNotificationSettingsDelegate {

	private NotificationSettingsFragment notificationSettingsFragment;

	@Override
	public void finish() {
		customFinish();
        overridePendingTransition(R.anim.fade_up, R.anim.right_out);
	}
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.right_in, R.anim.fade_down);

        // Create the fragment only on first launch; after recreation the restored one is fetched
        // from the content container, and either way the delegate is set afresh.
        if (savedInstanceState == null) {
            notificationSettingsFragment = new NotificationSettingsFragment();
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, notificationSettingsFragment).commit();
        } else {
            notificationSettingsFragment = (NotificationSettingsFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        }
        notificationSettingsFragment.setDelegate(this);

        int backgroundColor = getResources().getColor(R.color.background_gray);
        // The gray is set on the content container that holds the fragment, not on the window.
        findViewById(android.R.id.content).setBackgroundColor(backgroundColor);

        // setup the actionbar
        getSupportActionBar().setTitle(R.string.notification_settings);
    }
    
    @Override
    protected Dialog onCreateDialog(int id, Bundle bundle) {
        ProgressDialog progressDialog;
        // A missing bundle or a missing "message" key falls back to the default loading text;
        // ProgressDialog.show displays the dialog at once, and the dialog is then returned to the
        // dialog manager.
        if (bundle != null && bundle.containsKey("message")) {
            progressDialog = ProgressDialog.show(this, "", bundle.getString("message"));
        } else {
            progressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.dialog_default_loading));
        }
        return progressDialog;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
        case android.R.id.home:
        	finish();
            return true;

        default:
            return super.onOptionsItemSelected(item);
	    }
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// The fragment sees the result first, then the base activity.
		notificationSettingsFragment.onActivityResult(requestCode, resultCode, intent);
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void notificationSettingsDidSelectSecureIntent(Intent intent, int requestCode) {
		customStartActivityForResult(intent, requestCode);
	}

	@Override
	public void notificationSettingsDidSelectIntent(Intent intent, int requestCode) {
		startActivityForResult(intent, requestCode);
	}

}
