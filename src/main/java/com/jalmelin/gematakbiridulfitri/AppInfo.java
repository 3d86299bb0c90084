package com.jalmelin.gematakbiridulfitri;

import android.content.Context;

/** The app's name, for share texts. */
final class AppInfo {

    private AppInfo() {
    }

    /** @return The resource id of the app's label. */
    static int getAppId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getAppName(Context context, int appId) {
        return context.getString(appId);
    }
}
