package com.a;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;

import com.a.b.b_2;
import com.a.b.c;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stands in for the view-query library's query object (obfuscated as com.a.a): picks a view
 * under a root view by id and loads an image from a URL for it, handing the result to a
 * callback on the main thread.
 */
public class a_2 {

    private final Activity activity;
    private final View root;
    private View view;

    public a_2(Activity activity, View root) {
        this.activity = activity;
        this.root = root;
        this.view = root;
    }

    /** Selects the view with the given id under the root. */
    public a_2 a(int id) {
        view = root != null ? root.findViewById(id) : null;
        return this;
    }

    /**
     * Downloads the image at url on a worker thread and gives it (null on failure) to the
     * callback. This stand-in keeps no memory or file cache, loads at full size and sets no
     * fallback image, which is what the app asks for (false, false, 0, 0).
     */
    public a_2 a(final String url, boolean memCache, boolean fileCache, int targetWidth, int fallbackId,
                 final c callback) {
        final ImageView imageView = view instanceof ImageView ? (ImageView) view : null;
        final Handler mainThread = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                long start = SystemClock.uptimeMillis();
                Bitmap bitmap = null;
                int code;
                String message;
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    code = connection.getResponseCode();
                    message = connection.getResponseMessage();
                    if (code == HttpURLConnection.HTTP_OK) {
                        InputStream in = connection.getInputStream();
                        bitmap = BitmapFactory.decodeStream(in);
                        in.close();
                    }
                } catch (IOException | RuntimeException e) {
                    code = b_2.NETWORK_ERROR;
                    message = e.toString();
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                final Bitmap result = bitmap;
                final b_2 status = new b_2(code, message, SystemClock.uptimeMillis() - start);
                mainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!activity.isFinishing()) {
                            callback.a(url, imageView, result, status);
                        }
                    }
                });
            }
        }).start();
        return this;
    }
}
