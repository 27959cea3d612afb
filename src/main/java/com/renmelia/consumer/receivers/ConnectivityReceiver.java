/*
 * Responds to connectivity broadcasts by refreshing the current order's state. It consults the
 * app-wide order state machine and starts a JobStateCheckTask for the order's job id only when a
 * driver is assigned, order details exist and a network is available. The task is tagged with the
 * order-info broadcast action.
 */
package com.renmelia.consumer.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.control.OrderStateMachine;
import com.renmelia.consumer.control.StateData;
import com.renmelia.consumer.messaging.BridgeTokenRequest;
import com.renmelia.consumer.services.requests.JobStateCheckTask;
import com.renmelia.utils.FileLogger;

public class ConnectivityReceiver extends BroadcastReceiver {
  private static final String TAG = ConnectivityReceiver.class.getSimpleName();

  @Override
  public void onReceive(Context context, Intent intent) {
    FileLogger.logInfo(TAG, "onReceive(), intent = " + intent);
    HailoApplication application = HailoApplication.from(context);
    OrderStateMachine stateMachine = application.getStateManager();
    StateData stateData = stateMachine.getStateData();
    // The order-details null check runs before getJobId is called on those details below, and
    // short-circuit evaluation keeps that order.
    if (stateMachine.isDriverAssigned() && stateData.getOrderDetails() != null
        && BridgeTokenRequest.isNetworkAvailable(context)) {
      // Re-request the order info now that connectivity has changed.
      new JobStateCheckTask(application, "com.renmelia.consumer.broadcast.order_info",
          stateData.getOrderDetails().getJobId()).execute();
    }
  }
}
