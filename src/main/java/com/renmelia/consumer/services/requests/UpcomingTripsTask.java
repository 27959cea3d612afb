package com.renmelia.consumer.services.requests;

import com.renmelia.consumer.HailoApplication;

/**
 * Reloads the upcoming (prebooked) trips when the server names one the local store lacks. Same
 * call as PrebookingsTask.
 */
public class UpcomingTripsTask extends PrebookingsTask {

    public UpcomingTripsTask(HailoApplication application, String action) {
        super(application, action);
    }
}
