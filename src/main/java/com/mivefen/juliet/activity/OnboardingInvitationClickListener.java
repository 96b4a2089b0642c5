package com.mivefen.juliet.activity;

import android.content.Intent;
import android.view.View;

import com.mivefen.juliet.core.Analytics;

/**
 * OnClickListener to handle user tapping on an onboarding invitation.
 */
class OnboardingInvitationClickListener implements View.OnClickListener {

	final OnboardingInvitationTask task;

	/**
	 * @param task The ongoing onboarding task.
	 */
	OnboardingInvitationClickListener(final OnboardingInvitationTask task) {
		this.task = task;
	}

	@Override
	public void onClick(View v) {
		// localPath is filled in doInBackground, which finishes before onPostExecute attaches this
		// listener, so the path is already set when a tap can happen.
		task.activity.customStartActivity(
				new Intent(task.activity.context, VideoActivity.class)
						.putExtra("url", task.localPath));

        Analytics.logEvent("ONBOARDING_COUPLEUP_VIDEO");
	}

}
