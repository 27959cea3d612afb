/*
 * Task that asks Google's OAuth revoke endpoint to revoke a given token, with the response body
 * ignored. GoogleNowService uses it when an auth code request reports that a token already exists.
 */
package com.renmelia.consumer.googlenow;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.services.ApiRequest;
import com.renmelia.consumer.services.requests.BaseApiTask;

public class RevokeGoogleTokenTask extends BaseApiTask {

	private final String token;

	public RevokeGoogleTokenTask(HailoApplication application, String taskName, String token) {
		super(application, taskName);
		this.token = token;
	}

	@Override
	protected Object parseResponse(String response) {
		return null;
	}

	@Override
	protected void onResult(TaskResult result) {

	}

	@Override
	protected ApiRequest buildRequest() {
		String url = "https://accounts.google.com/o/oauth2/revoke";
		ApiRequest apiRequest = new ApiRequest();
		apiRequest.addParam("token", token);
		// postUrl is given the full URL, whereas the server tasks pass only an endpoint path to
		// post.
		return apiRequest.postUrl(application, url, timeout, null);
	}

}
