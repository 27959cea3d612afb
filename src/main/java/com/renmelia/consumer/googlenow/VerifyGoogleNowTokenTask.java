/*
 * Task that posts the account id and email address to the server's Google Now verify endpoint and
 * parses the JSON reply into a VerifyTokenResponse. GoogleNowService reads that response to decide
 * whether an auth code is still needed.
 */
package com.renmelia.consumer.googlenow;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.entities.AccountDetails;
import com.renmelia.consumer.services.ApiRequest;
import com.renmelia.consumer.services.requests.BaseApiTask;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyGoogleNowTokenTask extends BaseApiTask {

	public VerifyGoogleNowTokenTask(HailoApplication application, String taskName) {
		super(application, taskName);
	}

	@Override
	protected Object parseResponse(String response) {
		try {
			JSONObject jsonResponse = new JSONObject(response);
			return VerifyTokenResponse.fromJson(jsonResponse);
		} catch (JSONException e) {
			// the parse error is passed on unchanged to the caller
			throw sneakyThrow(e);
		}
	}

	@Override
	protected void onResult(TaskResult result) {
		// no op
	}

	@Override
	protected ApiRequest buildRequest() {
		String endpoint = "/googlenow/verify";
		String accountId = store.getAccountIdOrDefault();
		// Account details must be present in the store, since the email is read from them without
		// a check.
		AccountDetails accountDetails = store.getAccountDetails();
		ApiRequest apiRequest = new ApiRequest();
		apiRequest.addParam("id", accountId);
		apiRequest.addParam("email", accountDetails.getEmailAddress());
		return apiRequest.post(application, endpoint, timeout, null);
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
