/*
 * Builds a debug settings screen and ties each control to a persisted value in the app settings or
 * the shared store. Checkboxes and spinners write their value the moment they change. The endpoint
 * and override text fields are only filled in onResume and written back in onPause, and both
 * methods depend on the fields that onCreateView assigns. Buttons create fake trip history and
 * fake saved places, force a crash, open feedback, show test dialogs or email logs. Most controls
 * are wired and then hidden, a few are shown only when DebugFlags is enabled, and the log-email
 * button is never hidden.
 */
package com.renmelia.consumer.fragments.debug;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.renmelia.HailoBaseActivity;
import com.renmelia.consumer.R;
import com.renmelia.consumer.activities.MessageComposerActivity;
import com.renmelia.consumer.cities.CityConfig;
import com.renmelia.consumer.cities.CityRegistry;
import com.renmelia.consumer.control.StateData;
import com.renmelia.consumer.persistence.LocationStore;
import com.renmelia.consumer.persistence.RecentLocation;
import com.renmelia.consumer.services.ApiRequest;
import com.renmelia.consumer.trips.Trip;
import com.renmelia.consumer.utils.AppUtils;
import com.renmelia.consumer.utils.DebugUtils;
import com.renmelia.consumer.util.DebugFlags;
import com.renmelia.entities.HailoGeocodeAddress;

import java.util.ArrayList;
import java.util.List;

/**
 * Views are held in fields when onResume, onPause or the spinner setup methods must reach them
 * after onCreateView returns. Checkboxes that only need their listener stay local to onCreateView.
 */
public class DebugMainFragment extends BaseDebugFragment {

    /**
     * Position 0 means no region override, and position n stands for the city at index n-1 of
     * CityRegistry.getAllCities(). The store keeps n-1, so "off" is stored as -1.
     */
    private Spinner regionSpinner;
    /**
     * Its positions 0, 1 and 2 (Off, YES, NO) are stored as they are, with no offset.
     */
    private Spinner isCardOnlySpinner;
    /**
     * The selected position is stored directly as the outfit id, so the order of the labels built
     * in setupBartySpinner fixes which id each label writes.
     */
    private Spinner bartyOutfitsSpinner;

    /**
     * Each checkbox mirrors one stored boolean and writes it straight back from its listener. They
     * are kept as fields so the visibility block at the end of onCreateView can reach them.
     */
    private CheckBox authoriseCardCheckBox;
    private CheckBox allowRotationCheckBox;
    private CheckBox alwaysShowDestinationFlagCheckBox;
    private CheckBox markMapLocationsCheckBox;
    private CheckBox enableSwapAddressesCheckBox;
    private CheckBox slowAnimationsCheckBox;
    private CheckBox showHobsOnMapCheckBox;
    private CheckBox showPickupLocationRadiusCheckBox;
    private CheckBox fakeBlockingUiPendingChargesCheckBox;

    /**
     * These inputs are saved only in onPause and refreshed in onResume. Edits therefore take
     * effect once the fragment leaves the foreground, not on each keystroke.
     */
    private EditText fakeAppVersionEdit;
    private EditText apiEndpointEdit;
    private EditText hmsEndpointEdit;
    private EditText secureApiEndpointEdit;
    private EditText serviceGroupMembershipEdit;
    private EditText usersSourceEdit;

    /**
     * Reports MAIN as the debug category of this fragment.
     */
    @Override
    protected DebugUtils.DebugCategory getDebugCategory() {
        return DebugUtils.DebugCategory.MAIN;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot set to false because the fragment returns the view and the
        // framework adds it to the container.
        final View view = inflater.inflate(R.layout.debug_main_fragment_layout, container, false);

        regionSpinner = (Spinner) findView(view, R.id.spinner_region);
        isCardOnlySpinner = (Spinner) findView(view, R.id.spinner_is_card_only);
        bartyOutfitsSpinner = (Spinner) findView(view, R.id.spinner_barty_outfits);

        authoriseCardCheckBox = (CheckBox) findView(view, R.id.authorise_card_checkbox);
        // Each checkbox gets its stored value before its listener is attached, so this initial
        // setChecked does not trigger a write back to storage.
        authoriseCardCheckBox.setChecked(app.getSettings().isAuthoriseAddedCards());
        authoriseCardCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // These first two checkboxes read and write app.getSettings(), while the ones
                // below use store, so a flag has to be changed in the object it belongs to.
                app.getSettings().setAuthoriseAddedCards(isChecked);
            }
        });

        alwaysShowDestinationFlagCheckBox = (CheckBox) findView(view, R.id.checkbox_always_show_destination_flag);
        alwaysShowDestinationFlagCheckBox.setChecked(app.getSettings().isDebugAlwaysShowDestinationFlag());
        alwaysShowDestinationFlagCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                app.getSettings().setDebugAlwaysShowDestinationFlag(isChecked);
            }
        });

        // Rotation permission is read from and written to the store, unlike the two
        // settings-backed checkboxes above.
        allowRotationCheckBox = (CheckBox) findView(view, R.id.checkbox_allow_rotation);
        allowRotationCheckBox.setChecked(store.isRotationAllowed());
        allowRotationCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                store.setRotationAllowed(isChecked);
            }
        });

        markMapLocationsCheckBox = (CheckBox) findView(view, R.id.checkbox_mark_map_locations);
        markMapLocationsCheckBox.setChecked(store.isDebugMarkMapLocations());
        markMapLocationsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                store.setDebugMarkMapLocations(isChecked);
            }
        });

        enableSwapAddressesCheckBox = (CheckBox) findView(view, R.id.checkbox_enable_swap_addresses);
        enableSwapAddressesCheckBox.setChecked(store.isDebugEnableSwapAddresses());
        enableSwapAddressesCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                store.setDebugEnableSwapAddresses(isChecked);
            }
        });

        slowAnimationsCheckBox = (CheckBox) findView(view, R.id.checkbox_slow_animations);
        slowAnimationsCheckBox.setChecked(store.isDebugSlowAnimation());
        slowAnimationsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                store.setDebugSlowAnimation(isChecked);
            }
        });

        final CheckBox hasShownCoachmarkCheckbox = (CheckBox) findView(view, R.id.checkbox_has_seen_coachmark_airports_discount);
        // Shown as checked when the stored banner value for the current city config is above 0. A
        // stored 0 leaves the box unchecked.
        hasShownCoachmarkCheckbox.setChecked(store.getLastSeenDiscountBannerValue(getCityConfig()) > 0);
        hasShownCoachmarkCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // This ignores isChecked: any toggle, on or off, sets both the airports-discount
                // value and the banner value for the current city config to 0. It acts as a reset,
                // not a two-way switch.
                store.setLastSeenAirportsDiscountValue(getCityConfig(), 0);
                store.setLastSeenDiscountBannerValue(getCityConfig(), 0);
            }
        });

        final CheckBox hasSentRemarketingRequestCheckbox = (CheckBox) findView(view, R.id.checkbox_has_sent_remarketing_request);
        // Reflects whether the remarketing request is recorded as sent, and the listener writes
        // the new state straight back.
        hasSentRemarketingRequestCheckbox.setChecked(store.hasSentGoogleAdWordsRemarketRequest());
        hasSentRemarketingRequestCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                store.setSentGoogleAdWordsRemarketRequest(isChecked);
            }
        });

        showHobsOnMapCheckBox = (CheckBox) findView(view, R.id.show_hobs_on_map);
        showHobsOnMapCheckBox.setChecked(store.isDebugShowHobsOnMap());
        showHobsOnMapCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                store.setDebugShowHobsOnMap(isChecked);
            }
        });

        showPickupLocationRadiusCheckBox = (CheckBox) findView(view, R.id.show_pickup_location_radius);
        showPickupLocationRadiusCheckBox.setChecked(store.isDebugShowPickupLocationRadius());
        showPickupLocationRadiusCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                store.setDebugShowPickupLocationRadius(isChecked);
            }
        });
        
        fakeBlockingUiPendingChargesCheckBox = (CheckBox) findView(view, R.id.fake_blocking_ui_pending_charges);
        fakeBlockingUiPendingChargesCheckBox.setChecked(store.isDebugFakeBlockingUiPendingCharges());
        fakeBlockingUiPendingChargesCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                store.setDebugFakeBlockingUiPendingCharges(isChecked);
            }
        });
        
        // A local control that toggles whether analytics events are sent. It is hidden further
        // down but still keeps its stored state in sync.
        final CheckBox sendMixpanelEventsCheckbox = (CheckBox) findView(view, R.id.checkbox_send_mixpanel_events);
        sendMixpanelEventsCheckbox.setChecked(store.isSendMixpanelEvents());
        sendMixpanelEventsCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                store.setSendMixpanelEvents(isChecked);
            }
        });

        fakeAppVersionEdit = (EditText) findView(view, R.id.edit_fake_app_version);
        apiEndpointEdit = (EditText) findView(view, R.id.edit_api_endpoint);
        hmsEndpointEdit = (EditText) findView(view, R.id.edit_hms_endpoint);

        secureApiEndpointEdit = (EditText) findView(view, R.id.edit_secure_api_endpoint);

        final TextView secureApiEndpointTextView = (TextView) findView(view, R.id.textview_secure_api_endpoint);
        // The label embeds the environment name for the current release type, because the secure
        // endpoint override is stored per environment (see onPause).
        secureApiEndpointTextView.setText(String.format("Secure-API %s endpoint", AppUtils.getEnvironmentName(store.getReleaseType())));

        serviceGroupMembershipEdit = (EditText) findView(view, R.id.edit_service_group_membership);
        usersSourceEdit = (EditText) findView(view, R.id.edit_users_source);

        final Button addTripHistoryButton = (Button) findView(view, R.id.button_add_fake_trip_history);
        addTripHistoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each action button only delegates to a public method of this fragment, so the
                // same actions can be called without the UI.
                addFakeTripHistory();
            }
        });

        final Button addPlacesButton = (Button) findView(view, R.id.button_add_fake_favs_recents);
        addPlacesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addFakePlacesAndRecents();
            }
        });

        final Button crashButton = (Button) findView(view, R.id.crash_button);
        crashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                crashApp();
            }
        });

        final Button feedbackButton = (Button) findView(view, R.id.button_send_feedback);
        feedbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendFeedback();
            }
        });

        final Button testDialogButton = (Button) findView(view, R.id.button_test_dialogs);
        testDialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DebugUtils.showTestDialogs(getActivity());
            }
        });

        final Button showOffDialogsButton = (Button) findView(view, R.id.button_show_off_dialogs);
        showOffDialogsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DebugUtils.showShowOffDialogs(getActivity());
            }
        });

        view.findViewById(R.id.button_send_logs_email).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the hosting activity (cast to HailoBaseActivity, so the fragment must be
                // attached to one), the authority string resource, the tag "consumer" and the
                // debug info text built from app.
                com.renmelia.utils.AppUtils.emailLogs((HailoBaseActivity) getActivity(), getString(R.string.debug_fp_authority), "consumer", AppUtils.getDebugInfo(app));
            }
        });

        final CheckBox updateSecCheckBox = (CheckBox) findView(view, R.id.button_update_sec_providers);
        // Holds the stored flag for updating security providers; the view itself is hidden further
        // down.
        updateSecCheckBox.setChecked(store.isDebugUpdateSecurityProviders());
        updateSecCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                store.setDebugUpdateSecurityProviders(isChecked);
            }
        });

        // These must run after the spinner fields above are assigned, since each setup method sets
        // an adapter, a selection and a listener on its field.
        setupRegionSpinner();
        setupIsCardOnlySpinner();
        setupBartySpinner();

        // show these views if debug is enabled
        regionSpinner.setVisibility(DebugFlags.isEnabled() ? View.VISIBLE : View.GONE);
        // The same DebugFlags check also gates the secure-API label further down, so the secure
        // endpoint field and its label appear or disappear together.
        bartyOutfitsSpinner.setVisibility(DebugFlags.isEnabled() ? View.VISIBLE : View.GONE);
        feedbackButton.setVisibility(DebugFlags.isEnabled() ? View.VISIBLE : View.GONE);
        enableSwapAddressesCheckBox.setVisibility(DebugFlags.isEnabled() ? View.VISIBLE : View.GONE);
        secureApiEndpointEdit.setVisibility(DebugFlags.isEnabled() ? View.VISIBLE : View.GONE);

        // hide these views
        authoriseCardCheckBox.setVisibility(View.GONE);
        // Hidden controls keep the stored state and listeners they were given above; only their
        // visibility changes.
        isCardOnlySpinner.setVisibility(View.GONE);
        allowRotationCheckBox.setVisibility(View.GONE);
        alwaysShowDestinationFlagCheckBox.setVisibility(View.GONE);
        markMapLocationsCheckBox.setVisibility(View.GONE);
        slowAnimationsCheckBox.setVisibility(View.GONE);
        showHobsOnMapCheckBox.setVisibility(View.GONE);
        showPickupLocationRadiusCheckBox.setVisibility(View.GONE);
        fakeBlockingUiPendingChargesCheckBox.setVisibility(View.GONE);
        sendMixpanelEventsCheckbox.setVisibility(View.GONE);
        hasShownCoachmarkCheckbox.setVisibility(View.GONE);
        addTripHistoryButton.setVisibility(View.GONE);
        addPlacesButton.setVisibility(View.GONE);
        crashButton.setVisibility(View.GONE);
        testDialogButton.setVisibility(View.GONE);
        showOffDialogsButton.setVisibility(View.GONE);

        // Hidden inputs still get text in onResume, so onPause writes back the values it loaded
        // and leaves the stored state unchanged.
        fakeAppVersionEdit.setVisibility(View.GONE);
        apiEndpointEdit.setVisibility(View.GONE);
        hmsEndpointEdit.setVisibility(View.GONE);
        serviceGroupMembershipEdit.setVisibility(View.GONE);
        usersSourceEdit.setVisibility(View.GONE);

        findView(view, R.id.textview_fake_app_version).setVisibility(View.GONE);
        findView(view, R.id.textview_api_endpoint).setVisibility(View.GONE);
        findView(view, R.id.textview_hms_endpoint).setVisibility(View.GONE);
        // Tied to the same flag as secureApiEndpointEdit, and unlike the other labels in this
        // group it is not always hidden.
        findView(view, R.id.textview_secure_api_endpoint).setVisibility(DebugFlags.isEnabled() ? View.VISIBLE : View.GONE);
        findView(view, R.id.textview_service_group_membership).setVisibility(View.GONE);
        findView(view, R.id.textview_edit_users_source).setVisibility(View.GONE);

        updateSecCheckBox.setVisibility(View.GONE);

        // The container is looked up directly on the inflated view and passed, together with the
        // card-only spinner, to the base class helper below.
        View containerLayout = view.findViewById(R.id.views_layout);

        addFeatureFlagSpinners(containerLayout, isCardOnlySpinner);

        return view;
    }

    @Override
    public void onPause() {
        // The fields are read here, so this needs onCreateView to have run. It does not need the
        // view to still be visible.
        super.onPause();

        String fakeAppVersion = fakeAppVersionEdit.getText().toString();
        // An empty field removes the fake version instead of storing an empty string.
        if (!TextUtils.isEmpty(fakeAppVersion)) {
            store.setFakeAppVersion(fakeAppVersion);
        } else {
            store.clearFakeAppVersion();
        }

        String apiEndpoint = apiEndpointEdit.getText().toString();
        // The override is stored only when the field is non-empty and differs, ignoring case, from
        // getApiBaseUrl(1). If the field holds the default, or the default in other letter case,
        // the override is cleared. An empty field also clears it.
        if (!TextUtils.isEmpty(apiEndpoint) && !getCityConfig().getApiBaseUrl(1).equalsIgnoreCase(apiEndpoint)) {
            store.setStagingApiEndpointOverride(apiEndpoint);
        } else {
            store.clearStagingApiEndpointOverride();
        }

        String hmsEndpoint = hmsEndpointEdit.getText().toString();
        // Same rule as the API endpoint, compared against getBaseUrl(1).
        if (!TextUtils.isEmpty(hmsEndpoint) && !getCityConfig().getBaseUrl(1).equalsIgnoreCase(hmsEndpoint)) {
            store.setStagingHmsEndpointOverride(hmsEndpoint);
        } else {
            store.clearStagingHmsEndpointOverride();
        }

        // The release type is read once, so the read, the temporary clear, the restore and the
        // final write all use the same environment key.
        final int environment = store.getReleaseType();

        // Clear the override temporarily to read the default endpoint, then restore it
        final String secureApiEndpoint = store.getSecureApiEndpointOverride(environment);
        store.clearSecureApiEndpointOverride(environment);
        final String defaultsecureApiEndpoint = ApiRequest.getSecureBaseUrl(app);
        store.setSecureApiEndpointOverride(environment, secureApiEndpoint);

        String secureApiEnpoint = secureApiEndpointEdit.getText().toString();
        // Example: if the default secure URL is D and the field holds D, the else branch clears
        // the override. Any other non-empty text is stored for this environment only.
        if (!TextUtils.isEmpty(secureApiEnpoint) && !defaultsecureApiEndpoint.equalsIgnoreCase(secureApiEnpoint)) {
            store.setSecureApiEndpointOverride(environment, secureApiEnpoint);
        } else {
            store.clearSecureApiEndpointOverride(environment);
        }

        String serviceGroupMembership = serviceGroupMembershipEdit.getText().toString();
        // Service group membership and users source are stored exactly as typed, an empty string
        // included, with no default comparison.
        store.setServiceGroupMembership(serviceGroupMembership);

        String usersSource = usersSourceEdit.getText().toString();
        store.setUsersSourceFile(usersSource);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!store.hasFakeAppVersion()) {
            // With no fake version stored, the field is emptied so that only the hint, the real
            // app version, shows.
            fakeAppVersionEdit.setText(null);
        } else {
            fakeAppVersionEdit.setText(store.getFakeAppVersion());
        }

        fakeAppVersionEdit.setHint(com.renmelia.utils.AppUtils.getAppVersion(getActivity()));

        String apiEndpoint = store.getStagingApiEndpointOverride();
        apiEndpointEdit.setHint(getCityConfig().getApiBaseUrl(1));
        // The hint always shows the default, and the text shows the override or, if there is none,
        // the default. This round-trips with onPause, where an untouched default clears the
        // override instead of saving it.
        apiEndpointEdit.setText((!TextUtils.isEmpty(apiEndpoint) ? apiEndpoint : getCityConfig().getApiBaseUrl(1)));

        String hmsEndpoint = store.getStagingHmsEndpointOverride();
        hmsEndpointEdit.setHint(getCityConfig().getBaseUrl(1));
        // Same pattern for the HMS endpoint, based on getBaseUrl(1).
        hmsEndpointEdit.setText((!TextUtils.isEmpty(hmsEndpoint) ? hmsEndpoint : getCityConfig().getBaseUrl(1)));

        final int environment = store.getReleaseType();
        // The same clear, read default and restore sequence as onPause, so that the hint and
        // fallback text show the environment's default secure URL and not the current override.
        final String secureApiEndpoint = store.getSecureApiEndpointOverride(environment);
        store.clearSecureApiEndpointOverride(environment);
        final String defaultsecureApiEndpoint = ApiRequest.getSecureBaseUrl(app);
        store.setSecureApiEndpointOverride(environment, secureApiEndpoint);

        secureApiEndpointEdit.setHint(defaultsecureApiEndpoint);
        // Shows the stored override when one exists, otherwise the default computed just above.
        secureApiEndpointEdit.setText((!TextUtils.isEmpty(secureApiEndpoint) ? secureApiEndpoint : defaultsecureApiEndpoint));

        serviceGroupMembershipEdit.setText(store.getServiceGroupMembership());
        // Both values are shown as stored, matching onPause, which writes them back
        // unconditionally.
        usersSourceEdit.setText(store.getUsersSourceFile());
    }

    /**
     * Builds one "off" entry followed by one entry per city in registry order, adding "
     * (disabled)" to cities that are not enabled. Registry order must stay stable, because the
     * stored value is a position in that order.
     */
    private void setupRegionSpinner() {
        CityConfig[] availableCities = CityRegistry.getAllCities();
        List<String> spinnerItems = new ArrayList<String>();
        spinnerItems.add("Region Override: Off");
        for (CityConfig city : availableCities) {
            spinnerItems.add("Region Override: " + city.getLocalizedName() + (city.isEnabled() ? "" : " (disabled)"));
        }

        // Create an ArrayAdapter using a simple spinner layout
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item,
                spinnerItems);
        // The closed spinner and its drop-down use the standard platform layouts.
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        regionSpinner.setAdapter(adapter);

        // Setup current state
        regionSpinner.setSelection(store.getDebugCityIndex() + 1);

        regionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
                // Undoes the one-slot offset: picking position 3 stores city index 2, and picking
                // position 0 stores -1 for no override.
                store.setDebugCityIndex(position - 1);
                // Location tracking starts whenever a city override is selected and stops when the
                // override is turned off.
                if (position > 0) {
                    app.startLocationTracking();
                } else {
                    app.stopLocationTracking();
                }
            }

            @Override
            public void onNothingSelected(android.widget.AdapterView<?> arg0) {
            }
        });
    }

    /**
     * Adds three labels whose positions are the stored values: 0 Off, 1 YES, 2 NO.
     */
    private void setupIsCardOnlySpinner() {
        List<String> spinnerItems = new ArrayList<String>(4);
        spinnerItems.add("Fake isCardOnly: Off");
        spinnerItems.add("Fake isCardOnly: YES");
        spinnerItems.add("Fake isCardOnly: NO");

        // Create an ArrayAdapter using a simple spinner layout
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_item, spinnerItems);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        isCardOnlySpinner.setAdapter(adapter);

        // Setup current state
        isCardOnlySpinner.setSelection(store.getDebugFakeIsCardOnly());

        isCardOnlySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
                // The position is stored unchanged, so the label order above must match the stored
                // meaning.
                store.setDebugFakeIsCardOnly(position);
            }

            @Override
            public void onNothingSelected(android.widget.AdapterView<?> arg0) {
            }
        });
    }

    /**
     * Throws an unchecked exception from a click handler on the main thread; nothing catches it,
     * so the app process terminates.
     */
    public void crashApp() {
        throw new NullPointerException("Crash from debug");
    }

    /**
     * Opens the message composer with the feedback title and hint string resources.
     */
    public void sendFeedback() {
        startActivity(MessageComposerActivity.Builder.create(getActivity())
                .setTitle(R.string.send_feedback)
                .setMessageHint(R.string.android_enter_your_feedback_here)
                .build());
    }

    /**
     * Builds one random trip for the current city, saves it through the customer store and marks
     * trips as changed.
     */
    public void addFakeTripHistory() {
        final CityConfig city = CityRegistry.getCurrentCity();

        // Generate random fares
        double rideFare = 5d + Math.random() * 20d;
        // Ranges: the ride fare is 5 to 25. The surcharge is 0 half the time, otherwise 2 to 12.
        // The discount is 0 about 70% of the time, otherwise 5 to 20. Tolls are 0 about 70% of the
        // time and parking about 80% of the time, otherwise each is 2 to 12.
        double surchargeFare = Math.random() > .5d ? 0d : 2d + (Math.random() * 10d);
        double discount = Math.random() > .3d ? 0d : 5d + (Math.random() * 15d);
        double tollFare = Math.random() > .3d ? 0d : 2d + (Math.random() * 10d);
        double parkingFare = Math.random() > .2d ? 0d : 2d + (Math.random() * 10d);
        // Worked example: ride 10, surcharge 0, toll 4 and discount 6 give a total of 8. The
        // parking value does not enter this sum.
        double totalFare = rideFare + surchargeFare + tollFare - discount;

        // A destination is present about 60% of the time, and split fare is supported about 80% of
        // the time.
        boolean hasDestination = Math.random() > .4f;
        boolean splitFareSupported = Math.random() > .2d;

        // Argument ranges: the second value is 1 to 5, the trip code is the city code followed by
        // 1 to 999999, and the destination lines are null when there is no destination. Toll and
        // parking are passed as null when zero; their non-zero branches start at 2, so 0 only
        // means the branch was skipped. The total is null about 20% of the time, and split support
        // is passed as 0 when supported and 1 otherwise.
        Trip trip = new Trip(
                store.getAccountIdOrDefault(),
                1 + (int) (Math.random() * 5d),
                System.currentTimeMillis() - (long) (Math.random() * 31449600000d) /* up to 364 days ago */,
                (Math.random() > .5d ? Trip.RideType.PERSONAL : Trip.RideType.BUSINESS),
                city.getCityCode() + ((int)(Math.random() * 999999d) + 1),
                null,
                ((1 + (int)(Math.random() * 200d)) + " Debug Road"),
                "District of Devs",
                (!hasDestination ? null : ((1 + (int)(Math.random() * 200d)) + " Dest Avenue")),
                (!hasDestination ? null : "Borough of QA"),
                (Math.random() > .7d ? "this one has a note" : null),
                (Math.random() > .7d ? "reference note" : null),
                city.getCityCode(),
                city.getCurrencyCode(),
                String.valueOf(rideFare),
                String.valueOf(surchargeFare),
                String.valueOf(discount),
                (tollFare == 0d ? null : String.valueOf(tollFare)),
                (parkingFare == 0d ? null : String.valueOf(parkingFare)),
                (Math.random() > 0.8d ? null : String.valueOf(totalFare)),
                (Math.random() > 0.5d ? StateData.PaymentType.CARD : StateData.PaymentType.CASH).getTypeName(),
                "Bob Driver", "+447700900000",
                (splitFareSupported ? 0 : 1),
                0,
                Math.random() > .7d,
                "Debug Ltd.",
                Math.random() > .7d,
                null
                );

        // The trip is saved before trips are flagged as changed, so anything reacting to the flag
        // can read the new trip.
        app.getCustomerStore().saveTrip(trip, null, null);
        store.markTripsChanged();

        // A short toast confirms that the trip was added.
        Toast.makeText(getActivity(), "Random fake Trip added", Toast.LENGTH_SHORT).show();
    }

    /**
     * Needs a logged-in account. It inserts 14 recent and 14 favourite locations for the current
     * customer and city, then reports success with a toast.
     */
    public void addFakePlacesAndRecents() {
        // Not being logged in stops here with a long toast and no inserts.
        if (!store.isLoggedIn()) {
            Toast.makeText(getActivity(), "Cannot create Places - need to be logged in!", Toast.LENGTH_LONG).show();
        } else {
            String customerId = store.getAccountIdOrDefault();
            String hailoCityId = getCityConfig().getCityCode();

            // Reading all locations first serves as a check: a null result is reported as a
            // failure and nothing is inserted, while the returned list is otherwise unused.
            if (app.getLocationStore().getAllLocations(customerId, hailoCityId) == null) {
                Toast.makeText(getActivity(), "Creating Places failed - please try again.", Toast.LENGTH_LONG).show();
            } else {
                LocationStore locationStore = app.getLocationStore();
                List<HailoGeocodeAddress> recentAddresses = buildRecentAddresses();
                List<HailoGeocodeAddress> favoriteAddresses = buildFavoriteAddresses();

                // Recent addrs
                HailoGeocodeAddress address;
                // Each recent address has its formatted address replaced with "recent i" before
                // insertion, so the entries can be told apart by index.
                for (int i = 0; i < recentAddresses.size(); i++) {
                    address = recentAddresses.get(i);
                    address.setFormattedAddress("recent " + i);

                    // The timestamp is in seconds: i = 0 gives 10 minutes ago and i = 13 gives 140
                    // minutes ago. The next value is 300 about a third of the time, otherwise 200
                    // or 100 with roughly equal odds.
                    locationStore.insertLocation(RecentLocation.create(customerId, hailoCityId,
                            (System.currentTimeMillis() - ((1 + i) * 10 * 60 * 1000)) / 1000,
                            Math.random() < 0.33 ? 300 : (Math.random() < 0.5 ? 200 : 100), 
                            false, 
                            true, address));
                }

                // Favs
                for (int i = 0; i < favoriteAddresses.size(); i++) {
                    // Favourites get the label "favorite i", a random place type and a random
                    // boolean.
                    address = favoriteAddresses.get(i);
                    address.setFormattedAddress("favorite " + i);

                    // Timestamps step back 997 minutes per index, so i = 13 is 13958 minutes ago.
                    // The millisecond product is int arithmetic, and its largest value here, 14 ×
                    // 997 × 60000 = 837,480,000, fits in an int.
                    locationStore.insertLocation(RecentLocation.createFavorite(pickRandomPlaceType(), 
                            customerId, 
                            hailoCityId,
                            (System.currentTimeMillis() - ((1 + i) * 997 * 60 * 1000)) / 1000, 
                            Math.random() < 0.5, 
                            address));
                }

                // A single toast follows once all 28 inserts are done.
                Toast.makeText(getActivity(), "Places created", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Returns 3, 1 or 2 with equal odds, for the place type of a fake favourite.
     */
    private int pickRandomPlaceType() {
        int thirdParty = 0;
        // Math.random() is below 1, so 3 × random truncates to 0, 1 or 2.
        int pickRandom = ((int) (3 * Math.random()));
        switch (pickRandom) {
            case 0:
                thirdParty = 3;
                break;
                
            case 1:
                thirdParty = 1;
                break;
                
            case 2:
            default:
                thirdParty = 2;
                break;
        }
        
        return thirdParty;
    }

    /**
     * Returns 14 fixed addresses, each built from coordinates plus fields parsed from a JSON
     * string. The caller overwrites the formatted address of each one.
     */
    private List<HailoGeocodeAddress> buildRecentAddresses() {
        List<HailoGeocodeAddress> addresses = new ArrayList<HailoGeocodeAddress>(14);

        HailoGeocodeAddress address = new HailoGeocodeAddress(null, 51.516728, -0.106694);
        address.setFieldsFromJsonString("{\"number\":\"9-13\",\"postal_code\":\"EC4A 3AF\",\"street_name\":\"St Andrew St\",\"refinement\":\"9-13\"}");
        addresses.add(address);
        
        address = new HailoGeocodeAddress(null, 51.517155, -0.111801);
        address.setFieldsFromJsonString("{\"number\":\"10\",\"postal_code\":\"EC4A 1AB\",\"street_name\":\"Furnival St\",\"refinement\":\"10\"}");
        addresses.add(address);

        address = new HailoGeocodeAddress(null, 51.520093, -0.111458);
        address.setFieldsFromJsonString("{\"administrative_area_level_3\":\"Greater London\",\"number\":\"41\",\"refinement\":\"41\",\"postal_code\":\"EC1N\",\"street_name\":\"Baldwin's Gardens\"}");
        addresses.add(address);

        address = new HailoGeocodeAddress(null, 51.521481, -0.103304);
        address.setFieldsFromJsonString("{\"number\":\"16\",\"postal_code\":\"EC1M 5HD\",\"street_name\":\"Briset St\",\"refinement\":\"16\"}");
        addresses.add(address);

        address = new HailoGeocodeAddress(null, 51.518384, -0.101544);
        address.setFieldsFromJsonString("{\"number\":\"9-10\",\"postal_code\":\"EC1A 9JR\",\"street_name\":\"W Smithfield\",\"refinement\":\"9-10\"}");
        addresses.add(address);

        address = new HailoGeocodeAddress(null, 51.521588, -0.099742);
        address.setFieldsFromJsonString("{\"number\":\"13\",\"postal_code\":\"EC1M 6AX\",\"street_name\":\"Charterhouse Square\",\"refinement\":\"13\"}");
        addresses.add(address);

        address = new HailoGeocodeAddress(null, 51.52303, -0.10442);
        address.setFieldsFromJsonString("{\"administrative_area_level_3\":\"Greater London\",\"number\":\"8\",\"street_name\":\"Aylesbury St\",\"refinement\":\"8\"}");
        addresses.add(address);

        address = new HailoGeocodeAddress(null, 51.515954, -0.104291);
        address.setFieldsFromJsonString("{\"administrative_area_level_3\":\"Greater London\",\"postal_code\":\"EC4A\",\"street_name\":\"Bear Alley\"}");
        addresses.add(address);

        address = new HailoGeocodeAddress(null, 51.514485, -0.10163);
        address.setFieldsFromJsonString("{\"number\":\"3\",\"postal_code\":\"EC4M 7BU\",\"street_name\":\"Amen Ct\",\"refinement\":\"3\"}");
        addresses.add(address);

        address = new HailoGeocodeAddress(null, 51.511734, -0.102403);
        address.setFieldsFromJsonString("{\"administrative_area_level_3\":\"Greater London\",\"number\":\"2\",\"street_name\":\"Puddle Dock\",\"refinement\":\"2\"}");
        addresses.add(address);

        address = new HailoGeocodeAddress(null, 51.518918, -0.095236);
        address.setFieldsFromJsonString("{\"administrative_area_level_3\":\"Greater London\",\"number\":\"1\",\"refinement\":\"1\",\"postal_code\":\"EC2Y\",\"street_name\":\"Monkwell Square\"}");
        addresses.add(address);

        address = new HailoGeocodeAddress(null, 51.512695, -0.111243);
        address.setFieldsFromJsonString("{\"number\":\"1A\",\"sublocality\":\"Temple\",\"refinement\":\"1A\",\"postal_code\":\"EC4Y 9AA\",\"street_name\":\"Middle Temple Ln\"}");
        addresses.add(address);

        address = new HailoGeocodeAddress(null, 51.516247, -0.110986);
        address.setFieldsFromJsonString("{\"number\":\"15-25\",\"postal_code\":\"EC4A 1DZ\",\"street_name\":\"Bream's Buildings\",\"refinement\":\"15-25\"}");
        addresses.add(address);

        address = new HailoGeocodeAddress(null, 51.520413, -0.110857);
        address.setFieldsFromJsonString("{\"administrative_area_level_3\":\"Greater London\",\"number\":\"41\",\"refinement\":\"41\",\"postal_code\":\"EC1N\",\"street_name\":\"Baldwin's Gardens\"}");
        addresses.add(address);

        return addresses;
    }
    
    /**
     * Returns the 14 fixed favourite addresses, built the same way as the recent ones and
     * relabelled by the caller.
     */
    private List<HailoGeocodeAddress> buildFavoriteAddresses() {
        List<HailoGeocodeAddress> addresses = new ArrayList<HailoGeocodeAddress>(14);

        HailoGeocodeAddress address = new HailoGeocodeAddress(null, 51.518811, -0.114634);
        address.setFieldsFromJsonString("{\"administrative_area_level_3\":\"Greater London\",\"postal_code\":\"WC1V\",\"street_name\":\"Brownlow St\"}");
        addresses.add(address);

        address = new HailoGeocodeAddress(null, 51.520627, -0.111715);
        address.setFieldsFromJsonString("{\"administrative_area_level_3\":\"Greater London\",\"number\":\"4\",\"refinement\":\"4\",\"postal_code\":\"WC1X\",\"street_name\":\"Verulam St\"}");
        addresses.add(address);

        address = new HailoGeocodeAddress(null, 51.521749, -0.106651);
        address.setFieldsFromJsonString("{\"number\":\"81-89\",\"postal_code\":\"EC1M 3LL\",\"street_name\":\"Farringdon Rd\",\"refinement\":\"81-89\"}");
        addresses.add(address);

        address = new HailoGeocodeAddress(null, 51.519105, -0.104205);
        address.setFieldsFromJsonString("{\"number\":\"47-53\",\"postal_code\":\"EC1M 6PB\",\"street_name\":\"Charterhouse St\",\"refinement\":\"47-53\"}");
        addresses.add(address);

        address = new HailoGeocodeAddress(null, 51.521802, -0.098197);
        address.setFieldsFromJsonString("{\"number\":\"26-28\",\"postal_code\":\"EC1A 4JU\",\"street_name\":\"Glasshouse Yard\",\"refinement\":\"26-28\"}");
        addresses.add(address);

        address = new HailoGeocodeAddress(null, 51.517743, -0.100514);
        address.setFieldsFromJsonString("{\"number\":\"11-12\",\"postal_code\":\"EC1A 9JR\",\"street_name\":\"W Smithfield\",\"refinement\":\"11-12\"}");
        addresses.add(address);

        address = new HailoGeocodeAddress(null, 51.513924, -0.102789);
        address.setFieldsFromJsonString("{\"administrative_area_level_3\":\"Greater London\",\"postal_code\":\"EC4M\",\"street_name\":\"Pageantmaster Ct\"}");
        addresses.add(address);

        address = new HailoGeocodeAddress(null, 51.512188, -0.108883);
        address.setFieldsFromJsonString("{\"number\":\"13\",\"sublocality\":\"Temple\",\"refinement\":\"13\",\"postal_code\":\"EC4Y 7EN\",\"street_name\":\"Kings Bench Walk\"}");
        addresses.add(address);

        address = new HailoGeocodeAddress(null, 51.516541, -0.113003);
        address.setFieldsFromJsonString("{\"administrative_area_level_3\":\"Greater London\",\"number\":\"12\",\"refinement\":\"12\",\"postal_code\":\"WC2A\",\"street_name\":\"Old Square\"}");
        addresses.add(address);

        address = new HailoGeocodeAddress(null, 51.521909, -0.115191);
        address.setFieldsFromJsonString("{\"administrative_area_level_3\":\"Greater London\",\"number\":\"1\",\"street_name\":\"John St\",\"refinement\":\"1\"}");
        addresses.add(address);

        address = new HailoGeocodeAddress(null, 51.525113, -0.103733);
        address.setFieldsFromJsonString("{\"number\":\"206-212\",\"postal_code\":\"EC1V 4PH\",\"street_name\":\"St John St\",\"refinement\":\"206-212\"}");
        addresses.add(address);

        address = new HailoGeocodeAddress(null, 51.523297, -0.090472);
        address.setFieldsFromJsonString("{\"administrative_area_level_3\":\"Greater London\",\"number\":\"6\",\"refinement\":\"6\",\"postal_code\":\"EC1Y\",\"street_name\":\"Dufferin St\"}");
        addresses.add(address);

        address = new HailoGeocodeAddress(null, 51.51371, -0.08181);
        address.setFieldsFromJsonString("{\"administrative_area_level_3\":\"Greater London\",\"number\":\"144\",\"refinement\":\"144\",\"postal_code\":\"EC3V\",\"street_name\":\"Leadenhall St\"}");
        addresses.add(address);

        address = new HailoGeocodeAddress(null, 51.510986, -0.102066);
        address.setFieldsFromJsonString("{\"administrative_area_level_3\":\"Greater London\",\"postal_code\":\"EC4V\",\"street_name\":\"Upper Thames St\"}");
        addresses.add(address);

        return addresses;
    }

    /**
     * Lists 30 labels, with "Off" at position 0. The selected position is stored as the outfit id,
     * so new labels must be added where their id falls.
     */
    private void setupBartySpinner() {
        List<String> spinnerItems = new ArrayList<String>();
        spinnerItems.add("Barty: Off");
        spinnerItems.add("Barty: Christmas");
        spinnerItems.add("Barty: Easter");
        spinnerItems.add("Barty: Valentines");
        spinnerItems.add("Barty: St Patrick");
        spinnerItems.add("Barty: Halloween");
        spinnerItems.add("Barty: Thanksgiving");
        spinnerItems.add("Barty: Election");
        spinnerItems.add("Barty: 4th July");
        spinnerItems.add("Barty: Wimbledon");
        spinnerItems.add("Barty: New Year");
        spinnerItems.add("Barty: Hurling Final");
        spinnerItems.add("Barty: Gaelic Football Final");
        spinnerItems.add("Barty: La Diada (Catalan Flag)");
        spinnerItems.add("Barty: La Mercè (Fireworks)");
        spinnerItems.add("Barty: Breast Cancer");
        spinnerItems.add("Barty: Movember");
        spinnerItems.add("Barty: Spanish Carnival Barty");
        spinnerItems.add("Barty: Sant Jordi");
        spinnerItems.add("Barty: Madrid Easter");
        spinnerItems.add("Barty: San Isidro - Chulapo");
        spinnerItems.add("Barty: 6 Nations - Rugby");
        spinnerItems.add("Barty: Daffodil Day");
        spinnerItems.add("Barty: World Cup");
        spinnerItems.add("Barty: 2014 Pride");
        spinnerItems.add("Barty: Columbus");
        spinnerItems.add("Barty: Star Wars");
        spinnerItems.add("Barty: Three Wise Men");
        spinnerItems.add("Barty: Cheltenham");
        spinnerItems.add("Barty: Spain 3 years anniversary");

        // Create an ArrayAdapter using a simple spinner layout
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item,
                spinnerItems) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                // The superclass sets the row text from the item on every call, reused views
                // included, so the "position) " prefix never builds up. For example, row 3 reads
                // "3) Barty: Valentines".
                TextView view = (TextView) super.getDropDownView(position, convertView, parent);
                view.setText(position + ") " + view.getText());

                return view;
            }
        };

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        bartyOutfitsSpinner.setAdapter(adapter);
        // The stored outfit id is used directly as the initial position.
        bartyOutfitsSpinner.setSelection(store.getDebugBartyOutfitsId());
        
        bartyOutfitsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
                // Writes the newly selected position straight to the store as the outfit id.
                store.setDebugBartyOutfitsId(position);
            }

            @Override
            public void onNothingSelected(android.widget.AdapterView<?> arg0) {
            }
        });
    }
}
