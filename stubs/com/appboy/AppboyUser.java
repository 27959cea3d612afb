package com.appboy;

import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the Appboy marketing SDK's user profile, as returned by
 * Appboy.getCurrentUser(). The attributes are kept in memory only.
 */
public class AppboyUser {

    private final String userId;
    private final Map<String, Object> attributes = new HashMap<>();

    AppboyUser(String userId) {
        this.userId = userId;
    }

    /** The user's id, or null for the anonymous user. */
    public String getUserId() {
        return userId;
    }

    public synchronized void setCustomUserAttribute(String key, String value) {
        attributes.put(key, value);
    }

    public synchronized void setCustomUserAttribute(String key, boolean value) {
        attributes.put(key, value);
    }

    /** Stores the current time, in seconds since the epoch, under the key. */
    public synchronized void setCustomUserAttributeToNow(String key) {
        attributes.put(key, System.currentTimeMillis() / 1000);
    }

    public void setFirstName(String firstName) {
        setCustomUserAttribute("first_name", firstName);
    }

    public void setEmail(String email) {
        setCustomUserAttribute("email", email);
    }

    public void setPhoneNumber(String phoneNumber) {
        setCustomUserAttribute("phone", phoneNumber);
    }

    public void setIsSubscribedToEmails(boolean subscribed) {
        setCustomUserAttribute("email_subscribe", subscribed);
    }
}
