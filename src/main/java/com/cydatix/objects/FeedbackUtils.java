/*
 * Builds and launches a support email that is pre-filled with diagnostics. askForFeedback puts
 * together an ACTION_SEND intent whose recipient, subject and body come from the private helpers
 * below, then opens a chooser so the user picks a mail app. The body combines the signed-in
 * account and person with app details read from the package manager and device facts from Build
 * and the current resources. getAppVersion is read twice per request, once for the subject and
 * once for the body.
 */
package com.cydatix.objects;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;

import com.cydatix.db.entity.Account;
import com.cydatix.db.entity.Person;
import com.cydatix.helpers.Helper_Firebase;

public class FeedbackUtils {

    private static final String EMAIL_ADDRESS = "support@helpdesk.example";
    private static final String FEEDBACK_CHOOSER_TITLE = "Email Support";

    /**
     * The activity supplies the package, the resources and the context that starts the chooser;
     * person and account may each be null and then appear as "unknown".
     */
    public static void askForFeedback(final Activity activity, Person person, Account account) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        emailIntent.setType("plain/text");
        // EXTRA_EMAIL takes an array of recipients, so the single address is wrapped by
        // getFeedbackEmailAddress.
        emailIntent.putExtra(Intent.EXTRA_EMAIL, getFeedbackEmailAddress());
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getFeedbackEmailSubject(activity));
        emailIntent.putExtra(Intent.EXTRA_TEXT, getFeedbackDeviceInformation(activity, person, account));
        // The chooser title is the fixed constant, not a translated string.
        activity.startActivity(Intent.createChooser(emailIntent, FEEDBACK_CHOOSER_TITLE));
    }

    /**
     * Looks up this app's own package with no extra flags. On NameNotFoundException the error is
     * logged and a fixed placeholder is returned instead of throwing, so the subject and body can
     * still be built.
     */
    public static String getAppVersion(Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Helper_Firebase.log_e(e);
        }

        return "vX.XX";
    }

    private static String getApplicationName(Context context) {
        // The label is read through its resource id, so the name comes from the current locale's
        // resources.
        return context.getString(context.getApplicationInfo().labelRes);
    }

    public static float getDeviceDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    public static String getDeviceOrientation(Context context) {
        // Only portrait is tested, so every other orientation value, including undefined, is
        // reported as "landscape".
        return context.getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_PORTRAIT ? "portrait" : "landscape";
    }

    private static String getFeedbackDeviceInformation(Context context, Person person, Account account) {
        // Null account or person is replaced with "unknown" so the diagnostics block is always
        // complete.
        String accountId = account != null ? account.getIdentifier(false) : "unknown";
        String username = person != null ? person.getUsername() : "unknown";

        // The blank lines before the separator leave room for the user to type their message above
        // the diagnostics.
        return "Please describe your request below:\n\n\n\n" +
                "_________________\n\n" +
                "Diagnostics:" + "\n\n" +
                "Account: " + accountId + "\n" +
                "User: " + username + "\n" +
                "App: " + getApplicationName(context) + "\n" +
                "App Version: " + getAppVersion(context) + "\n" +
                "Android SDK Version: " + Build.VERSION.SDK_INT + "\n" +
                "Device: " + Build.DEVICE + "\n" +
                "Brand: " + Build.BRAND + "\n" +
                "Manufacturer: " + Build.MANUFACTURER + "\n" +
                "Model: " + Build.MODEL + "\n" +
                "Screen Density: " + getDeviceDensity(context) + "\n" +
                "Screen Orientation: " + getDeviceOrientation(context) + "\n" +
                "\nPlease leave this data in the email to help with app issues and write above or below here. \n\n_________________\n\n";
    }

    private static String[] getFeedbackEmailAddress() {
        return new String[]{EMAIL_ADDRESS};
    }

    private static String getFeedbackEmailSubject(Context context) {
        return "Android Support - v" + getAppVersion(context);
    }

}
