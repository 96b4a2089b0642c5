/*
 * Shows InviteFriendsFragment full-screen with slide transitions. The launch intent's extras
 * become the fragment's arguments, and the activity acts as the fragment's delegate, closing when
 * the fragment reports a selection.
 */
package com.mivefen.juliet.activity;

import android.os.Bundle;

import com.actionbarsherlock.view.MenuItem;
import com.mivefen.juliet.R;
import com.mivefen.juliet.fragment.InviteFriendsFragment;

/**
 * Hosts InviteFriendsFragment; the extras are passed on as its arguments. A selection closes the
 * screen.
 */
public class InviteFriendsActivity extends BaseActivity implements InviteFriendsFragment.InviteFriendsDelegate {
	private InviteFriendsFragment inviteFriendsFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.right_in, R.anim.fade_down);

		// On first creation the fragment is added. After recreation the fragment manager has
		// restored it, so it is looked up, and the delegate is set on whichever instance is
		// current.
		if (savedInstanceState == null) {
			inviteFriendsFragment = new InviteFriendsFragment();
			inviteFriendsFragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, inviteFriendsFragment).commit();
		} else {
			inviteFriendsFragment = (InviteFriendsFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
		}
		inviteFriendsFragment.setDelegate(this);

		getSupportActionBar().setTitle(R.string.invite_friends_title);
	}

	@Override
	public void finish() {
		customFinish();
		// The exit animation reverses the entry animation set in onCreate.
		overridePendingTransition(R.anim.fade_up, R.anim.right_out);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The Up button closes the screen the same way as a selection, with the same animation.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void select() {
		finish();
	}
}
