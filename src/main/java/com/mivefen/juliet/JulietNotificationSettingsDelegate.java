/*
 * Callback letting notification settings ask the host to start an intent with a request code,
 * either plainly or by the secure variant.
 */
package com.mivefen.juliet;

import android.content.Intent;

public interface JulietNotificationSettingsDelegate {
    public void notificationSettingsDidSelectIntent(Intent intent, int code);
    public void notificationSettingsDidSelectSecureIntent(Intent intent, int code);
}
