// Plain stand-in for Google Mobile Ads, which Maven Central does not serve: no ad service is
// called.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String applicationId) {
    }
}
