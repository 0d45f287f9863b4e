/*
 * Wraps Firebase Analytics and Crashlytics. Static methods write log lines and exceptions to
 * Crashlytics, while an instance holds the Analytics object for login events and user identity.
 * setAccountPerson gives both services the same user id through setUserId.
 */
package com.cydatix.helpers;

import android.content.Context;
import android.os.Bundle;

import com.cydatix.db.entity.Account;
import com.cydatix.db.entity.Person;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class Helper_Firebase {

    private final FirebaseAnalytics mFirebaseAnalytics;

    public Helper_Firebase(Context context) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    public static void log(String message) {
        FirebaseCrashlytics.getInstance().log(message);
    }

    public static void log_e(Exception e) {
        FirebaseCrashlytics.getInstance().recordException(e);
    }

    public static void log_w(String tag, String message) {
        FirebaseCrashlytics.getInstance().log("Warning '" + tag + "': " + message);
    }

    public void logLoginEvent(String method, Account account) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.METHOD, method);
        // Success is inferred only from whether an account was supplied; a null account also
        // records "unknown" as AccountID.
        bundle.putBoolean("Success", account != null);
        bundle.putString("AccountID", account != null ? account.getIdentifier(false) : "unknown");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LOGIN, bundle);
    }

    public void setAccountPerson(Account account, Person person) {
        try {
            // The user id joins the unreduced identifier and the username, so "club.staging" and
            // "user1" give "club.staging_user1". A null person, or a null expiry date two lines
            // down, throws and is caught below, and any keys already set stay in place.
            setUserId((account != null ? account.getIdentifier(false) : "unknown") + "_" + person.getUsername());
            // Only record whether a token exists, never the token itself
            setCrashlyticsKey("authToken", person.getAuthToken() != null ? "present" : "missing");
            setCrashlyticsKey("authTokenExpires", person.getAuthTokenExpires().toString());
        } catch (Exception e) {
            Helper_Util.log_e("Unable to set-up Crashlytics with the given person's auth tokens", e);
        }
    }

    public void setCrashlyticsKey(String key, String value) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    }

    public void setUserId(String userId) {
        mFirebaseAnalytics.setUserId(userId);
        FirebaseCrashlytics.getInstance().setUserId(userId);
    }

}
