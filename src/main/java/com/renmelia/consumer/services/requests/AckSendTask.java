/*
 * Sends one acknowledgement message over a bridge-token connection on a background thread and only
 * logs the outcome. The message is written as UTF-8 in the request body, and the response body is
 * read back just for the log. The connection is disconnected in the finally block, and the task
 * returns null whether the send succeeds or fails.
 */
package com.renmelia.consumer.services.requests;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.messaging.BridgeTokenRequest;
import com.renmelia.consumer.utils.StringUtils;
import com.renmelia.async.task.BackgroundTask;
import com.renmelia.utils.FileLogger;

import java.io.BufferedOutputStream;
import java.net.HttpURLConnection;

public class AckSendTask extends BackgroundTask<Void, Void, Void> {

    private final String logTag = getClass().getSimpleName();

    private final String ackMessage;
    private final HailoApplication application;

    public AckSendTask(String ackMessage, HailoApplication application) {
        this.ackMessage = ackMessage;
        this.application = application;
    }

    @Override
    protected Void doInBackground(Void... asyncProcParams) {

        HttpURLConnection connection = null;
        try {
            connection = BridgeTokenRequest.createBridgeTokenConnection(application, false);

            // Getting the output stream opens the connection implicitly, so the later connect()
            // call has nothing left to do. The body must be written and flushed before the
            // response is read.
            BufferedOutputStream outputStream = new BufferedOutputStream(connection.getOutputStream(), 8192);
            outputStream.write(ackMessage.getBytes("UTF-8"));
            outputStream.flush();
            outputStream.close();

            connection.connect();

            final String response = BridgeTokenRequest.readResponseBody(connection);

            // Mask the api token before the URL goes into the log
            String urlWithoutToken = StringUtils.replaceBetween(connection.getURL().toString(), "apiToken=", "&", "xxxxx");

            FileLogger.logInfo(logTag, "Successfully sent ack: " + "[" + ackMessage + "] "+ "to: " + urlWithoutToken
                    + " response: " + response);

        } catch (Exception e) {
            // Any failure, including an encoding or I/O error, ends here: the ack is not retried
            // and the task still returns null.
            e.printStackTrace();
            FileLogger.logInfo(logTag, "Failed to send ack: " + "[" + ackMessage + "] " + e);

        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return null;
    }
}
