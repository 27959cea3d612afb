package com.renmelia.consumer.http;

import com.renmelia.utils.IoUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.zip.GZIPInputStream;

/**
 * Reads HTTP response bodies.
 */
public class HttpUtils {

    /**
     * Reads the whole response body as UTF-8 text and closes the stream. The app asks for gzip
     * itself, so a gzip-encoded body is unpacked here. An error status (400 and above) makes
     * getInputStream throw, so the caller sees an IOException.
     */
    public static String readBody(HttpURLConnection connection) throws IOException {
        InputStream in = connection.getInputStream();
        if ("gzip".equalsIgnoreCase(connection.getContentEncoding())) {
            in = new GZIPInputStream(in);
        }
        return IoUtils.readStream(in);
    }
}
