/*
 * Defines the fixed set of authentication failure kinds, each paired with a readable description
 * string held in the constant. Callers pick a constant and read its text through getEventName.
 */
package app.auth;

import kotlin.enums.EnumEntries;

import kotlin.enums.EnumEntriesKt;

public enum AuthError {
    CANCELLED("User cancelled confirmation dialog"),
    MISSING_FACEBOOK_ACCESS_TOKEN("Missing Facebook access token"),
    FACEBOOK_LOGIN_ERROR("Facebook login error"),
    INVALID_CREDENTIALS("Invalid credentials"),
    INVALID_EMAIL_ADDRESS("Invalid email address"),
    INVALID_PASSWORD("Password too weak"),
    MISSING_USER_ID("Missing user id"),
    MISSING_USER_DATA("User logs in with no userdata"),
    MISSING_EMAIL_ADDRESS("Missing email address"),
    MISSING_FIELDS("Required field not filled in"),
    FAILED_LOADING_UP_USER_DATA("Failed loading up userdata"),
    FAILED_LOGGING_IN_WITH_FACEBOOK("Failed logging in Firebase using Facebook credentials"),
    USER_DOES_NOT_EXISTS("User data not existing in the database"),
    USER_NOT_FOUND("No user found with specified email and password"),
    NETWORK_ERROR("No internet connection"),
    EMAIL_ALREADY_IN_USE("Email already in use"),
    UNKNOWN("Unknown error");

    /**
     * Built once from values() when the enum class loads, so getEntries hands every caller the
     * same list in declaration order.
     */
    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
    /**
     * Holds the descriptive sentence given to the constant, not an identifier. For example,
     * NETWORK_ERROR carries "No internet connection".
     */
    private final String eventName;

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }

    private AuthError(String eventName) {
        this.eventName = eventName;
    }

    public final String getEventName() {
        return this.eventName;
    }
}
