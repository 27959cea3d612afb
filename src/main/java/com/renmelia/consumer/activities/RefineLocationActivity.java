/*
 * Lets the user refine the current pickup address by typing a building number or prefix, and mark
 * that pickup as a favourite. The pickup address object from shared state is edited live while the
 * user types. Back and Up restore the refinement it had on entry, and onSubmit returns the typed
 * text in the result instead. The star button adds or removes the place in the location store.
 * Every toggle also sets a cancelled result holding the favourite id, so the caller learns it even
 * if the user never submits.
 */
package com.renmelia.consumer.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.renmelia.consumer.R;
import com.renmelia.consumer.analytics.MixpanelTracker;
import com.renmelia.consumer.persistence.RecentLocation;
import com.renmelia.consumer.utils.AppUtils;
import com.renmelia.entities.HailoGeocodeAddress;

public class RefineLocationActivity extends SubmitActivity {
    private TextView addressLine1;
    private HailoGeocodeAddress address;
    private EditText buildingNumberInput;
    private String refinement;
    private ImageView favoriteButton;
    /**
     * Empty string means no favourite; it is never null after onCreate, so the length checks and
     * the result extras use it directly.
     */
    private String favoriteId;
    /**
     * Star state: toggled by the favourite button, and it drives both the icon and saveFavorite.
     */
    private boolean favourite;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.refine_location);
        
        String favouriteIdExtra = getIntent().getStringExtra("extra_key_favourite_place_id");
        // No extra gives "" and so favourite false; any non-empty id starts the star on.
        favoriteId = favouriteIdExtra == null ? "" : favouriteIdExtra;
        favourite = favoriteId.length() > 0;
        
        getSupportActionBar().setTitle(R.string.title_refine_address);
        setSubmitLabel(R.string.done);
        
        this.addressLine1 = (TextView) findViewById(R.id.refine_address_line_1);
        // The shared pickup address object is changed in place by the TextWatcher, which is why
        // back and Up must restore its original refinement.
        this.address = stateData.getPickupAddress();
        this.buildingNumberInput = (EditText) findViewById(R.id.edittext_building_number);
        this.buildingNumberInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only key-down is handled, so one press submits once; returning true consumes
                // Enter, so the multi-line input set below does not receive a newline from that
                // key.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                        case KeyEvent.KEYCODE_ENTER:
                            // Explicitly submit the refinement
                            onSubmit();
                            return true;
                        default:
                            break;
                    }
                }
                return false;
            }
        });
        this.favoriteButton = (ImageView) findViewById(R.id.favorite_button);
        this.favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Favourites need an account, so signed-out users are sent to auth and the star
                // stays as it was.
                if (!preferences.isLoggedIn()) {
                    // Need to auth!
                    startActivity(new Intent(getApplicationContext(), AppUtils.getAuthActivityClass(preferences)));
                } else {
                    favourite = !favourite;
                    updateFavoriteIcon();
                    saveFavorite();
                }
            }
        });

        this.buildingNumberInput.setSingleLine(false);
        // Without a pickup address there is nothing to refine, so the screen closes.
        if(this.address == null) {
        	finish();
        } else {
        	String addressLine1 = getCityConfig().formatLine1(this.address);
            String addressLine2 = getCityConfig().formatLine2(this.address);

			this.addressLine1.setText(addressLine1);
			((TextView) findViewById(R.id.refine_address_line_2)).setText(addressLine2);
            refinement = this.address.getField("refinement");
            // Fall back to the geocoded street number, which a numeric refinement replaces
            if(refinement == null) {
                refinement = this.address.getField(HailoGeocodeAddress.NUMBER);
            }
            // Highlighting is done by hand here because the TextWatcher is only added in onResume,
            // so setting the text below does not trigger it.
            this.highlightPrefix(refinement);
            buildingNumberInput.setText(refinement);
            // Selecting everything lets the first keystroke replace the prefilled value.
            buildingNumberInput.selectAll();

            updateFavoriteIcon();
        }
	}

    /** Update the state of the favourites button */
    private void updateFavoriteIcon() {
        this.favoriteButton.setImageResource(favourite ? R.drawable.places_icon_favorite_star_on : R.drawable.places_icon_favorite_star_off);
    }
    
	@Override
	protected void onResume() {
		// Each edit writes the text onto the address as its refinement, formats the first address
		// line again from it and highlights it again, so the preview follows the input.
		buildingNumberInput.addTextChangedListener(new TextWatcher() {
			@Override public void onTextChanged(CharSequence s, int start,
					int before, int count) {
			}
			@Override public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}
			@Override public void afterTextChanged(Editable s) {
				RefineLocationActivity.this.address.setRefinement(s.toString());
				RefineLocationActivity.this.addressLine1.setText(getCityConfig().formatLine1(address));
				RefineLocationActivity.this.highlightPrefix(s.toString());
			}
		});
		
		super.onResume();
	}
	
	/**
	 * Restores the original refinement on the address
	 */
	private void applyRefinement() {
		// Puts back the refinement read in onCreate, undoing the TextWatcher's live edits when the
		// user leaves without submitting.
		this.address.setRefinement(refinement);
	}

    @Override
    public void onBackPressed() {
        applyRefinement();
        super.onBackPressed();
    }

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId()==android.R.id.home) {
			applyRefinement();
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Highlights the building prefix at the start of the first address line.
	 *
	 * @param building */
	private void highlightPrefix(String building) {
		// The match ignores case: with first line "12a High Street" and building "12A", the span
		// covers indices 0 to 3. With no match, the plain string is set again to drop any earlier
		// highlight; null leaves the text unchanged.
		if(building != null) {
			String start = addressLine1.getText().toString();		
			if(start.toLowerCase().startsWith(building.toLowerCase())) {
		        SpannableString spannable = new SpannableString(start);
		        spannable.setSpan(new BackgroundColorSpan(Color.rgb(255,211,9)), 0, building.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		        addressLine1.setText(spannable);
			} else {
				addressLine1.setText(start);
			}
		}
	}

    /**
     * Saves or removes the current pickup as a favourite
     */
    private void saveFavorite() {
        // A non-empty selected place id is treated as an existing stored place, so only its
        // favourite flag is flipped there.
        final String keyId = preferences.getSelectedPlaceId();
        if (keyId.length() > 0) {
            application.getLocationStore().setFavorite(keyId, favourite);

            // Update our locally cached favorite id if we just deleted it
            favoriteId = !favourite ? "" : keyId;
        } else {
            // Otherwise a new favourite is inserted, carrying the refinement field read in
            // onCreate rather than the text typed since; its id is kept so a second tap can delete
            // it.
            if (favourite) {
                // Create a new one
                final RecentLocation loc =
                        RecentLocation.createFavorite(
                                3,
                                preferences.getAccountIdOrDefault(),
                                getCityConfig().getCityCode(),
                                System.currentTimeMillis() / 1000L,
                                true,
                                address);
                
                // Save refinement as well onto the cloned address
                loc.getAddress().setRefinement(refinement);

                // Save it
                favoriteId = loc.getId();
                application.getLocationStore().insertLocation(loc);
            } else {
                // Remove it
                application.getLocationStore().deleteLocation(favoriteId);
                favoriteId = "";
            }
        }

        // Logs
        if (favourite) {
            // Both events carry the favourite count taken after the change.
            MixpanelTracker.track(application, "Save Current Pickup Place", MixpanelTracker.buildFavoritesProperties(application.getLocationStore().getFavoriteCount()));
        } else {
            MixpanelTracker.track(application, "Unsave Saved Place", MixpanelTracker.buildFavoritesProperties(application.getLocationStore().getFavoriteCount()));
        }
        
        // Report the favourite id even if the refinement is not submitted
        setResult(RESULT_CANCELED, new Intent()
                .putExtra("extra_key_result_favorite_id", favoriteId));
    }

    @Override
	protected void onSubmit() {
		// Commas are removed and the result trimmed, so " 12, " becomes "12". This local shadows
		// the field, leaving the original refinement intact.
		String refinement = buildingNumberInput.getEditableText().toString().replace(",", "").trim();

        MixpanelTracker.track(application, "Change Refinement", 
        		MixpanelTracker.buildRefinementProperties(refinement));

		// The favourite id travels with the refinement, so a favourite toggled on this screen is
		// reported on submit too.
		setResult(RESULT_OK, new Intent()
            .putExtra("extra_key_result_pickup_address_refinement", refinement)
            .putExtra("extra_key_result_favorite_id", favoriteId));

        // Finish
        finish();
	}
}
