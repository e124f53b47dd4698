/*
 * Sends a text message through the platform's default SmsManager and returns true only if the call
 * did not throw. isSupported always returns true.
 */
package com.jalrorel.game.revival2;

import android.telephony.gsm.SmsManager;

public final class SmsUtil {
    public static boolean isSupported() {
        return true;
    }

    public static boolean sendSms(String destination, String text) {
        boolean sent = false;
        try {
            SmsManager.getDefault().sendTextMessage(destination, null, text, null, null);
            sent = true;
        } catch (Exception ignored) {
        }
        return sent;
    }
}
