/*
 * Cancels an order on the backend and, when the cancellation is accepted, clears the current order
 * from the app's state. The request carries the order id, a cancellation code and the cancellation
 * phase, plus a charge when one was supplied. On acceptance onResult stops the push-message
 * service and, for a phase other than NONE, records the charge and syncs the order as a trip. It
 * then drops the order and forces a state reset.
 */
package com.renmelia.consumer.services.requests;

import android.content.Intent;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.control.CancellationHelper.CancellationState;
import com.renmelia.consumer.entities.OrderDetails;
import com.renmelia.consumer.entities.responses.CancelOrderResponse;
import com.renmelia.consumer.services.ApiRequest;
import com.renmelia.consumer.services.MessageReceiverService;

import org.json.JSONObject;

/**
 * Cancel an existing order.
 */
public class CancelOrderTask extends BaseApiTask {

    private final String orderId, code;
    /**
     * Double.MIN_VALUE is the smallest positive double, not a negative number. It serves as the
     * marker for "no charge given".
     */
    private double charge;
    private final CancellationState phase;

    public CancelOrderTask(HailoApplication application, String tag, String orderId, String code, CancellationState phase) {
        // Without a charge argument the sentinel is stored, so the request will carry no "charge"
        // parameter.
        this(application, tag, orderId, code, phase, Double.MIN_VALUE);
    }

    public CancelOrderTask(HailoApplication application, String tag, String orderId, String code, CancellationState phase, double charge) {
        super(application, tag);

        this.orderId = orderId;
        this.code = code;
        this.phase = phase;
        this.charge = charge;
    }

    @Override
    protected ApiRequest buildRequest() {
        ApiRequest request = new ApiRequest();
        request.addParam("code", code);
        request.addParam("orderid", orderId);
        request.addParam("phase", phase.getValue());


        if (charge != Double.MIN_VALUE) {
            // The charge is cast to int, which truncates it: a charge of 3.75 is sent as 3.
            request.addParam("charge", (int)charge);
        }
        
        return request.post(application, "/order/cancel", timeout, taskName);
    }

    @Override
    protected Object parseResponse(String jsonString) {
        try {
            // The order id is passed to the parser along with the JSON.
            return CancelOrderResponse.fromJson(new JSONObject(jsonString), orderId);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    protected void onResult(TaskResult taskResult) {
        int code = taskResult.getCode();
        // Code 4013 is handled the same way as success, so the local order is cleared for it too.
        if (code == 0 || code == 4013) {
            OrderDetails orderDetails = stateData.getOrderDetails();

            // Make sure push messaging is turned off
            Intent msgServiceIntent = new Intent(application, MessageReceiverService.class);
            application.stopService(msgServiceIntent);

            // The charge is recorded on the order, and the cancelled order stored as a trip, only
            // for a phase other than NONE. Through the short constructor this stores Double.MIN_VALUE.
            if (phase != CancellationState.NONE && orderDetails != null) {
                orderDetails.setCancellationCharge(charge);
                // Store the cancelled order as a trip
                application.getTripStore().syncCurrentOrder();
            }
            // The order is cleared only after the trip sync, so syncCurrentOrder still has the
            // order to work from.
            stateData.setOrderDetails((OrderDetails) null);

            // The reset comes last, after the order has been removed from stateData.
            application.forceStateReset();
        }
    }

    // Rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
