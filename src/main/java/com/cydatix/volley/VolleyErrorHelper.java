/*
 * Turns Volley errors into user-facing strings from app resources. getErrorType names the error
 * class, while getMessage groups errors and, for server and auth failures, tries to read a message
 * from the response body through handleServerError. Both accept any Object and fall back to a
 * generic string for null or unknown types.
 */
package com.cydatix.volley;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.cydatix.connect.R;

import org.json.JSONObject;

public class VolleyErrorHelper {
    /**
     * Determines the type of error.
     */
    public static String getErrorType(Object error, Context context) {
        if (error instanceof TimeoutError) {
            return context.getResources().getString(R.string.volley_generic_server_timeout);
        }  else if (error instanceof ServerError) {
            return context.getResources().getString(R.string.volley_generic_server_down);
        } else if (error instanceof AuthFailureError) {
            return context.getResources().getString(R.string.volley_auth_failed);
        } else if (error instanceof NoConnectionError) {
            // In Volley NoConnectionError extends NetworkError, so it must be tested first or it
            // would get the no-internet string.
            return context.getResources().getString(R.string.volley_no_network_connection);
        } else if (error instanceof NetworkError) {
            return context.getResources().getString(R.string.volley_no_internet);
        } else if (error instanceof ParseError) {
            return context.getResources().getString(R.string.volley_parsing_failed);
        }

        return context.getResources().getString(R.string.volley_generic_error);
    }

    /**
     * Determines the message to display dependent of the volley error.
     */
    public static String getMessage(Object error, Context context) {
        // A timeout gets the server-down text here, not the timeout text that getErrorType uses.
        if (error instanceof TimeoutError) {
            return context.getResources().getString(R.string.volley_generic_server_down);
        } else if (isServerProblem(error)) {
            return handleServerError(error, context);
        } else if (isNetworkProblem(error)) {
            return context.getResources().getString(R.string.volley_no_internet);
        }

        // Null, ParseError and other VolleyError types end here.
        return context.getResources().getString(R.string.volley_generic_error);
    }

    /**
     * Determines whether the error is related to network
     * @param error error
     */
    private static boolean isNetworkProblem(Object error) {
        return (error instanceof NetworkError);
    }
    /**
     * Determines whether the error is related to server
     */
    private static boolean isServerProblem(Object error) {
        return (error instanceof ServerError) || (error instanceof AuthFailureError);
    }
    /**
     * Handles the server error, tries to determine whether to show a stock message or to
     * show a message retrieved from the server.
     */
    private static String handleServerError(Object err, Context context) {
        // The cast holds because getMessage only calls this for ServerError or AuthFailureError.
        VolleyError error = (VolleyError) err;

        NetworkResponse response = error.networkResponse;
        // Without a response there is no status or body to read.
        if (response != null) {
            switch (response.statusCode) {
                // Only these statuses read the body; any other code, such as 503, gets the
                // server-down text.
                case 400:
                case 422:
                case 401:
                case 500:
                case 404:
                    {
                        String responseMsg;
                        // server might return error like this { "error": "Some error occured" }
                        try {
                            // The body is decoded with the platform default charset; empty or
                            // non-JSON bodies, such as an HTML page, throw and are caught below.
                            JSONObject responseObject = new JSONObject(new String(response.data));
                            if (responseObject.has("error")) {
                                JSONObject errorObject = responseObject.optJSONObject("error");
                                // {"error":{"message":"Bad token"}} yields Bad token, while
                                // {"error":"Expired"} yields Expired through the branch below.
                                if (errorObject != null && errorObject.has("message")) {
                                    responseMsg = errorObject.optString("message", context.getResources().getString(R.string.volley_unknown_error));
                                } else {
                                    responseMsg = responseObject.optString("error", context.getResources().getString(R.string.volley_unknown_error));
                                }
                                // A body whose top level lacks an error key drops to the fallback
                                // after the catch.
                                return responseMsg;
                            }
                        }
                        catch (Exception e) {
                            // Parse failures are only logged, then the fallback applies.
                            e.printStackTrace();
                        }

                        // Fall back to the error's own message, which a response error rarely has
                        return error.getMessage() != null ? error.getMessage() : context.getResources().getString(R.string.volley_unknown_error);
                    }
                default:
                    return context.getResources().getString(R.string.volley_generic_server_down);
            }
        } else {
            return context.getResources().getString(R.string.volley_generic_error);
        }

    }
}
