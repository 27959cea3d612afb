package com.renmelia.consumer.services.requests;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.entities.AccountDetails;
import com.renmelia.consumer.entities.responses.MigrateResponse;
import com.renmelia.consumer.services.ApiRequest;

import org.json.JSONObject;

/**
 * Requests migration of the current account and stores the returned migration details on it.
 */
public class MigrateRequest extends BaseApiTask {

	public MigrateRequest(HailoApplication application, String taskName) {
		super(application, taskName);
	}

	@Override
	protected Object parseResponse(String body) {
		try {
			JSONObject json = new JSONObject(body);
			return MigrateResponse.fromJson(json);
		} catch (Exception e) {
			throw sneakyThrow(e);
		}
	}

	@Override
	protected ApiRequest buildRequest() {
		ApiRequest req = new ApiRequest();
		req.addParam("migrate", "1");

		// A GET with migrate=1.
		return req.get(application, "/customer/migrate", timeout, taskName);
	}

	@Override
	protected void onResult(TaskResult result) {
		// Only code 0 is handled, and result is dereferenced without a null check.
		if (result.getCode() == 0) {
			// Handle migration.
			MigrateResponse response = (MigrateResponse) result.getPayload();

			// store what is returned here on the current account
			try {
				AccountDetails details = application.getSettings().getAccountDetails();
				// Migration data is saved only for an account with a valid id. Otherwise it is
				// dropped and the code stays 0.
				if (details.hasValidId()) {
					details.setMigration(response.getMigration());
					details.setMigrationToken(response.getMigrationToken());
				}
			} catch (Exception e) {
				// Any failure while storing, including a null payload, turns the success into -2.
				result.setCode(-2);
			}
		}
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
