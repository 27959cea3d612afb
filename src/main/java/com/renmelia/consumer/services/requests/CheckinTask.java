/*
 * Checks in with a merchant to start a card-paid order, then builds the local order from the
 * check-in reply. The request combines the constructor's card, merchant, user and payment-policy
 * data with the cost centre and reference from the current state. On a successful reply onResult
 * creates OrderDetails from the check-in and completes it with city, currency, tip, pickup
 * address, reference and cost centre. It then sets the payment type to card, stores the order, and
 * starts a FetchAccountTask.
 */
package com.renmelia.consumer.services.requests;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.cities.CityRegistry;
import com.renmelia.consumer.control.StateData;
import com.renmelia.consumer.entities.AccountDetails;
import com.renmelia.consumer.entities.Checkin;
import com.renmelia.consumer.entities.OrderDetails;
import com.renmelia.consumer.entities.responses.CheckinResponse;
import com.renmelia.consumer.services.ApiRequest;

import org.json.JSONObject;

public class CheckinTask extends BaseApiTask {

    /**
     * The card value is both sent in the request and passed to OrderDetails.fromCheckin when the
     * reply arrives.
     */
    private final String card, merchantId, userId, name, phone, paymentPolicyHash;
    private final int type;

    public CheckinTask(HailoApplication application, String tag, String card, String merchantId, String userId,
                       String name, String phone, String paymentPolicyHash, int type) {
        super(application, tag);

        this.card = card;
        this.merchantId = merchantId;
        this.userId = userId;
        this.name = name;
        this.phone = phone;
        this.paymentPolicyHash =paymentPolicyHash;
        this.type = type;
    }

    @Override
    protected ApiRequest buildRequest() {
        ApiRequest request = new ApiRequest();
        request.addParam("card", card);
        request.addParam("merchant_id", merchantId);
        request.addParam("user_id", userId);
        request.addParam("type", type);
        request.addParam("name", name);
        request.addParam("phone", phone);
        request.addParam("payment_policy_hash", paymentPolicyHash);
        // The cost centre and reference are read from stateData when the request is built, not
        // when the task is created.
        request.addParam("costcentre", stateData.getCostCentreId());
        request.addParam("reference", stateData.getReference());

        // A null task name is passed to post, where other tasks pass taskName.
        return request.post(application, "/pwh/checkin", timeout, null);
    }

    @Override
    protected Object parseResponse(String jsonString) {
        try {
            return CheckinResponse.fromJson(new JSONObject(jsonString));
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    protected void onResult(TaskResult taskResult) {
        CheckinResponse response = (CheckinResponse) taskResult.getPayload();
        int responseCode = taskResult.getCode();
        // Both a zero code and a non-null parsed response are needed before any state changes.
        if (responseCode == 0 && response != null) {
            AccountDetails details = store.getAccountDetails();
            Checkin checkin = response.getCheckin();
            OrderDetails orderDetails = OrderDetails.fromCheckin(application, checkin, card);
            // The city config is looked up twice, once for the city code and once for the currency
            // code.
            orderDetails.setCityCode(CityRegistry.getCityConfig(application).getCityCode());
            orderDetails.setCurrencyCode(CityRegistry.getCityConfig(application).getCurrencyCode());
            // The tip percentage comes from the stored account details, so those details must be
            // present here.
            orderDetails.setCardTipPercentage(details.getTipAmount());
            orderDetails.setPickupAddress(stateData.getPickupAddress());
            orderDetails.setReference(stateData.getReference());
            orderDetails.setCostCentreId(stateData.getCostCentreId());
            // The order is set up as a card payment before it is stored in stateData.
            stateData.setPaymentType(StateData.PaymentType.CARD);
            stateData.setOrderDetails(orderDetails);
            // A fresh account fetch is started with a null tag after the order is stored.
            new FetchAccountTask(application, null).execute();
        }
    }

    // Rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
