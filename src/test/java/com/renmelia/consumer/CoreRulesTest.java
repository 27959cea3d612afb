/*
 * Robolectric tests that check app rules through TestHost. They cover which city a location falls
 * in, how address templates drop parts with no value, the error code a failed network fetch
 * broadcasts, and reading home and work addresses saved under older preference keys.
 */
package com.renmelia.consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;

import com.renmelia.consumer.cities.CityRegistry;
import com.renmelia.consumer.entities.AccountDetails;
import com.renmelia.consumer.persistence.PreferencesReader;
import com.renmelia.consumer.services.requests.FetchAccountTask;
import com.renmelia.entities.HailoGeocodeAddress;
import com.renmelia.utils.LocationUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Rules of the core that every job rests on: the city at a location and the API call's result. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

    @Test
    public void cityIsTheOneWhoseRadiusHoldsTheLocation() {
        HailoApplication app = TestHost.app();
        Location tokyo = LocationUtils.createLocation(TestHost.TOKYO_LAT, TestHost.TOKYO_LNG);
        // findCityIndex returns an index into getCities(), or -1 when no city matches.
        int index = CityRegistry.findCityIndex(app, tokyo);
        assertEquals("TYO", CityRegistry.getCities()[index].getCityCode());
        // The point at 0,0 lies in no city, so the result is -1.
        assertEquals(-1, CityRegistry.findCityIndex(app, LocationUtils.createLocation(0, 0)));
    }

    @Test
    public void addressTemplateWritesTheTextBeforeEachValueOnlyWhenBothSidesHaveOne() {
        HailoGeocodeAddress address = new HailoGeocodeAddress();
        address.putField(HailoGeocodeAddress.STREET_NAME, "Calle Betis");
        address.putField(HailoGeocodeAddress.LOCALITY, "Sevilla");
        // Each bracket is a group whose parts are joined by the text between them. A part with no
        // value drops its joining text. The groups are then joined by ", ".
        String template = "(@streetName, @streetNumber), (@postCode @locality)";
        // Without a number or postcode, each group keeps one value and neither ", " nor " " is
        // left over: the result is "Calle Betis" plus "Sevilla".
        assertEquals("Calle Betis, Sevilla", address.format(template));
        address.putField(HailoGeocodeAddress.NUMBER, "30");
        address.putField(HailoGeocodeAddress.POSTAL_CODE, "41010");
        // With all four values, every joining text is written.
        assertEquals("Calle Betis, 30, 41010 Sevilla", address.format(template));
    }

    @Test
    public void ioFailureReachesTheCallerAsMinusOneAfterTheRetries() throws Exception {
        final List<Integer> codes = new ArrayList<>();
        // Listens for the same action name that the task is given below, and records its error
        // extra. A missing extra reads as 0.
        TestHost.app().getBroadcastManager().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                codes.add(intent.getIntExtra("com.renmelia.consumer.broadcast.broadcast_error_key", 0));
            }
        }, new IntentFilter("fetch"));
        // The app points at a server that has stopped: the connection fails each time.
        TestHost.startServer().stop();
        // The task reports its result as a broadcast on the action "fetch".
        new FetchAccountTask(TestHost.app(), "fetch").execute();
        // Waits up to 20 seconds for exactly one broadcast. The test fails if none arrives in
        // time.
        assertTrue(TestHost.runUntil(() -> codes.size() == 1, 20000));
        assertEquals(-1, (int) codes.get(0));
    }

    /** An account stored by an older version, read at the upgrade that moves home and work per city. */
    @Test
    public void olderVersionsHomeAndWorkAreReadUnderTheirOwnKeys() {
        // A separate preferences file, so data stored by other tests does not mix in.
        SharedPreferences old = TestHost.app().getSharedPreferences("older_version", Context.MODE_PRIVATE);
        // commit writes synchronously, so the reader below sees both keys.
        old.edit().putString("AccountDetailsHomeAddress", "{\"formattedAddress\":\"Shibuya\",\"latitude\":35.658,\"longitude\":139.7016}")
                .putString("AccountDetailsWorkAddress", "{\"formattedAddress\":\"Marunouchi\",\"latitude\":35.6812,\"longitude\":139.7671}")
                .commit();
        AccountDetails account = new PreferencesReader(old).getAccountDetails();
        // Both old addresses lie in Tokyo, and each comes back as the address for the city code
        // TYO.
        assertEquals("Shibuya", account.getHomeAddressForCity("TYO").getFormattedAddress());
        assertEquals("Marunouchi", account.getWorkAddressForCity("TYO").getFormattedAddress());
    }
}
