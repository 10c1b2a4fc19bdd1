package edu.bramebex.mobile.aggie.volley;

import android.util.Log;

import b.a.a.j;
import b.a.a.p;
import b.a.a.u;

import com.android.volley.toolbox.e;
import com.android.volley.toolbox.n;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.zip.GZIPInputStream;

/**
 * A string request whose response body is gzip-compressed.
 */
public class GzipStringRequest extends n {

    public GzipStringRequest(String url, p.b_2<String> listener, p.a_2 errorListener) {
        super(url, listener, errorListener);
    }

    @Override
    protected p<String> O(j response) {

        char [] buffer;
        InputStream inputStream;
        GZIPInputStream gzipInputStream;
        InputStreamReader inputStreamReader;
        int read;
        StringWriter stringWriter = new StringWriter();

        try {
            inputStream = new ByteArrayInputStream(response.c);
            gzipInputStream = new GZIPInputStream(inputStream);
            // The text is always decoded as UTF-8, whatever charset the response headers declare.
            inputStreamReader = new InputStreamReader(gzipInputStream, "UTF-8");

            // Reusable read buffer for task.
            buffer = new char[4069];

            // The whole decompressed string is built in memory before it is returned.
            while ((read = inputStreamReader.read(buffer)) != -1) {
                stringWriter.write(buffer, 0, read);
            }

            // Cleanup
            inputStreamReader.close();
            gzipInputStream.close();
            stringWriter.close();
        } catch (Exception e) {
            Log.e("Aggie Mobile", "ERROR: EXCEPTION : ", e);
            // Any failure in decompressing or decoding is logged and ends parsing here; no partial
            // string is returned.
            return p.a(new u(e));
        }

        return p.c(stringWriter.toString(), e.a(response));
    }
}
