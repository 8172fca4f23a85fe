// Stand-in for Braze's NotificationSubscriptionType (com.braze, not served; a messaging service).
package com.braze.enums;

public enum NotificationSubscriptionType { OPTED_IN, SUBSCRIBED, UNSUBSCRIBED }
