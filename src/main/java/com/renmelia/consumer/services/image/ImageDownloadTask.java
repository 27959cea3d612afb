/*
 * Downloads one image URL, decodes it (downsampled when a target size is given) and reports the
 * outcome. doInBackground calls downloadBitmap, which returns null on any failure. onPostExecute
 * passes the result to handleResult. handleResult logs the size, calls the subclass hook
 * onImageLoaded, broadcasts the task's action with an error code, and calls onFinished last.
 * Subclasses supply the URL and broadcast action through the constructor and implement both hooks.
 */
package com.renmelia.consumer.services.image;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.utils.BitmapMemory;
import com.renmelia.async.task.BackgroundTask;
import com.renmelia.utils.FileLogger;
import com.renmelia.utils.HttpRequestHelper;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;

public abstract class ImageDownloadTask extends BackgroundTask {

    private static final String TAG = ImageDownloadTask.class.getSimpleName();

    /**
     * Target size for downsampling. If either value is zero or less, the bounds pass is skipped
     * and the image is decoded at full size.
     */
    private final int requestedWidth;
    private final int requestedHeight;
    
    protected final HailoApplication application;
    protected final String broadcastAction;
    protected final String imageUrl;

    public ImageDownloadTask(HailoApplication application, String broadcastAction, String url, 
            int requestedWdth, int requestedHeight) {
        
        this.application = application;
        this.broadcastAction = broadcastAction;
        this.imageUrl = url;
        this.requestedWidth = requestedWdth;
        this.requestedHeight = requestedHeight;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        
        return downloadBitmap((Void[]) params);
    }

    /**
     * Returns null when the URL is null or empty, or when any exception or OutOfMemoryError is
     * caught. The finally block closes whichever stream and connection are current.
     */
    protected Bitmap downloadBitmap(Void... params) {

        Bitmap bitmap = null;
        HttpURLConnection connection = null;
        InputStream in = null;
        
        try {
            FileLogger.logDebug(TAG, "Image URL = " + this.imageUrl);

            if (!TextUtils.isEmpty(this.imageUrl)) {

                // Ten seconds, passed to HttpRequestHelper for the request.
                int timeoutInMillis = 10 * 1000;
                connection = HttpRequestHelper.get(this.imageUrl, timeoutInMillis, null, null);

                BitmapFactory.Options options = new BitmapFactory.Options();

                options.inInputShareable = true;
                options.inPurgeable = true;
                options.inTempStorage = new byte[16 * 1024];

                in = new BufferedInputStream(connection.getInputStream());
                final int MAX_SIZE = 8192;
                // The mark lets the stream rewind after the bounds-only decode. If that decode
                // reads past 8192 bytes, the mark is lost, reset throws, and the reconnect path
                // below runs.
                in.mark(MAX_SIZE);

                // Decode the image bounds first so a sample size can be chosen for the requested dimensions.
                if (this.requestedWidth > 0 && this.requestedHeight > 0) {
                    
                    // With inJustDecodeBounds set, decodeStream only fills outWidth and outHeight
                    // and allocates no pixels.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeStream(in, null, options);
                    // Downsample when the original image is larger than requested.
                    if (options.outWidth > requestedWidth || options.outHeight > requestedHeight) {
                        // Integer division picks the larger ratio. For example, a 2000 x 1500
                        // image requested at 400 x 400 gives max(5, 3) = 5. Because at least one
                        // side exceeds its target, the result is at least 1.
                        options.inSampleSize = Math.max((options.outWidth / requestedWidth), 
                                (options.outHeight / requestedHeight));
                    }

                    // Cleared so the next decode produces pixels. The computed inSampleSize is
                    // kept.
                    options.inJustDecodeBounds = false;
                    
                    FileLogger.logInfo(TAG, "original image size : " + 
                            options.outWidth + " x " + options.outHeight + ", requested " +
                            requestedWidth + " x " + requestedHeight +
                            ", sample size = " + options.inSampleSize);
                }

                // Rewind to the start; if the mark was invalidated, open a new connection.
                try {
                    in.reset();
                } catch (IOException e) {
                    FileLogger.logInfo(TAG, "Got no picture, IOException. Creating new URL " +
                            "connection to get whole image...");

                    // The first pair is closed before the replacement opens, so the finally block
                    // only has to close the current pair.
                    closeQuietly(in, connection);
                    connection = HttpRequestHelper.get(this.imageUrl, timeoutInMillis, null, null);
                    in = new BufferedInputStream(connection.getInputStream());
                }

                // Can return null for data that doesn't decode. That null is handled downstream
                // the same way as a failed download.
                bitmap = BitmapFactory.decodeStream(in, null, options);
            }
        } catch (MalformedURLException e) {
            FileLogger.logDebugException(TAG, "Got no picture, MalformedURLException.", e);
        } catch (IOException e) {
            FileLogger.logDebugException(TAG, "Got no picture, IOException.", e);
        } catch (OutOfMemoryError e) {
            FileLogger.logDebugException(TAG, "Got no picture, OutOfMemoryError.", e);
        } catch (Exception e) {
            FileLogger.logDebugException(TAG, "Got no picture, unexpected Exception.", e);
        } finally {
            closeQuietly(in, connection);
        }
                
        return bitmap;
    }

    private static void closeQuietly(InputStream in, HttpURLConnection connection) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
        if (connection != null) {
            connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        
        handleResult((Bitmap) result);
    }

    protected void handleResult(Bitmap result) {
        
        int size = BitmapMemory.getBitmapSize(result);
        FileLogger.logInfo(TAG, "downloaded image dimensions : " + 
                (result == null ? "null" : 
                    result.getWidth() + " x " + result.getHeight() + ", size = " + size + " bytes (" + size / 1024 + " KB)"));
        
        // Order matters: the subclass stores the bitmap before broadcast receivers run, and
        // onFinished comes last. In CarImageTask and DriverImageTask, onFinished clears the shared
        // instance.
        onImageLoaded(result);
        sendResultBroadcast(result);
        onFinished();
    }
        
    protected void sendResultBroadcast(Bitmap result) {
        
        Intent intent = new Intent(broadcastAction);
        // The error value is 0 when a bitmap exists and -2 when it is null. The task id is always
        // -1.
        intent.putExtra("com.renmelia.consumer.broadcast.broadcast_error_key", (result != null ? 0 : -2));
        intent.putExtra("com.renmelia.consumer.broadcast.broadcast_task_id_key", -1);

        application.getBroadcastManager().sendBroadcast(intent);
    }
    
    /**
     * Receives the decoded bitmap, or null on failure, before the result broadcast goes out.
     */
    protected abstract void onImageLoaded(Bitmap bitmap);
    
    /**
     * Last step of handleResult, after the broadcast has been sent.
     */
    protected abstract void onFinished();
}
