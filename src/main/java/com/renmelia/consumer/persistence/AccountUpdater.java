/*
 * Copies a server customer response into the locally stored account details, then hands the result
 * to the settings store, to the application's account registration and to a manager obtained from
 * the application. A new account gets a freshly built details object that includes the addresses.
 * An existing account has its stored object updated field by field, with addresses replaced only
 * when the settings ask for a home/work reload. The fields shared by both paths are applied
 * afterwards.
 */
package com.renmelia.consumer.persistence;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.entities.AccountDetails;
import com.renmelia.consumer.entities.responses.CustomerResponse;

public class AccountUpdater {
    
    public static void update(HailoApplication app, CustomerResponse customerResponse, boolean isNewAccount) {
        
        CustomerPreferences settings = app.getSettings();

        // Parsed before any state changes, so a created value that is not a decimal long throws
        // NumberFormatException and leaves the settings untouched.
        long accountCreated = Long.parseLong(customerResponse.getCreated());
        AccountDetails accountDetails;
        if (isNewAccount) {
            accountDetails = new AccountDetails(customerResponse.getFirstName(), customerResponse.getLastName(),
                    customerResponse.getPhone(), customerResponse.getEmail(), customerResponse.getUserId(),
                    accountCreated,customerResponse.getMigration());
            accountDetails.setCustomerAddresses(customerResponse.getAddresses());
        } else {
            accountDetails = settings.getAccountDetails();
            accountDetails.setAccountFirstName(customerResponse.getFirstName());
            accountDetails.setAccountLastName(customerResponse.getLastName());
            accountDetails.setMobileNumber(customerResponse.getPhone());
            accountDetails.setEmailAddress(customerResponse.getEmail());
            accountDetails.setId(customerResponse.getUserId());
            accountDetails.setAccountCreated(accountCreated);
            
            // Without this flag the stored addresses are kept, even if the response carries
            // different ones.
            if (settings.needsHomeWorkReload()) {
                accountDetails.setCustomerAddresses(customerResponse.getAddresses());
            }
        }

        // Extract settings details
        accountDetails.setReferral(customerResponse.getReferral());
        accountDetails.setPasswordSet(customerResponse.isPayFlag());
        accountDetails.setTipAmount(customerResponse.getAutoTip());
        accountDetails.setCards(customerResponse.getCards());
        accountDetails.setOrganizations(customerResponse.getOrganizations());
        accountDetails.setFlags(customerResponse.getFlags());
        accountDetails.setCredits(customerResponse.getCredits());
        accountDetails.setLoyaltyNumbers(customerResponse.getLoyalty());
        accountDetails.setPendingCharges(customerResponse.getRetryCharges());
        accountDetails.setMigration(customerResponse.getMigration());
        accountDetails.setMigrationToken(customerResponse.getMigrationToken());

        // Written back on both paths so the store holds the merged fields.
        settings.setAccountDetails(accountDetails);

        app.registerAccount(accountDetails);
       
        // The manager is switched to this user id first, and updateRafAttribute runs after that.
        app.getAppboyManager().changeUser(customerResponse.getUserId());
        
        app.getAppboyManager().updateRafAttribute(app);
    }
}
