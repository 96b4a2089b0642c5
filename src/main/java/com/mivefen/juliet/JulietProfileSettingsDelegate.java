/*
 * Same pair of intent callbacks, with request codes, for profile settings screens.
 */
package com.mivefen.juliet;

import android.content.Intent;

public interface JulietProfileSettingsDelegate {
    public void notificationSettingsDidSelectIntent(Intent intent, int code);
    public void notificationSettingsDidSelectSecureIntent(Intent intent, int code);
}
