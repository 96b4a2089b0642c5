/*
 * Base for preference screens; each resume sends PollingService live status 0.
 */
package com.mivefen.juliet.fragment;

import com.mivefen.juliet.core.PollingService;

import org.holoeverywhere.preference.PreferenceFragment;

public abstract class BasePreferenceFragment extends PreferenceFragment {

    @Override
    public void onResume() {
        super.onResume();
        PollingService.sendLiveStatus(0);
    }
}
