/*
 * Sends a system event through SystemEventTask, with the given event name and the value stored as
 * the customer id.
 */
package com.renmelia.consumer.utils;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.services.requests.SystemEventTask;

public class MigrationEventLogger {

    public static final void logMigrationEvent(final HailoApplication application, final String event, final String value) {
        SystemEventTask.SystemEventTaskBuilder.create(application, "system.event", "mytaxiMigrationPAS")
            .setCustomerId(value)
            .setEvent(event)
            .build()
            .execute(new Void[0]);
    }

}
