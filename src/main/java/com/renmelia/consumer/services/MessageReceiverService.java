/*
 * Keeps a long-lived HTTP connection open to receive pushed messages while the home screen is
 * backgrounded. onStartCommand starts a single MessageReaderTask, which reconnects in a loop and
 * reads each response line by line. It acks every JSON line through AckSendTask and passes it via
 * publishProgress to handleMessages, where the OrderStateMachine is updated. The task ends when
 * the state reaches one of two values, when the service is destroyed or when the home screen is no
 * longer backgrounded, and then the service stops itself.
 */
package com.renmelia.consumer.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.control.OrderStateMachine;
import com.renmelia.consumer.control.StateData;
import com.renmelia.consumer.entities.PushMessage;
import com.renmelia.consumer.messaging.BridgeTokenRequest;
import com.renmelia.consumer.services.requests.AckSendTask;
import com.renmelia.consumer.utils.LogStub;
import com.renmelia.async.task.BackgroundTask;
import com.renmelia.utils.FileLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;

public class MessageReceiverService extends Service {

    private HailoApplication application;
    private StateData state;
    private OrderStateMachine controller;
    /**
     * Non-null while a reader task exists. It prevents a second task from starting and is cleared
     * in onPostExecute.
     */
    private MessageReaderTask readerTask = null;

    @Override
    public void onCreate() {
        super.onCreate();
        application = (HailoApplication) getApplication();
        controller = application.getStateManager();
        state = controller.getStateData();
    }

    @Override
    public void onDestroy() {
        if (readerTask != null) {
            readerTask.stop();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (readerTask == null) {
            readerTask = new MessageReaderTask();
            readerTask.execute(new Void[0]);
            FileLogger.logDebug("MessageReceiverService", "starting the reader task");
        }

        // START_STICKY asks the system to recreate the service after killing it; the null check
        // above keeps repeated start commands from spawning extra readers.
        return START_STICKY;
    }

    private HttpURLConnection openConnection() throws IOException {
        final HttpURLConnection connection = BridgeTokenRequest.createBridgeTokenConnection(application, true);
        FileLogger.logDebug("MessageReceiverService", "using URL:[" + connection.getURL().toString() + "]");
        return connection;
    }

    private void dispatchMessage(PushMessage message) {
        // Each message is acked in its own AckSendTask before the state machine sees it.
        final AckSendTask ackTask = new AckSendTask(message.toJson(), application);
        ackTask.execute(new Void[0]);
    }

    private class MessageReaderTask extends BackgroundTask<Void, PushMessage, Void> {
        /**
         * Volatile because stop is called from handleMessages or onDestroy while doInBackground
         * reads the flag in its loop.
         */
        private volatile boolean stopRequested = false;

        @Override
        protected void onProgressUpdate(final PushMessage... messages) {
            handleMessages(messages);
        }

        @Override
        protected Void doInBackground(final Void... params) {
            // Checked only between connections. Each pass ends with a 10 second pause, so a stop
            // request can take that long, plus any blocked read, to take effect.
            while (controller.isHomeBackgrounded() && !stopRequested) {
                HttpURLConnection connection = null;
                try {
                    connection = openConnection();
                    connection.connect();

                    int status = connection.getResponseCode();
                    // On 503 the loop waits 120 seconds and then takes the 10 second pause below,
                    // so the next attempt comes 130 seconds later.
                    if (status == 503) {
                        SystemClock.sleep(120000);
                    } else {
                        InputStream inputStream;
                        // Any non-2xx status other than 503 is still read, from the error stream,
                        // so JSON lines in an error body are handled like messages.
                        if (status / 100 == 2) {
                            inputStream = connection.getInputStream();
                        } else {
                            inputStream = connection.getErrorStream();
                        }

                        final String encoding = connection.getHeaderField("Content-Encoding");
                        if (encoding != null && "gzip".equalsIgnoreCase(encoding)) {
                            inputStream = new GZIPInputStream((inputStream));
                        }

                        BufferedReader reader = new BufferedReader(new InputStreamReader
                                (inputStream), 8192);
                        String nextLine = null;
                        do {
                            nextLine = reader.readLine();
                            FileLogger.logDebug("MessageReceiverService", "read line: [" + nextLine + "]");
                            // Only lines beginning with "{" are treated as messages; other lines
                            // are logged and skipped. readLine waits until the server sends a
                            // line, so the stop flag is only checked between lines.
                            if (nextLine != null && nextLine.startsWith("{")) {
                                LogStub.logWarning(nextLine);
                                final PushMessage message = new PushMessage(nextLine);
                                dispatchMessage(message);
                                publishProgress(new PushMessage[]{message});
                            }

                        } while (nextLine != null && !stopRequested);
                    }
                } catch (final JSONException e) {
                    // A JSON error abandons the current connection: the finally block disconnects
                    // it and the outer loop reconnects after the pause.
                    e.printStackTrace();
                    LogStub.logInfo("Error parsing JSON in MessageReceiverTask.run()");
                } catch (final Exception e) {
                    e.printStackTrace();
                    LogStub.logInfo("Connection error in MessageReceiverTask.run()");
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }

                // check if anything went wrong in the loop, or stopping was requested.
                LogStub.logDebug("Stopping listening for messages ("
                        + (stopRequested ? "" : "Not ") + "Expected)");
                SystemClock.sleep(10000); // wait before trying to reconnect again
            }
            // Reached once the loop exits, so the service ends itself.
            stopSelf();
            return null;
        }

        @Override
        protected void onPostExecute(final Void param) {
            // tidy up
            readerTask = null;
        }

        protected void handleMessages(final PushMessage... message) {
            // Only the first element is used; publishProgress above always passes exactly one
            // message.
            PushMessage pushMessage = message[0];
            controller.onStateUpdate(pushMessage);
            controller.publishStateSnapshot();

            // stop reading once the state reaches one of these values
            if (state.getState() == 4096
                    || state.getState() == 16384) {
                // stop only sets the flag, so reading ends after the current line and the outer
                // loop exits after its pause.
                stop();
            }
        }

        public void stop() {
            stopRequested = true;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service start-only; it cannot be bound.
        return null;
    }
}
