/*
 * A Volley JSON object request that sends caller-supplied headers and picks its queue priority. An
 * explicitly set priority wins; otherwise it is derived from the request's tag.
 */
package com.cydatix.volley;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.cydatix.helpers.Helper_API;

import java.util.Map;

import org.json.JSONObject;

public class EnhancedJSONRequest extends JsonObjectRequest {
    private final Map<String, String> headers;
    private Priority priority;

    /** @see JsonObjectRequest#JsonObjectRequest(int, String, JSONObject, Response.Listener, Response.ErrorListener) */
    public EnhancedJSONRequest(int method, String url, JSONObject jsonRequest,
                               Map<String, String> headers,
                               Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
        // The map is kept by reference, not copied.
        this.headers = headers;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Null headers fall back to Volley's own header map.
        if (headers != null) {
            return headers;
        } else {
            return super.getHeaders();
        }
    }

    @Override
    public Priority getPriority() {
        // Image downloads go LOW, login IMMEDIATE and token refresh HIGH; any other or missing
        // tag, such as an untagged request, gets NORMAL.
        return priority != null ?
                priority :
                Helper_API.TAG_DOWNLOAD_IMAGE.equals(getTag()) ?
                        Priority.LOW :
                        Helper_API.TAG_LOGIN.equals(getTag()) ?
                                Priority.IMMEDIATE :
                                Helper_API.TAG_REFRESH_TOKENS.equals(getTag()) ?
                                        Priority.HIGH :
                                        Priority.NORMAL ;
    }

    /**
     * Passing null restores the tag-based priority.
     */
    public void setPriority(Priority priority) {
        this.priority = priority;
    }
}
