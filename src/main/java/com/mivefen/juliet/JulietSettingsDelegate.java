/*
 * Callback letting settings ask the host to start an intent with a request code, plainly or
 * securely, or to handle Facebook, Twitter or logout.
 */
package com.mivefen.juliet;

import android.content.Intent;

public interface JulietSettingsDelegate {
    public void settingsDidSelectIntent(Intent intent, int code);
    public void settingsDidSelectSecureIntent(Intent intent, int code);
    public void settingsDidSelectFacebook();
    public void settingsDidSelectTwitter();
    public void settingsDidSelectLogout();
}
