/*
 * Posts a tip for an order. On success it puts the tip into the current order held by the state
 * data and republishes the state.
 */
package com.renmelia.consumer.services.requests;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.entities.OrderDetails;
import com.renmelia.consumer.entities.responses.SetTipInRideResponse;
import com.renmelia.consumer.services.ApiRequest;

public class SetTipTask extends BaseApiTask {
    private final String orderId;
    private final int tip;

    public SetTipTask(HailoApplication application, String taskName, String orderId, int tip) {
        super(application, taskName);
        this.tip = tip;
        this.orderId = orderId;
    }

    @Override
    protected ApiRequest buildRequest() {
        ApiRequest params = new ApiRequest();
        params.addParam("orderid", orderId);
        params.addParam("tip", tip);
        return params.post(application, "/order/tip", timeout, taskName);
    }

    @Override
    protected Object parseResponse(String httpResponse) {
        // The reply body is ignored: the payload is built from the tip this task sent, so onResult
        // always sees the requested value.
        return new SetTipInRideResponse(tip);
    }

    @Override
    protected void onResult(TaskResult result) {
        OrderDetails od = stateData.getOrderDetails();
        // A zero code alone is not enough; if the state data holds no order, the tip is dropped.
        // Publishing afterwards lets snapshot listeners see the new tip.
        if (result.getCode() == 0 && od != null) {
            SetTipInRideResponse response = (SetTipInRideResponse) result.getPayload();
            od.setCardTipPercentage(response.getTipAmount());
            stateMachine.publishStateSnapshot();
        }
    }
}
