/*
 * Decompresses a gzip response body in full before handing it to the standard JSON array parsing.
 * The inflated bytes are wrapped in a new NetworkResponse that keeps the original status code,
 * headers and notModified flag, so the superclass decodes and parses them as if they had arrived
 * uncompressed.
 */
package edu.bramebex.mobile.aggie.volley;

import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.JsonArrayRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;

/**
 * A JSON array request whose response body is gzip-compressed.
 */
public class GzipJsonArrayRequest extends JsonArrayRequest {

        public  GzipJsonArrayRequest (String url, Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
            super(url, listener, errorListener);
        }

        @Override
        protected Response<JSONArray> parseNetworkResponse (NetworkResponse response) {

            byte [] buffer;
            InputStream inputStream;
            GZIPInputStream gzipInputStream;

            int read;
            StringWriter stringWriter = new StringWriter();
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

            try {
                inputStream = new ByteArrayInputStream(response.data);
                gzipInputStream = new GZIPInputStream(inputStream);

                // Reusable read buffer for task.
                buffer = new byte[4069];

                // read returns -1 at the end of the stream, and only the count actually read is
                // copied, so a short final read adds no stale bytes.
                while ((read = gzipInputStream.read(buffer)) != -1) {
                    byteArrayOutputStream.write(buffer, 0, read);
                }

                gzipInputStream.close();
                stringWriter.close();
            } catch (Exception e) {
                Log.e("Aggie Mobile", "ERROR: EXCEPTION : ", e);
                // Any failure, such as a body that is not gzip data or is cut short, becomes a
                // Volley error for the error listener instead of being parsed.
                return Response.error(new VolleyError(e));
            }

            // The headers are kept as received, so the superclass still takes its charset and
            // cache data from them.
            response = new NetworkResponse(
                    response.statusCode,
                    byteArrayOutputStream.toByteArray(),
                    response.headers,
                    response.notModified);

            return super.parseNetworkResponse(response);
        }
    }
