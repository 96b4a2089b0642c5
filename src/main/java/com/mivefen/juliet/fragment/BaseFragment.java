/*
 * Base for the app's fragments: each time one resumes it sends PollingService a live-status code
 * picked from its concrete class. It also holds a menu-active flag, empty keyboard hooks, and a
 * null title and subtitle for subclasses to override.
 */
package com.mivefen.juliet.fragment;

import com.mivefen.juliet.camera.CameraFragment;
import com.mivefen.juliet.core.PollingService;

import org.holoeverywhere.app.Fragment;

public abstract class BaseFragment extends Fragment {
    protected boolean menuActive = true;

    @Override
    public void onResume() {
        super.onResume();

        int liveStatus = 0;

        // The first matching branch wins; any other subclass sends 0, and a subclass can send
        // another code after calling super.onResume.
        if (this instanceof DatesListFragment || this instanceof DateFragment) {
            liveStatus = 8;
        }
        else if (this instanceof TodosMasterListFragment || this instanceof TodosListFragment) {
            liveStatus = 9;
        }
        else if (this instanceof SketchFragment) {
            liveStatus = 4;
        }
        else if (this instanceof LiveSketchFragment) {
            liveStatus = 7;
        }
        else if (this instanceof ThumbkissFragment) {
            liveStatus = 6;
        }
        else if (this instanceof CameraFragment) {
            liveStatus = 2;
        }

        PollingService.sendLiveStatus(liveStatus);
    }

    public void setMenuActive(boolean newMenuActive) {
        menuActive = newMenuActive;
    }

    public boolean isMenuActive() {
        return menuActive;
    }

    public void onKeyboardOpen() {}

    public void onKeyboardClose() {}

    public String getTitle() {
        return null;
    }

    public String getSubtitle() {
        return null;
    }
}
