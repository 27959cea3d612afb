/*
 * Task that posts the stored account id and a Google auth code to the server's Google Now auth
 * endpoint. GoogleNowService runs it once it obtains an auth code, and the response is neither
 * parsed nor acted on.
 */
package com.renmelia.consumer.googlenow;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.services.ApiRequest;
import com.renmelia.consumer.services.requests.BaseApiTask;

public class GoogleNowAuthTask extends BaseApiTask {

	private String accessCode;

	public GoogleNowAuthTask(HailoApplication application, String taskName, String accessCode) {
		super(application, taskName);
		this.accessCode = accessCode;
	}

	@Override
	protected Object parseResponse(String response) {
		// The response body is ignored, so the payload built from it is null.
		return null;
	}

	@Override
	protected void onResult(TaskResult result) {

	}

	@Override
	protected ApiRequest buildRequest() {
		String endpoint = "/googlenow/auth";
		String accountId = store.getAccountIdOrDefault();
		ApiRequest apiRequest = new ApiRequest();
		apiRequest.addParam("id", accountId);
		apiRequest.addParam("accessCode", accessCode);
		return apiRequest.post(application, endpoint, timeout, null);
	}
}
