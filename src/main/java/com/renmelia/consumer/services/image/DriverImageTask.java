/*
 * Downloads the assigned driver's photo through a single shared task and stores the decoded bitmap
 * on the current order's driver details. getInstance reads the photo URL from the order in state
 * only when it creates the task. onImageLoaded writes the result back only if an order still
 * exists. onFinished clears the static instance, so the next getInstance starts over and reads the
 * URL again.
 */
package com.renmelia.consumer.services.image;

import android.graphics.Bitmap;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.control.StateData;

public class DriverImageTask extends ImageDownloadTask {

    private static final String TAG = DriverImageTask.class.getSimpleName();

    /**
     * Stays null until getInstance first runs, and becomes null again after onFinished or
     * clearInstance.
     */
    private static DriverImageTask INSTANCE = null;
    
    /**
     * Width and height matter only when the instance is created. A second call before the task
     * finishes returns the same object and ignores them.
     */
    public static DriverImageTask getInstance(HailoApplication application, int width, int height) {
        
        if (INSTANCE == null) {
            INSTANCE = new DriverImageTask(application, width, height);
        }
        return INSTANCE;
    }
    
    public static boolean isInstantiated() {
        
        return (INSTANCE != null);
    }
    
    public static void clearInstance() {
        
        INSTANCE = null;
    }

    private DriverImageTask(HailoApplication application, int width, int height) {
        
        // A null URL, when no order exists, makes the base class skip the download and report a
        // null bitmap.
        super(application, 
                "com.renmelia.consumer.broadcast.get_driver_image", 
                application.getStateManager().getStateData().getOrderDetails() == null ? null : 
                        application.getStateManager().getStateData().getOrderDetails().getDriverDetails().getDriverPhotoUrl(), 
                width, 
                height);
    }
    
    @Override
    protected void onImageLoaded(Bitmap bitmap) {
                
        StateData data = application.getStateManager().getStateData();       
        if (bitmap != null && data.getOrderDetails() != null) {
            data.getOrderDetails().getDriverDetails().setDriverPhoto(bitmap);
        }
    }
    
    @Override
    protected void onFinished() {
        clearInstance();
    }
}
