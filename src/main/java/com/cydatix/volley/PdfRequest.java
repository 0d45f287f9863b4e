package com.cydatix.volley;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.Map;

/**
 * A simple extension of the {@link Request} class that handles byte data in PDF format.
 */
public class PdfRequest extends Request<byte[]> {
    private Priority mPriority;

    /** Callback interface for delivering parsed response objects. */
    private final Response.Listener<byte[]> mListener;

    /**
     * Creates a new request with the given method.
     *
     * @param method the request {@link Method} to use
     * @param url URL to fetch the PDF at
     * @param listener Listener to receive the PDF response
     * @param errorListener Error listener, or null to ignore errors
     */
    public PdfRequest(int method, String url, Map<String, String> headers,
                      Response.Listener<byte[]> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        // PDF responses are never stored in the Volley cache.
        setShouldCache(false);
        mHeaders = headers;
        if (mHeaders != null) {
            // The Accept header is written into the caller's map, so that map must be mutable and
            // will keep the entry afterwards. Without headers the defaults are sent and no Accept
            // header is added.
            mHeaders.put("Accept", "application/pdf");
        }
        mListener = listener;
    }

    /**
     * Assigned in the constructor; null means the default headers are used.
     */
    final private Map<String, String> mHeaders;
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return mHeaders != null ? mHeaders : super.getHeaders();
    }

    @Override
    public Priority getPriority(){
        return mPriority != null ? mPriority : Priority.NORMAL;
    }

    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
        // The raw bytes are passed through unparsed.
        return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(byte[] response) {
        // The listener is called directly, so it must not be null.
        mListener.onResponse(response);
    }

    public void setPriority(Priority priority) {
        mPriority = priority;
    }
}
