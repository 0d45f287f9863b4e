/*
 * Receives JSON commands from a WebView page and applies them to the host MainActivity. The bridge
 * calls setData on a background thread, and setData reposts the string to the main looper. There,
 * handleJsonMessage parses it and dispatches on its "type" field. "app-data" updates the action
 * bar titles and stores a menu tag on the Device record, while "checkin-print" asks the activity
 * to print labels. Malformed JSON is logged and the message is dropped.
 */
package com.cydatix.objects;

import android.os.Handler;
import android.webkit.JavascriptInterface;

import com.cydatix.connect.MainActivity;
import com.cydatix.connect.R;
import com.cydatix.db.Device;
import com.cydatix.db.DeviceManager;
import com.cydatix.helpers.Helper_Firebase;
import com.cydatix.helpers.Helper_Util;

import org.apache.commons.lang3.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class IJavascriptHandler {

    /**
     * Every command is applied to this activity, and its main looper is where setData queues the
     * work.
     */
    private final MainActivity mActivity;

    public IJavascriptHandler(MainActivity activity) {
        mActivity = activity;
    }

    @JavascriptInterface
    public void setData(final String jsonData) {
        // Posting instead of running inline keeps the title, Device and printing calls on the UI
        // thread and in the order the page sent them.
        Handler mainHandler = new Handler(mActivity.getMainLooper());
        Runnable handleJson = () -> handleJsonMessage(jsonData);
        mainHandler.post(handleJson);
    }

    private void handleJsonMessage(String jsonData)
    {
        try {

            JSONObject info = new JSONObject(jsonData);

            // The `type` field determines how the command is handled; without it nothing is done.
            String type = info.has("type") ?
                    info.getString("type") :
                    "";

            // Type matching ignores case, and a missing or unknown type falls through with nothing
            // done.
            if (type.equalsIgnoreCase("app-data")) {
                //
                // Expected data values are:
                // type: "app-data" (always - just determines how to handle the JSON)
                // page_title:
                String mainTitle = info.optString("page_title", mActivity.getString(R.string.app_name));
                // page_subtitle:
                String subTitle = (info.has("page_subtitle") ? info.getString("page_subtitle") : "");
                // Title fallbacks: a blank page_title with a subtitle promotes the subtitle, so
                // title "" with subtitle "Events" shows "Events" and no subtitle. If both are
                // blank the app name is used. A missing page_title already defaults to the app
                // name through optString, so these branches matter when the page sends an empty or
                // whitespace title.
                if (StringUtils.isBlank(mainTitle) && !StringUtils.isBlank(subTitle)) {
                    mainTitle = subTitle;
                    subTitle = "";

                } else if (StringUtils.isBlank(mainTitle) && StringUtils.isBlank(subTitle)) {
                    mainTitle = mActivity.getString(R.string.app_name);

                }
                // Show the titles if we have them
                if (!StringUtils.isBlank(mainTitle)) {
                    mActivity.setAppTitles(mainTitle, subTitle);
                }
                // menu:
                String menuTag = (info.has("menu") ? info.getString("menu") : "");
                // If we have a menu, let's save it against the device.
                if (!StringUtils.isBlank(menuTag)) {
                    // The menu tag is stored on the shared Device record and persisted through the
                    // activity.
                    Device device = DeviceManager.get(mActivity);
                    device.setNavigation(menuTag);
                    device.saveChanges(mActivity);
                }

            } else if (type.equalsIgnoreCase("checkin-print")) {
                // A missing session_id is passed on as an empty string, not null.
                String sessionId = (info.has("session_id") ? info.getString("session_id") : "");

                // attendance_member_id wins when both keys are present, and nothing is printed
                // when neither is. The key name is passed along so printLabels knows which kind of
                // value it receives.
                if (info.has("attendance_member_id")) {
                    mActivity.printLabels(sessionId,
                            "attendance_member_id",
                            info.getString("attendance_member_id"));

                } else if (info.has("uids")) {
                    mActivity.printLabels( sessionId,
                            "uids",
                            info.getString("uids"));

                }
            }

        } catch (JSONException jex) {
            // The failure goes to both Firebase and the local log, and nothing is shown to the
            // user.
            Helper_Firebase.log_e(jex);
            Helper_Util.log_e("Unable to get JSON in IJavascriptHandler.", jex);
        }
    }

}
