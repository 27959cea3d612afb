/*
 * Tells the server that the quote for an order timed out and acts on its reply. onResult maps the
 * outcome onto the state machine. A cancelled order, or any failure, moves it to state 4 and
 * publishes a snapshot; an order that is still live has its quote info applied instead.
 */
package com.renmelia.consumer.services.requests;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.entities.OrderDetails;
import com.renmelia.consumer.entities.responses.QuoteTimeoutResponse;
import com.renmelia.consumer.services.ApiRequest;

import org.json.JSONObject;

public class QuoteTimeoutTask extends BaseApiTask {

    private final String orderId;

    public QuoteTimeoutTask(HailoApplication application, String action, String orderId) {
        super(application, action);
        this.orderId = orderId;
    }

    @Override
    protected ApiRequest buildRequest() {
        ApiRequest apiRequest = new ApiRequest();
        apiRequest.addParam("orderid", orderId);

        return apiRequest.post(application, "/quote/timeout", timeout, taskName);
    }

    @Override
    protected Object parseResponse(String response) {
        try {
            // JSON errors are rethrown unchecked through sneakyThrow rather than wrapped.
            return QuoteTimeoutResponse.fromJson(application, new JSONObject(response));
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    protected void onResult(TaskResult result) {
        if (result.getCode() == 0) {
            QuoteTimeoutResponse response = (QuoteTimeoutResponse) result.getPayload();
            if (response.isCancelled()) {
                stateMachine.transitionTo(4, null);
                stateMachine.publishStateSnapshot();
            } else {
                OrderDetails orderDetails = response.getOrderDetails();
                // Unlike the two other paths, this one applies the order details without calling
                // publishStateSnapshot.
                stateMachine.applyQuoteInfo(orderDetails);
            }
        } else {
            stateMachine.transitionTo(4, null);
            stateMachine.publishStateSnapshot();
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
