/*
 * Posts and cancels the app's status-bar notifications and schedules the arrived-reminder alarms.
 * Each public show method picks strings and an importance type, then goes through thin wrappers
 * into buildNotification. That method builds with NotificationCompat, applies vibration, priority,
 * flags and defaults for the type, and posts at once. Trip-status notifications share the main id,
 * while intent notifications use the secondary id. Some show methods keep the built object in
 * currentNotification so publishCurrentNotification can re-post it. scheduleArrivedReminders sets
 * alarms that fire CloseTaxiAlarmReceiver, which shows the reminder and starts the home activity.
 */
package com.renmelia.consumer.control;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.R;
import com.renmelia.consumer.activities.HomeActivity;
import com.renmelia.consumer.cities.CityRegistry;

public class HailoNotifications {

    /**
     * Shared by every trip-status notification, so each new one replaces the previous;
     * cancelMainNotification and publishCurrentNotification use the same id.
     */
    private static final int MAIN_NOTIFICATION_ID = 1;
    /**
     * Used only by showIntentNotification and cancelSecondaryNotification, so that notification
     * can sit beside the main one.
     */
    private static final int SECONDARY_NOTIFICATION_ID = 2;

    // Notification types handled by buildNotification
    private static final int TYPE_LOW = 1;
    private static final int TYPE_STANDARD = 2;
    private static final int TYPE_HIGH = 3;
    /**
     * The only type that uses the long vibratePattern and PRIORITY_MAX.
     */
    private static final int TYPE_ALERT = 4;

    /**
     * These keys are written on the alarm broadcast intent and again on the home activity intent
     * built by launchArrivedReminder.
     */
    private static final String EXTRA_TAXI_ARRIVED_REMINDER_DRIVER_NAME = "EXTRA_TAXI_ARRIVED_REMINDER_DRIVER_NAME";
    private static final String EXTRA_TAXI_ARRIVED_REMINDER_MINUTES = "EXTRA_TAXI_ARRIVED_REMINDER_MINUTES";
    private static final String EXTRA_TAXI_ARRIVED_MESSAGE_TYPE = "EXTRA_TAXI_ARRIVED_MESSAGE_TYPE";

    /**
     * Set by showBookingNotification, showOnBoardNotification and showArrivedReminder; stays null
     * until one of them runs.
     */
    private Notification currentNotification = null;

    private final HailoApplication application;
    private final NotificationManager notificationManager;
    private final AlarmManager alarmManager;
    private final long[] vibratePattern;

    public HailoNotifications(HailoApplication application) {
        this.application = application;
        this.notificationManager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        this.alarmManager = (AlarmManager) application.getSystemService(Context.ALARM_SERVICE);
        // Computed once: a 30 s budget split into 3 s buzzes each followed by a 0.5 s pause,
        // giving the 17-entry array traced in buildVibratePattern.
        this.vibratePattern = buildVibratePattern(30000, 3000, 500);
    }

    public void showMessageNotification(int messageResourceId, boolean launch) {
        String message = application.getString(messageResourceId);

        // The one message serves as both ticker and title, and the body text is empty.
        buildStandardNotification(MAIN_NOTIFICATION_ID, message, message, "",
                new Intent(application, HomeActivity.class));

        // If requested, launch the home activity
        if (launch) {
            // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
            // application context rather than from an Activity.
            application.startActivity(new Intent(application, HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    public void cancelMainNotification () {
        notificationManager.cancel(MAIN_NOTIFICATION_ID);
    }

    /**
     * An Intent Notification allows to define a target Intent to be launched once the user selects it
     */
    public void showIntentNotification(Intent targetIntent, int tickerStringId, int titleStringId, int contentStringId) {
        // FLAG_AUTO_CANCEL reaches the notification only because this is the standard type; it
        // ends up OR'd with NO_CLEAR, ONGOING_EVENT and SHOW_LIGHTS.
        buildFlaggedNotification(SECONDARY_NOTIFICATION_ID, application.getString(tickerStringId),
                application.getString(titleStringId), application.getString(contentStringId),
                targetIntent, Notification.FLAG_AUTO_CANCEL);
    }

    /**
     * Cancels the secondary notification if there is one
     */
    public void cancelSecondaryNotification() {
        notificationManager.cancel(SECONDARY_NOTIFICATION_ID);
    }

    public void showBookingNotification(String taxiRegistration, boolean isCar) {
        NotificationContent content = CityRegistry.getInstance(application)
                .getArrivedNotificationContent(application, taxiRegistration, isCar);

        // The alert is posted inside buildNotification with the long vibration pattern before this
        // assignment returns.
        currentNotification = buildAlertNotification(MAIN_NOTIFICATION_ID, content.ticker, content.title,
                content.text, new Intent(application, HomeActivity.class));
        // Changing the already-posted object only matters if it is posted again: a later
        // publishCurrentNotification re-posts it with a single 1 ms buzz instead of the long
        // pattern.
        currentNotification.vibrate = new long[] {0, 1};

        // The home activity is brought forward right after the alert, whatever its current state.
        application.startActivity(new Intent(application, HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public void showNearbyNotification(boolean isCar) {
        buildStandardNotification(MAIN_NOTIFICATION_ID,
                application.getString(isCar ? R.string.car_near_notif_ticker : R.string.taxi_near_notif_ticker),
                application.getString(isCar ? R.string.car_near_notif_title : R.string.taxi_near_notif_title),
                application.getString(isCar ? R.string.car_near_notif_content : R.string.taxi_near_notif_content),
                new Intent(application, HomeActivity.class));
    }

    public void showOnItsWayNotification(String driverName, String taxiRegistration, boolean isCar) {

        // The header string is chosen by isCar and formatted with driverName; the body below is
        // formatted with the registration.
        String title = application.getString(isCar ? R.string.android_car_is_on_its_way_header
                : R.string.android_cab_is_on_its_way_header, driverName);

        buildStandardNotification(MAIN_NOTIFICATION_ID, title, title, application.getString(R.string.android_cab_is_on_its_way_body, taxiRegistration),
                new Intent(application, HomeActivity.class));
    }

    public void showAutoRehailConfirmedNotification(String driverName, String taxiReg, boolean car) {
        String title = application.getString(R.string.notification_title_auto_rehail_driver_confirmed);
        // The high type sets no custom vibration; DEFAULT_ALL later gives the system's sound,
        // vibration and lights.
        buildPriorityNotification(MAIN_NOTIFICATION_ID, title, title,
                application.getString(R.string.notification_body_auto_rehail_driver_confirmed, taxiReg, driverName),
                new Intent(application, HomeActivity.class));
    }

    public void showOnBoardNotification(String driverName, boolean isCar) {
        String title = application.getString(R.string.android_you_are_on_board_header);
        // The low type gives a 1 ms buzz and adds no default sound; the object is stored so it can
        // be re-posted later.
        currentNotification = buildLowPriorityNotification(MAIN_NOTIFICATION_ID, title, title,
                application.getString(isCar ? R.string.android_you_are_on_car_board_body
                        : R.string.android_you_are_on_board_body, driverName),
                new Intent(application, HomeActivity.class));
    }

    public void showUpdatingDriverNotification() {
        String title = application.getString(R.string.updating_driver_details);
        // Text is null; showProgress turns on the chronometer and the last flag adds an
        // indeterminate progress bar. No extra flags are passed.
        buildNotification(MAIN_NOTIFICATION_ID, TYPE_STANDARD, title, title, null,
                new Intent(application, HomeActivity.class),
                0,
                true, true);
    }


    /**
     * Re-posts the stored object under the main id, replacing whatever main notification is
     * showing; does nothing while none has been stored.
     */
    public void publishCurrentNotification() {
        if (currentNotification != null) {
            notificationManager.notify(MAIN_NOTIFICATION_ID, currentNotification);
        }
    }

    private Notification buildAlertNotification(int id, String ticker, String title, String text, Intent targetIntent) {
        return buildNotification(id, TYPE_ALERT, ticker, title, text, targetIntent,
                0, false, false);
    }

    private Notification buildPriorityNotification(int id, String ticker, String title, String text, Intent targetIntent) {
        return buildNotification(id, TYPE_HIGH, ticker, title, text, targetIntent,
                0, false, false);
    }

    private Notification buildStandardNotification(int id, String ticker, String title, String text, Intent targetIntent) {
        return buildFlaggedNotification(id, ticker, title, text, targetIntent, 0);
    }

    private Notification buildFlaggedNotification(
            int id, String ticker, String title, String text, Intent targetIntent, int flags) {
        return buildNotification(id, TYPE_STANDARD, ticker, title, text, targetIntent,
                flags, false, false);
    }

    private Notification buildLowPriorityNotification(int id, String ticker, String title, String text, Intent targetIntent) {
        return buildNotification(id, TYPE_LOW, ticker, title, text, targetIntent,
                0, false, false);
    }

    /**
     * This method creates a notification using {@link android.support.v4.app.NotificationCompat.Builder.build}
     *
     * @param id the notification id
     * @param priority the notification type, one of the TYPE_ constants
     * @param ticker the notification ticker
     * @param title the notification title
     * @param text the notification text
     * @param targetIntent the intent that will be launched
     * @param flags extra android notification flags, only applied to the standard type, for example
     *              {@link android.app.Notification.FLAG_AUTO_CANCEL} which will cause the
     *              notification to be cleared up when it's tapped. Flags are set by performing
     *              the bitwise OR, e.g. flags = FLAG_AUTO_CANCEL | FLAG_NO_CLEAR;
     * @return the notification that was posted
     */
    private Notification buildNotification(
            int id, int priority, String ticker, String title, String text, Intent targetIntent,
            int flags, boolean showProgress, boolean useIndeterminateProgress) {

        // The application context is used because this object is not tied to any Activity.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(application);

        // Visual content
        notificationBuilder.setSmallIcon(R.drawable.icon_notification);
        notificationBuilder.setTicker(ticker);
        // The timestamp is the build time, so re-posting a stored notification keeps its original
        // time.
        notificationBuilder.setWhen(System.currentTimeMillis());
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(text);

        // Even if the text doesn't fit it will show as much as possible
        notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));

        // Click action
        notificationBuilder.setContentIntent(PendingIntent.getActivity(application, 0, targetIntent, 0));

        // Color
        notificationBuilder.setColor(application.getResources().getColor(R.color.notification_accent));

        // Chronometer
        notificationBuilder.setUsesChronometer(showProgress);

        // Max 0 and progress 0 with indeterminate true give a spinning bar that has no value.
        if (useIndeterminateProgress) {
            notificationBuilder.setProgress(0,0, true);
        }

        // Now advanced settings according to type
        switch(priority) {
            // Low and standard vibrate the same way; they differ only in the flags and defaults
            // set after build.
            case TYPE_LOW:
                // No delay, then a 1 ms buzz
                notificationBuilder.setVibrate(new long[] { 0, 1 });

                break;
            case TYPE_STANDARD:
                // No delay, then a 1 ms buzz
                notificationBuilder.setVibrate(new long[] { 0, 1 });

                break;
            // No vibrate call here; the DEFAULT_ALL set later supplies the system vibration.
            case TYPE_HIGH:
                notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
                break;
            case TYPE_ALERT:
                // The precomputed pattern: an immediate start, then eight 3000 ms buzzes, each
                // followed by a 500 ms pause.
                notificationBuilder.setVibrate(vibratePattern);
                notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
                break;
            default:
                break;
        }

        // Flags and defaults are set on the built object, so they override whatever the builder
        // stored in those fields.
        Notification notification = notificationBuilder.build();

        switch (priority) {
            case TYPE_LOW:
                // Plain assignment drops any flags the builder set, and the caller's flags are
                // ignored; ongoing plus no-clear keeps the user from swiping it away.
                notification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;

                break;
            case TYPE_STANDARD:
                // This is the only branch that merges the caller's flags, e.g. FLAG_AUTO_CANCEL
                // from showIntentNotification.
                notification.flags = flags | Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT
                        | Notification.FLAG_SHOW_LIGHTS;
                // The |= keeps the defaults the builder produced and adds sound.
                notification.defaults |= Notification.DEFAULT_SOUND;

                break;
            case TYPE_HIGH:
                notification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT
                        | Notification.FLAG_SHOW_LIGHTS;
                // Assignment replaces all defaults with DEFAULT_ALL: sound, vibration and lights.
                notification.defaults = Notification.DEFAULT_ALL;
                break;
            case TYPE_ALERT:
                notification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT
                        | Notification.FLAG_SHOW_LIGHTS;
                // DEFAULT_VIBRATE is left out, so the custom vibratePattern set on the builder
                // stays in effect alongside the default lights and sound.
                notification.defaults |= Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND;
                break;
            // An unknown type keeps the builder's flags and defaults unchanged.
            default:
                break;
        }

        // Posting happens here, so every build wrapper also publishes; callers that store the
        // result hold the very object now showing.
        notificationManager.notify(id, notification);

        return notification;
    }


    /**
     * This class is used to deliver a notification to the user that the taxi is close to
     * picking them up.
     *
     */
    public static class CloseTaxiAlarmReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver is static and has no outer instance, so it reaches the notifications
            // object through the application.
            HailoApplication app = (HailoApplication) context.getApplicationContext();

            // Acts only when the state manager reports state 512; otherwise the alarm is dropped
            // silently.
            if (app.getStateManager().isInState(new int[] { 512 })) {
                HailoNotifications notifications = app.getNotifications();

                // Missing extras fall back to 0 minutes and message type 1.
                int minutesAway = intent.getIntExtra(EXTRA_TAXI_ARRIVED_REMINDER_MINUTES, 0);
                String driverName = intent.getStringExtra(EXTRA_TAXI_ARRIVED_REMINDER_DRIVER_NAME);
                int messageType = intent.getIntExtra(EXTRA_TAXI_ARRIVED_MESSAGE_TYPE, 1);

                // A null driver name becomes "" for the notification only; launchArrivedReminder
                // below receives the raw value.
                notifications.showArrivedReminder(minutesAway, driverName != null ? driverName : "",
                        app.getFeatureFlags().isEnabled(FeaturesFlagsManager.FlagId.USE_CAR_STRINGS));

                // Forwards minutes, driver name and type to the home activity under the same extra
                // keys.
                notifications.launchArrivedReminder(minutesAway, driverName, messageType);
            }
        }

    }

    private void showArrivedReminder(int minutesAway, String driverName, boolean isCar) {

        // Ticker and title are formatted with minutesAway, the content string is not, and the
        // result is stored for later re-posting.
        currentNotification = buildStandardNotification(MAIN_NOTIFICATION_ID,
                application.getString(isCar ? R.string.android_car_arrived_reminder_notif_ticker
                        : R.string.android_taxi_arrived_reminder_notif_ticker, minutesAway),
                application.getString(isCar ? R.string.android_car_arrived_reminder_notif_title
                        : R.string.android_taxi_arrived_reminder_notif_title, minutesAway),
                application.getString(isCar ? R.string.android_car_arrived_reminder_notif_content
                        : R.string.android_taxi_arrived_reminder_notif_content),
                new Intent(application, HomeActivity.class));

    }

    /**
     * messageOrigin carries the minutes value from the receiver and is stored under the minutes
     * key.
     */
    private void launchArrivedReminder(int messageOrigin, String driverName, int messageType) {
        Intent taxiArrivingIntent = new Intent(application, HomeActivity.class);
        taxiArrivingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        taxiArrivingIntent.putExtra(EXTRA_TAXI_ARRIVED_REMINDER_DRIVER_NAME, driverName);
        taxiArrivingIntent.putExtra(EXTRA_TAXI_ARRIVED_REMINDER_MINUTES, messageOrigin);
        taxiArrivingIntent.putExtra(EXTRA_TAXI_ARRIVED_MESSAGE_TYPE, messageType);
        application.startActivity(taxiArrivingIntent);
    }

    /**
     * Schedules the two arriving notifications
     * @param driverName
     */
    public void scheduleArrivedReminders(String driverName) {
        // One Intent object serves both alarms; each block overwrites its extras and action before
        // building its PendingIntent.
        Intent intent = new Intent(application, CloseTaxiAlarmReceiver.class);

        // Schedule the first message
        int firstMessageListed = CityRegistry.getInstance(application).getFirstReminderMinutes();
        // Zero or a negative value from the city registry skips this reminder entirely.
        if (firstMessageListed > 0) {
            intent.putExtra(EXTRA_TAXI_ARRIVED_REMINDER_DRIVER_NAME, driverName);
            intent.putExtra(EXTRA_TAXI_ARRIVED_REMINDER_MINUTES, firstMessageListed);

            // The type is used to highlight the associated option
            intent.putExtra(EXTRA_TAXI_ARRIVED_MESSAGE_TYPE, 1);

            // When a PendingIntent is built it will not differentiate between intents that differ in a single extra, the easiest way to add
            // uniqueness is adding a different actions
            intent.setAction("action_first_notification");

            // Request code 0 with FLAG_ONE_SHOT: the PendingIntent can be sent once. The distinct
            // action keeps it separate from the second one.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(application, 0, intent, PendingIntent.FLAG_ONE_SHOT);

            // Minutes become milliseconds from now, e.g. 3 → 3 * 60 * 1000 = 180000 ms; RTC_WAKEUP
            // wakes the device when the alarm fires.
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + firstMessageListed * 60 * 1000, pendingIntent);
        }

        // Checked independently of the first, so either reminder, both or neither may be
        // scheduled.
        int secondMessageListed = CityRegistry.getInstance(application).getSecondReminderMinutes();
        if (secondMessageListed > 0) {
            intent.putExtra(EXTRA_TAXI_ARRIVED_REMINDER_DRIVER_NAME, driverName);
            intent.putExtra(EXTRA_TAXI_ARRIVED_REMINDER_MINUTES, secondMessageListed);
            // Type 2 marks the second reminder so the home activity can highlight the matching
            // option.
            intent.putExtra(EXTRA_TAXI_ARRIVED_MESSAGE_TYPE, 2);
            intent.setAction("action_second_notification");
            PendingIntent pendingIntent = PendingIntent.getBroadcast(application, 0, intent, PendingIntent.FLAG_ONE_SHOT);
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + secondMessageListed * 60 * 1000, pendingIntent);
        }
    }

    /**
     * vibTime + pauseTime must be non-zero, or the division below throws ArithmeticException.
     */
    private long[] buildVibratePattern(int duration, int vibTime, int pauseTime) {
        // Integer division truncates: 30000 / 3500 = 8, and the remaining 2000 ms are left out of
        // the pattern.
        int iterations = duration / (vibTime + pauseTime);
        // One leading delay plus a buzz/pause pair per iteration: 8 * 2 + 1 = 17 entries.
        long[] vibratePattern = new long[(iterations * 2) + 1];

        // No delay
        vibratePattern[0] = 0l;

        // Odd indexes hold buzzes and even ones pauses; the last i is length - 2, so i + 1 stays
        // in bounds.
        for (int i = 1; i < vibratePattern.length; i += 2) {
            vibratePattern[i] = vibTime;
            vibratePattern[i + 1] = pauseTime;
        }

        return vibratePattern;
    }

    /**
     * Holder filled by CityRegistry for showBookingNotification; the fields are public and
     * mutable.
     */
    public static class NotificationContent {
        public String ticker;
        public String title;
        public String text;

        public NotificationContent(String ticker, String title, String text) {
            this.ticker = ticker;
            this.title = title;
            this.text = text;
        }
    }
}
