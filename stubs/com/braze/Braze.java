// Stand-in for Braze's SDK entry point (com.braze, not served as a version that fits here; a messaging service
// with its own server): configure keeps the configuration, and the one instance keeps the push token and the
// current user, which starts anonymous and is replaced by changeUser. Nothing is sent anywhere.
package com.braze;

import android.content.Context;
import com.braze.configuration.BrazeConfig;

public class Braze {
    private static Braze instance;
    private static BrazeConfig config;
    private String registeredPushToken;
    private BrazeUser currentUser = new BrazeUser(null);

    public static boolean configure(Context context, BrazeConfig brazeConfig) {
        config = brazeConfig;
        return true;
    }

    public static synchronized Braze getInstance(Context context) {
        if (instance == null) instance = new Braze();
        return instance;
    }

    public String getRegisteredPushToken() {
        return registeredPushToken;
    }

    public void setRegisteredPushToken(String token) {
        registeredPushToken = token;
    }

    public BrazeUser getCurrentUser() {
        return currentUser;
    }

    public void changeUser(String userId) {
        if (!userId.equals(currentUser.getUserId())) currentUser = new BrazeUser(userId);
    }
}
