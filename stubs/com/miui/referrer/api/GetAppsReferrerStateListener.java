// Stand-in for the listener type of Xiaomi's GetApps install-referrer library (com.miui.referrer, not served;
// the store's service is the phone's). AppsFlyer's SDK implements it and looks the library's client up by name
// before using it; with no client here, as on a phone without the library, AppsFlyer goes on without it.
package com.miui.referrer.api;

public interface GetAppsReferrerStateListener {
    void onGetAppsReferrerSetupFinished(int responseCode);

    void onGetAppsServiceDisconnected();
}
