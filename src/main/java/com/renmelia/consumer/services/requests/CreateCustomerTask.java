/*
 * Registers a new customer through the customer endpoint and, on success, saves the new account
 * details and API token. There are three ways to register: email and password, email and password
 * plus a PayPal nonce and payments email, or an external provider with a token. Only the password
 * constructors capture a location, so only they can send location data and the out-of-city flag.
 * buildRequest sends every field whether or not it was set, and adds the PayPal parameters only
 * when a nonce exists. onResult builds AccountDetails from the fields that were sent plus the ids
 * and dates the server returned.
 */
package com.renmelia.consumer.services.requests;

import android.location.Location;
import android.text.TextUtils;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.cities.CityRegistry;
import com.renmelia.consumer.entities.AccountDetails;
import com.renmelia.consumer.entities.responses.HailoCreateCustomerResponse;
import com.renmelia.consumer.services.ApiRequest;
import com.renmelia.consumer.utils.LocationUtils;
import com.renmelia.utils.StringUtils;

import org.json.JSONObject;

/**
 * Registers as a new customer.
 */
public class CreateCustomerTask extends BaseApiTask {

    private String email, phone, firstName, lastName, password, code;
    private String oprovider, otoken;
    private boolean emailOptIn;
    private String nonce, paymentsEmail;
    private Location location;

    public CreateCustomerTask(HailoApplication application, String tag, String firstName, String lastName, String email,
            String password, String phone, String code, boolean emailOptIn,String nonce,String paymentsEmail) {
    	// The call chains to the password constructor, which also captures the location, and then
    	// adds the PayPal fields.
    	this(application, tag,firstName,lastName,email,password,phone,code,emailOptIn);

        this.nonce = nonce;
        this.paymentsEmail = paymentsEmail;
	}

	public CreateCustomerTask(HailoApplication application, String tag, String firstName, String lastName, String email,
			String password, String phone, String code, boolean emailOptIn) {
		super(application, tag);

        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.password = password;
        this.phone = phone;
        this.code = code;
        this.emailOptIn = emailOptIn;

        // The current location is taken first and then passed through
        // LocationUtils.applyStoredLocation, whose result replaces it.
        location = application.getCurrentLocation();
        location = LocationUtils.applyStoredLocation(application, location);
    }

    /**
     * This provider/token constructor sets no location, name or password. The request therefore
     * carries no location parameter or no_mans_land flag, and the names and password go out as
     * null.
     */
    public CreateCustomerTask(HailoApplication application, String tag, String email, String otoken, String phone,
                              String code, boolean emailOptIn, String provider) {
        super(application, tag);
        this.email = email;
        this.otoken = otoken;
        this.phone = phone;
        this.code = code;
        this.emailOptIn = emailOptIn;
        this.oprovider = provider;
    }

    @Override
    protected ApiRequest buildRequest() {
        ApiRequest request = new ApiRequest();
        request.addParam("email", email);
        request.addParam("phone", phone);
        request.addParam("code", code);
        // The opt-in is sent as a boolean parameter, where allowPercentPromo is sent as the string
        // "true".
        request.addParam("email_optin", emailOptIn);
        request.addParam("firstname", firstName);
        request.addParam("lastname", lastName);
        request.addParam("password", password);
        request.addParam("oprovider", oprovider);
        request.addParam("otoken", otoken);
        request.addParam("allowPercentPromo", String.valueOf(true));
        if (location != null) {
            // The parameter name is "true" as written. The value is "lat,lng,accuracy", each part
            // passed through StringUtils.formatDouble.
            request.addParam("true", StringUtils.formatDouble(location.getLatitude()) + "," +
                    StringUtils.formatDouble(location.getLongitude()) + "," + StringUtils.formatDouble(location.getAccuracy()));

            // The flag is sent only when the location lies outside the current city's bounds. It
            // is never sent as false.
            if (!CityRegistry.isWithinCity(getCityConfig(), location)) {
                request.addParam("no_mans_land", "true");
            }
        }

        // TextUtils.isEmpty treats null and "" alike, so both leave out all four PayPal
        // parameters.
        if(!TextUtils.isEmpty(nonce)){
            request.addParam("nonce", nonce);
            request.addParam("nonceType", "PAYPAL");
            request.addParam("paymentsEmail", paymentsEmail);
            request.addParam("registrationMethod", "paypal");
        }

        // Registration posts with a null task name.
        return request.post(application, "/customer/index", timeout, null);
    }

    @Override
    protected Object parseResponse(String jsonString) {
        try {
            return HailoCreateCustomerResponse.fromJson(new JSONObject(jsonString));
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    protected void onResult(TaskResult taskResult) {
        int responseCode = taskResult.getCode();
        if (responseCode == 0) {
            HailoCreateCustomerResponse response = (HailoCreateCustomerResponse) taskResult.getPayload();
            // The last name is stored as sent. firstName is null on the token
            // path.
            AccountDetails details = new AccountDetails(firstName, lastName, phone,
                    email, response.getId(), response.getCreated(), response.getOrigin());

            store.setAccountDetails(details);
            // The API token is saved right after the account details, so both come from the same
            // response.
            store.setApiToken(response.getApiToken());
        }
    }

    // Rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
