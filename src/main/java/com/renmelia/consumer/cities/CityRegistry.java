package com.renmelia.consumer.cities;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.entities.flags.Flags;
import com.renmelia.consumer.persistence.CustomerPreferences;

import java.util.Arrays;
import java.util.List;

/**
 * The cities the app serves, which of them is current, and the countries they lie in. The
 * current city is the one whose index the preferences hold; before any city has been matched to
 * the user's location, the first city stands in.
 */
public class CityRegistry {

    /**
     * Application context, also used by CityData to resolve city strings.
     */
    static Context context;

    private static CustomerPreferences settings;

    private static CityConfig[] cities;

    private static final List<PhoneNumber> COUNTRIES = Arrays.asList(
            new PhoneNumber("JP", "JPY", "+81", "0", "[1-9]\\d{8,9}"),
            new PhoneNumber("SG", "SGD", "+65", "", "[3689]\\d{7}"),
            new PhoneNumber("ES", "EUR", "+34", "", "[6-9]\\d{8}"));

    /**
     * Loads every city's configuration. Must run before any other call.
     */
    public static void init(HailoApplication application, CustomerPreferences preferences) {
        context = application;
        settings = preferences;
        cities = new CityConfig[] {
                new TokyoCity(application),
                new SingaporeCity(application),
                new ValenciaCity(application),
                new SevillaCity(application),
                new ZaragozaCity(application) };
    }

    /**
     * The application context given to init.
     */
    public static Context getContext() {
        return context;
    }

    public static CityConfig[] getCities() {
        return cities;
    }

    public static CityConfig[] getAllCities() {
        return cities;
    }

    /**
     * Returns the current city.
     */
    public static CityConfig getCurrentCity() {
        int index = settings.getCurrentCityIndex();
        return cities[index < 0 ? 0 : index];
    }

    public static CityConfig getCurrentCity(HailoApplication application) {
        return getCurrentCity();
    }

    public static CityConfig getInstance(HailoApplication application) {
        return getCurrentCity();
    }

    public static CityConfig get(HailoApplication application) {
        return getCurrentCity();
    }

    public static CityConfig getConfig(HailoApplication application) {
        return getCurrentCity();
    }

    public static CityConfig getCityConfig(HailoApplication application) {
        return getCurrentCity();
    }

    public static CityConfig getCurrentConfig(HailoApplication application) {
        return getCurrentCity();
    }

    public static CityConfig getCurrent(HailoApplication application) {
        return getCurrentCity();
    }

    public static CityConfig forApplication(HailoApplication application) {
        return getCurrentCity();
    }

    /**
     * Index of the city with the given code in getCities(), or -1.
     */
    public static int indexOf(String cityCode) {
        for (int i = 0; i < cities.length; i++) {
            if (cities[i].getCityCode().equals(cityCode)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the city with the given code, or null.
     */
    public static CityConfig findCity(String cityCode) {
        int index = indexOf(cityCode);
        return index < 0 ? null : cities[index];
    }

    public static CityConfig getCityConfig(String cityCode) {
        return findCity(cityCode);
    }

    /**
     * Returns the city with the given id (CityConfig.getCityId), or null.
     */
    public static CityConfig getCityById(int cityId) {
        for (CityConfig city : cities) {
            if (city.getCityId() == cityId) {
                return city;
            }
        }
        return null;
    }

    /**
     * Returns the id of the city at the point, or -1 if no city holds it.
     */
    public static int findCityIdAt(LatLng point) {
        int index = indexAt(point.latitude, point.longitude);
        return index < 0 ? -1 : cities[index].getCityId();
    }

    /**
     * Returns the index of the city at the location, or -1 if no city holds it.
     */
    public static int findCityIndex(HailoApplication application, Location location) {
        return indexAt(location.getLatitude(), location.getLongitude());
    }

    /**
     * Of the cities whose radius around their centre holds the point, the nearest; -1 if none.
     */
    private static int indexAt(double latitude, double longitude) {
        int nearest = -1;
        float nearestDistance = Float.MAX_VALUE;
        for (int i = 0; i < cities.length; i++) {
            float distance = distanceMeters(cities[i], latitude, longitude);
            if (distance <= cities[i].getCentroidRadiusMeters() && distance < nearestDistance) {
                nearest = i;
                nearestDistance = distance;
            }
        }
        return nearest;
    }

    private static float distanceMeters(CityConfig city, double latitude, double longitude) {
        Location centre = city.getCentroid();
        float[] result = new float[1];
        Location.distanceBetween(latitude, longitude, centre.getLatitude(), centre.getLongitude(), result);
        return result[0];
    }

    /**
     * Whether the location lies within the city's radius.
     */
    public static boolean isWithinCity(CityConfig city, Location location) {
        return distanceMeters(city, location.getLatitude(), location.getLongitude())
                <= city.getCentroidRadiusMeters();
    }

    /**
     * Whether the location lies within the city's region rectangle.
     */
    public static boolean isInRegion(CityConfig city, Location location) {
        return city.getRegionRect().contains(new LatLng(location.getLatitude(), location.getLongitude()));
    }

    /**
     * The string resource ids of the cities' names, in getCities() order.
     */
    public static int[] getCityNameIds() {
        int[] ids = new int[cities.length];
        for (int i = 0; i < cities.length; i++) {
            ids[i] = cities[i].data().getNameResId();
        }
        return ids;
    }

    /**
     * The current city's locale, e.g. "ja_JP".
     */
    public static String getLocale() {
        return getCurrentCity().getLocale().toString();
    }

    /**
     * Keeps the list of enabled cities the server sent with the flags.
     */
    public static void setFlags(HailoApplication application, Flags flags) {
        application.getSettings().setEnabledCities(flags.getEnabledCities());
    }

    /**
     * The country of the city with the given code, or null for an unknown city.
     */
    public static PhoneNumber lookup(String cityCode) {
        CityConfig city = findCity(cityCode);
        return city == null ? null : getPhoneNumber(city.data().getCountryIso());
    }

    /**
     * The country with the given ISO code (any case), or null.
     */
    public static PhoneNumber getPhoneNumber(String countryCode) {
        for (PhoneNumber country : COUNTRIES) {
            if (country.getCountryCode().equalsIgnoreCase(countryCode)) {
                return country;
            }
        }
        return null;
    }

    public static PhoneNumber fromCountryCode(String countryCode) {
        return getPhoneNumber(countryCode);
    }

    public static PhoneNumber forCountryCode(String countryCode) {
        return getPhoneNumber(countryCode);
    }

    /**
     * The first country that charges in the given currency, or null.
     */
    public static CountryConfig getCountryByCurrency(String currencyCode) {
        for (PhoneNumber country : COUNTRIES) {
            if (country.getCurrencyCode().equals(currencyCode)) {
                return country;
            }
        }
        return null;
    }

    /**
     * Every country a phone number may belong to.
     */
    public static List<PhoneNumber> getCountries(Context context) {
        return COUNTRIES;
    }

    public static List<PhoneNumber> getAll(Context context) {
        return COUNTRIES;
    }
}
