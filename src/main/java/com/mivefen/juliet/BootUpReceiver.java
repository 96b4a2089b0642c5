/*
 * Runs the base boot handling, then re-enables city sharing only when the stored
 * share_current_city preference is true.
 */
package com.mivefen.juliet;

import android.content.Context;
import android.content.Intent;

import com.mivefen.juliet.core.BaseBootUpReceiver;
import com.mivefen.juliet.core.Preferences;
import com.mivefen.juliet.service.CitySharingService;

public class BootUpReceiver extends BaseBootUpReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		// enable city sharing if previous enabled
		if (Preferences.getInstance(context).getBoolean("share_current_city", false)) {
			CitySharingService.setEnabled(context, true);
		}
	}
}
