// Stand-in for the OneSignal 3 push SDK: push needs OneSignal's server, so init() only keeps the
// settings (in the shared preferences "OneSignal") and does nothing else.
package com.onesignal;

import android.content.Context;

/**
 * Unlike the real SDK, no notification ever arrives here, so the chosen display option and
 * unsubscribe flag change nothing beyond their saved values.
 */
public final class OneSignal {

    public enum OSInFocusDisplayOption { None, InAppAlert, Notification }

    private OneSignal() {
    }

    public static Builder startInit(Context context) {
        return new Builder(context);
    }

    public static final class Builder {

        private final Context context;
        private OSInFocusDisplayOption displayOption = OSInFocusDisplayOption.InAppAlert;
        private boolean unsubscribeWhenDisabled;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder inFocusDisplaying(OSInFocusDisplayOption option) {
            displayOption = option;
            return this;
        }

        public Builder unsubscribeWhenNotificationsAreDisabled(boolean unsubscribe) {
            unsubscribeWhenDisabled = unsubscribe;
            return this;
        }

        public void init() {
            context.getSharedPreferences("OneSignal", Context.MODE_PRIVATE).edit()
                    .putString("inFocusDisplaying", displayOption.name())
                    .putBoolean("unsubscribeWhenNotificationsAreDisabled", unsubscribeWhenDisabled)
                    .apply();
        }
    }
}
