package com.jalmelin.gematakbiridulfitri;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this build: it shows no ad, and the sections
 * run as they would with ads switched off.
 */
final class AdManager {

    private AdManager() {
    }

    /** Would load an ad into the container, which may be null; shows none. */
    static void loadContentAd(Context context, LinearLayout container) {
    }

    /** Would reload an expired ad; there is none. */
    static void restart() {
    }
}
