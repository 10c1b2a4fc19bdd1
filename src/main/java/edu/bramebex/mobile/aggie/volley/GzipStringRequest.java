/*
 * Inflates a gzip response body and decodes it as UTF-8 text for the string listener. Because
 * decoding happens here instead of in StringRequest, the text charset is fixed to UTF-8 whatever
 * the response headers say; only the cache entry is still taken from the original headers.
 */
package edu.bramebex.mobile.aggie.volley;

import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.zip.GZIPInputStream;

/**
 * A string request whose response body is gzip-compressed.
 */
public class GzipStringRequest extends StringRequest {

    public GzipStringRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {

        char [] buffer;
        InputStream inputStream;
        GZIPInputStream gzipInputStream;
        InputStreamReader inputStreamReader;
        int read;
        StringWriter stringWriter = new StringWriter();

        try {
            inputStream = new ByteArrayInputStream(response.data);
            gzipInputStream = new GZIPInputStream(inputStream);
            inputStreamReader = new InputStreamReader(gzipInputStream, "UTF-8");

            // Reusable read buffer for task.
            buffer = new char[4069];

            // Characters are copied in chunks until the reader returns -1, and the reader handles
            // a multi-byte UTF-8 sequence that is split across reads.
            while ((read = inputStreamReader.read(buffer)) != -1) {
                stringWriter.write(buffer, 0, read);
            }

            // Cleanup
            inputStreamReader.close();
            gzipInputStream.close();
            stringWriter.close();
        } catch (Exception e) {
            Log.e("Aggie Mobile", "ERROR: EXCEPTION : ", e);
            // Corrupt or non-gzip data ends here, and the request reports a VolleyError rather
            // than partial text.
            return Response.error(new VolleyError(e));
        }

        // Cache headers come from the original response, so caching behaves as it would for an
        // uncompressed body.
        return Response.success(stringWriter.toString(), HttpHeaderParser.parseCacheHeaders(response));
    }
}
