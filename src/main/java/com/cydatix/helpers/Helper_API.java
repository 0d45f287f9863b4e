/*
 * Builds request headers for authenticated API calls and for web views, and builds the redirect
 * path that a web view uses, with device details added. Building the web view headers constructs a
 * Helper_Translation, which overwrites that class's shared static locale fields.
 */
package com.cydatix.helpers;

import android.content.Context;
import android.net.UrlQuerySanitizer;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.cydatix.db.entity.Person;
import com.cydatix.objects.FeedbackUtils;

import java.util.HashMap;
import java.util.Map;

public class Helper_API {

    public static final String TAG_DOWNLOAD_IMAGE = "download_image";
    public static final String TAG_GET = "get";
    public static final String TAG_LOGIN = "login";
    public static final String TAG_REFRESH_TOKENS = "refresh_tokens";


    public static final String APPLICATION_ENDPOINT = "https://api.example-app.example";
    private static final String APPLICATION_HEADER_CONNECT = "X-App-Connect";

    /**
     * The same auth token is sent under both X-Auth and X-Connect-Auth; a null identifier or token
     * becomes a null map value.
     */
    public static Map<String, String> get_headers(String identifier, String authToken) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json; charset=utf-8");
        headers.put("X-Account", identifier);
        headers.put("X-Auth", authToken);
        headers.put("X-Application", APPLICATION_HEADER_CONNECT);
        headers.put("X-App-OS", "Android");
        headers.put("X-Connect-Auth", authToken);

        return headers;
    }

    public static Map<String, String> webView_getHeaders(final Context context) {
        Map<String, String> headers = new HashMap<>();
        headers.put("X-App-Connect", "Android");
        TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        // "Tablet" is sent only when a TelephonyManager exists and reports no phone radio; a
        // missing TelephonyManager gives "Phone".
        headers.put("X-App-DeviceType", telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE ? "Tablet" : "Phone");
        headers.put("X-App-OS", "Android");
        headers.put("X-App-AppVersion", FeedbackUtils.getAppVersion(context));
        headers.put("X-App-OSVersion", Build.VERSION.SDK_INT + "");
        headers.put("X-App-DeviceDensity", FeedbackUtils.getDeviceDensity(context) + "");
        headers.put("X-App-DeviceModel", Build.MANUFACTURER + " - " + Build.MODEL);
        headers.put("X-App-DeviceOrientation", FeedbackUtils.getDeviceOrientation(context));
        headers.put("Accept-Language", new Helper_Translation(context).getLanguage());
        return headers;
    }

    /**
     * A redirect URI of "/home?a=1" becomes "/home?a=1&device=app-android&ip_address=" followed by
     * the device IP and "&redirect_uri=/connect". A URI of "/home" gets "?" in place of the first
     * "&". A null person yields just "/connect".
     */
    public static String webView_redirectUrl(Person person) {
        String redirectUrl;
        // Add in the device details
        if (person != null) {
            redirectUrl = person.getRedirectUri();
            String deviceParams = "device=" + Helper_Util.getDeviceName()
                    + "&ip_address=" + Helper_Util.getDeviceIP()
                    + "&redirect_uri=/connect";

            // Add the params to any existing query string parameters or query string.
            try {
                // At least one parsed parameter means a query string already exists, so "&" joins
                // the new ones. If parsing throws, the fallback only looks for a literal "?".
                if (new UrlQuerySanitizer(redirectUrl).getParameterList().size() > 0) {
                    redirectUrl += "&" + deviceParams;
                } else {
                    redirectUrl += "?" + deviceParams;
                }
            } catch (Exception e) {
                // If the URL can't be parsed, fall back to checking for a query string marker
                if (redirectUrl.contains("?")) {
                    redirectUrl += "&" + deviceParams;
                } else {
                    redirectUrl += "?" + deviceParams;
                }
            }
        } else {
            redirectUrl = "/connect";
        }

        return redirectUrl;
    }

}
