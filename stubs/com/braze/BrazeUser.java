// Stand-in for Braze's user (com.braze, not served; a messaging service): keeps the settings given to it.
package com.braze;

import com.braze.enums.NotificationSubscriptionType;

public class BrazeUser {
    private final String userId;
    private NotificationSubscriptionType emailNotificationSubscriptionType;

    BrazeUser(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public NotificationSubscriptionType getEmailNotificationSubscriptionType() {
        return emailNotificationSubscriptionType;
    }

    public boolean setEmailNotificationSubscriptionType(NotificationSubscriptionType type) {
        emailNotificationSubscriptionType = type;
        return true;
    }
}
