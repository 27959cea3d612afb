/*
 * Shows the signed-in account's profile: name, mobile, email, an optional loyalty program row, and
 * the home and work addresses for the current city. The layout is bound once in onCreate. Every
 * onResume either sends a signed-out user to the auth screen or fills the views again from the
 * account details stored in preferences. The click handlers open edit screens for each field. Home
 * and work use request codes 23 and 24, whose results onActivityResult saves back into the stored
 * details. Logout asks for confirmation unless a driver is assigned.
 */
package com.renmelia.consumer.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.renmelia.consumer.R;
import com.renmelia.consumer.analytics.MixpanelTracker;
import com.renmelia.consumer.dialogs.GenericDialogFragment;
import com.renmelia.consumer.entities.AccountDetails;
import com.renmelia.consumer.entities.Quote;
import com.renmelia.consumer.services.requests.LogoutTask;
import com.renmelia.consumer.util.DebugFlags;
import com.renmelia.consumer.utils.AppUtils;
import com.renmelia.consumer.utils.DebugUtils;
import com.renmelia.consumer.utils.DialogUtils;
import com.renmelia.consumer.utils.LoyaltyPrograms;
import com.renmelia.consumer.utils.ViewUtils;
import com.renmelia.entities.HailoGeocodeAddress;

public class ProfileActivity extends BaseActivity {

	private TextView nameTitle, nameSubtitle, mobileSubtitle, emailSubtitle,
            loyaltyTitle, loyaltySubtitle;
    private TextView homeAddress, workAddress, homeTitle, workTitle;
    private View loyaltyItem, loyaltyDivider;
    /**
     * Set by refreshLoyalty and null when the account has no linked program, in which case the
     * loyalty row is hidden; loyaltyButtonClicked reads its label for the extra it sends.
     */
    private Quote loyaltyCard;
    
	
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.profile_layout);
        getSupportActionBar().setTitle(R.string.profile);
        
        this.nameSubtitle = (TextView) findView(R.id.name_text_subtitle);
        this.mobileSubtitle = (TextView) findView(R.id.mobile_text_subtitle);
        this.emailSubtitle = (TextView) findView(R.id.email_text_subtitle);
        this.nameTitle = (TextView) findView(R.id.name_text_title);

        this.loyaltyItem = findView(R.id.loyalty_item);
        this.loyaltyDivider = findView(R.id.loyalty_divider);
        this.loyaltyTitle = (TextView) findView(R.id.loyalty_text_title);
        this.loyaltySubtitle = (TextView) findView(R.id.loyalty_text_subtitle);
        // Called here as well as in refreshDetails so the loyalty row's visibility is set as soon
        // as the layout is bound, before the first onResume.
        refreshLoyalty();
        
        this.homeTitle = (TextView) findView(R.id.home_title);
        this.homeAddress = (TextView) findView(R.id.home_address);
        
        this.workTitle = (TextView) findView(R.id.work_title);
        this.workAddress = (TextView) findView(R.id.work_address);
    }

    /**
     * Looks up the linked program from the stored account details, then hides the row and its
     * divider together or shows both. When shown, the title is the program's max value and the
     * subtitle is the account's loyalty number for that program's label.
     */
    private void refreshLoyalty() {
        final AccountDetails details = preferences.getAccountDetails();
        loyaltyCard = LoyaltyPrograms.findLinkedProgram(details);
        if (loyaltyCard == null) {
            loyaltyItem.setVisibility(View.GONE);
            loyaltyDivider.setVisibility(View.GONE);
        } else {
            loyaltyItem.setVisibility(View.VISIBLE);
            loyaltyDivider.setVisibility(View.VISIBLE);

            loyaltyTitle.setText(loyaltyCard.getMaxValue());
            loyaltySubtitle.setText(details.getLoyaltyNumber(loyaltyCard.getLabel()));
        }
    }
	
    @Override
    protected void onResume() {
        super.onResume();
        
        // If not authed, then exit
        if (!preferences.isLoggedIn()) {
            startActivity(new Intent(getApplicationContext(), AppUtils.getAuthActivityClass(preferences)));
            // finish closes the profile so it is not left open behind the auth screen.
            finish();
        } else {
            // Runs on every resume, so changes made in the name, mobile, email, loyalty or address
            // screens are shown when the user returns here.
            refreshDetails();
        }
    }    
    
    /**
     * Codes 23 and 24 are the ones homeButtonClicked and workButtonClicked pass, and the chosen
     * place arrives in the extra_key_location parcelable. Android delivers the result before
     * onResume, so the refreshDetails call there shows the newly saved address.
     */
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		AccountDetails details = preferences.getAccountDetails();
		switch(requestCode) {
		case 23:
            if (resultCode == RESULT_OK && data != null) {
                final HailoGeocodeAddress loc = data.getParcelableExtra("extra_key_location");
                if (loc != null) {
                    // The address is stored under the current city's code, and refreshDetails
                    // reads it back with that same code.
                    details.setHomeAddressForCity(getCityConfig().getCityCode(), loc);
                    // The details object was read from preferences and changed, so it must be
                    // written back for the change to persist and for refreshDetails to see it.
                    preferences.setAccountDetails(details);
                    MixpanelTracker.track(application, "Home Location Set", null);
                    application.syncCustomerAddresses();
                }
            }

            break;
		case 24:
            if (resultCode == RESULT_OK && data != null) {
                final HailoGeocodeAddress loc = data.getParcelableExtra("extra_key_location");
                if (loc != null) {
                    details.setWorkAddressForCity(getCityConfig().getCityCode(), loc);
                    preferences.setAccountDetails(details);
                    MixpanelTracker.track(application, "Work Location Set", null);
                    application.syncCustomerAddresses();
                }
            }

            break;

		}
	}

    private void refreshDetails() {
        final int workColor;
        final int homeColor;
        
        // This is a color resource id, not a color value; getResources().getColor turns it into a
        // color when it is applied.
        int defaultColor = R.color.dark_blue_legacy;
        
        // Refresh details
        final AccountDetails details = preferences.getAccountDetails();

        this.nameSubtitle.setText(getString(R.string.firstname_lastname, details.getAccountFirstName(), details.getAccountLastName()));
        this.mobileSubtitle.setText(details.getMobileNumber());
        this.emailSubtitle.setText(details.getEmailAddress());
        
        this.nameTitle.setText(getCityConfig().getString(R.string.name));

        refreshLoyalty();
        
        // Only offer a password change where the account allows it
        findView(R.id.textview_change_password).setVisibility(details.isPasswordSet() ? View.VISIBLE : View.GONE);

        
        // Addresses are color-coded only when the debug flags are enabled and the matching
        // preference is set; otherwise both addresses use defaultColor.
        boolean showDebug = DebugFlags.isEnabled() && preferences.isDebugColorCodeAddresses();
        
        final HailoGeocodeAddress homeAddrss = details.getHomeAddressForCity(getCityConfig().getCityCode());
        // With a saved home address, the title reads Home and the formatted address is shown.
        // Without one, the title becomes Set home and the address line is hidden, so the row
        // serves as a prompt.
        if(homeAddrss!=null) {
        	homeColor = showDebug ? DebugUtils.colorForAddress(homeAddrss, defaultColor) : defaultColor;
            this.homeTitle.setText(R.string.home);
        	ViewUtils.showAddress(homeAddrss, ViewUtils.AddressText.AddressKind.DESTINATION, getCityConfig(), this.homeAddress, null);
        	this.homeAddress.setTextColor(getResources().getColor(homeColor));
            this.homeAddress.setVisibility(View.VISIBLE);
        } else {
        	this.homeTitle.setText(R.string.set_home);
            this.homeAddress.setVisibility(View.GONE);
        }
        
        // The work row follows the same rule as home, using the work address for the same city
        // code.
        final HailoGeocodeAddress workAddrss = details.getWorkAddressForCity(getCityConfig().getCityCode());
        if(workAddrss!=null) {
            workColor = showDebug ? DebugUtils.colorForAddress(workAddrss, defaultColor) : defaultColor;
            this.workTitle.setText(R.string.work);
            ViewUtils.showAddress(workAddrss, ViewUtils.AddressText.AddressKind.DESTINATION, getCityConfig(), this.workAddress, null);
        	this.workAddress.setTextColor(getResources().getColor(workColor));
            this.workAddress.setVisibility(View.VISIBLE);
        } else {
        	this.workTitle.setText(R.string.set_work);
            this.workAddress.setVisibility(View.GONE);
        }
    }

    public void nameButtonClicked(final View view) {
        startActivity(new Intent(this, ChangeNameActivity.class));
    }

    public void mobileButtonClicked(final View view) {
        startActivity(new Intent(this, ChangeMobileActivity.class));
    }
    
    public void emailButtonClicked(final View view) {
        final Intent i = new Intent(this, ChangeEmailActivity.class);
        // The current address is passed to the change screen under the "email" extra.
        i.putExtra("email", preferences.getAccountDetails().getEmailAddress());
        startActivity(i);
    }
    
    public void changePasswordButtonClicked(final View view) {
        startActivity(new Intent(this, ChangePasswordActivity.class));
    }

    public void loyaltyButtonClicked(final View view) {
        startActivity(new Intent(this, ChangeLoyaltyNumberActivity.class)
                .putExtra("extra_loyalty_key", loyaltyCard.getLabel()));
    }
    
    public void logoutButtonClicked(final View view) {
        MixpanelTracker.track(application, "View Logout", null);

        // While a booking or job is live, a toast is shown instead of the confirmation dialog.
        if(stateMachine.isDriverAssigned()) {
            ViewUtils.showToastRes(this, R.string.logging_out_denied);
        } else {
            // Confirming runs the logout sequence: the server logout task starts, stored account
            // details are cleared, an analytics event is logged, session and app state are reset,
            // and the screen closes.
            final GenericDialogFragment f = GenericDialogFragment.newInstance(R.string.android_leaving_soon, R.string.android_come_back,
                R.string.logout, R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                	// Started before the stored account is cleared
                    new LogoutTask(application, "com.renmelia.consumer.broadcast.account_logout").execute(new Void[0]);
                    preferences.clearAccountDetails();
                    MixpanelTracker.track(application, "Logged Out", null);
                    application.clearUserSession();
                    application.forceStateReset();
                    finish();
                }
            }, null, null);
            DialogUtils.showDialog(this, f);
        }
    }

    public void homeButtonClicked(View v) {
    	// 23 serves as both the search type and the request code; onActivityResult matches it to
    	// store a home address.
    	final Intent intent = SearchAddressActivity.SearchIntentBuilder.newBuilder().setSearchType(23).build(this);
		startActivityForResult(intent, 23);
	}
    
    public void workButtonClicked(View v) {
    	// Same pattern with 24, which onActivityResult matches to store a work address.
    	final Intent intent = SearchAddressActivity.SearchIntentBuilder.newBuilder().setSearchType(24).build(this);
		startActivityForResult(intent, 24);
	}

}
