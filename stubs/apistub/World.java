/*
 * Part of the API stand-in (see ApiStubServer): the data the server knows (cities with their
 * tariffs, the taxi fleet, the gazetteer, the catalog of promo codes, shops and A/B tests),
 * distances and fares, and the geocoding answers: /geocode/* of the API and the Google-style
 * /maps/api/place/* and /maps/api/geocode/json calls (no envelope, string "status").
 */
package apistub;

import static apistub.ApiStubServer.arr;
import static apistub.ApiStubServer.obj;
import static apistub.ApiStubServer.ok;

import apistub.ApiStubServer.Req;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Loads cities, the catalog, the fleet and the gazetteer from class-path resources in the
 * constructor, then answers fare, city and geocoding questions from that in-memory data. Reverse
 * lookups take the nearest gazetteer entry, but only when the point lies within the nearest city's
 * radius. Forward lookups keep entries whose accent-folded text contains every query word, sorted
 * by straight-line distance and cut to a limit. Travel times scale the haversine distance by 1.3
 * and assume 24 km/h. Fares are rounded to the city's divisor. register wires these lookups to the
 * server's routes.
 */
final class World {

    static final class City {
        int id;
        String code, name, country, cc, currency;
        int divisor;
        double lat, lng, radiusKm;
        Tariff tariff;
        Map<String, Double> serviceTypes;
        List<Place> places;
    }

    static final class Tariff {
        double base, perkm, permin, minimum, bookingCharge, prebookCharge, cancellationCharge;
    }

    static final class Place {
        String code, name, category;
        double latitude, longitude;
    }

    static final class Driver {
        String id, city, name, phone, make, colour, registration, baseName, baseLicense, serviceType, shortcode;
        double rating, lat, lng;
        boolean accessible;
        int major, minor;
        /** Order the driver is busy with, or null when free. */
        String busyWith;
    }

    static final class Addr {
        int index;
        String city, name, number, street, hood, locality, postcode, country, cc;
        double lat, lng;
        List<String> types;

        String formatted() {
            StringBuilder sb = new StringBuilder();
            for (String part : new String[]{name, join(" ", number, street), join(" ", postcode, locality), country}) {
                if (!part.isEmpty()) {
                    sb.append(sb.length() > 0 ? ", " : "").append(part);
                }
            }
            return sb.toString();
        }

        String placeId() {
            return "gz-" + index;
        }
    }

    final List<City> cities = new ArrayList<City>();
    final JsonObject cityData;
    final JsonObject catalog;
    final List<Driver> fleet = new ArrayList<Driver>();
    final List<Addr> gazetteer = new ArrayList<Addr>();
    /** A/B test version, sent as "ab" in /customer/neardrivers. */
    final long abTimestamp = System.currentTimeMillis() / 1000;

    World() throws IOException {
        cityData = JsonParser.parseString(resource("cities.json")).getAsJsonObject();
        for (JsonElement e : cityData.getAsJsonArray("cities")) {
            cities.add(ApiStubServer.GSON.fromJson(e, City.class));
        }
        catalog = JsonParser.parseString(resource("catalog.json")).getAsJsonObject();
        for (String[] f : rows("fleet.tsv")) {
            Driver d = new Driver();
            d.id = f[0];
            d.city = f[1];
            d.name = f[2];
            d.phone = f[3];
            d.rating = Double.parseDouble(f[4]);
            d.make = f[5];
            d.colour = f[6];
            d.registration = f[7];
            d.baseName = f[8];
            d.baseLicense = f[9];
            d.serviceType = f[10];
            d.lat = Double.parseDouble(f[11]);
            d.lng = Double.parseDouble(f[12]);
            d.accessible = "1".equals(f[13]);
            d.shortcode = f[14];
            d.major = Integer.parseInt(f[15]);
            d.minor = Integer.parseInt(f[16]);
            fleet.add(d);
        }
        for (String[] f : rows("gazetteer.tsv")) {
            Addr a = new Addr();
            a.index = gazetteer.size();
            a.city = f[0];
            a.lat = Double.parseDouble(f[1]);
            a.lng = Double.parseDouble(f[2]);
            a.name = f[3];
            a.number = f[4];
            a.street = f[5];
            a.hood = f[6];
            a.locality = f[7];
            a.postcode = f[8];
            a.country = f[9];
            a.cc = f[10];
            a.types = Arrays.asList(f[11].split(","));
            gazetteer.add(a);
        }
    }

    private static String resource(String name) throws IOException {
        InputStream in = World.class.getResourceAsStream("/apistub/" + name);
        if (in == null) {
            throw new IOException("missing class-path resource /apistub/" + name);
        }
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                b.write(buf, 0, n);
            }
            return new String(b.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    /** Tab-separated rows, "#" lines skipped, missing trailing cells as "". */
    private static List<String[]> rows(String name) throws IOException {
        List<String[]> out = new ArrayList<String[]>();
        for (String line : resource(name).split("\n")) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                out.add(Arrays.copyOf(line.replace("\r", "").split("\t", -1), 17));
            }
        }
        for (String[] row : out) {
            for (int i = 0; i < row.length; i++) {
                row[i] = row[i] == null ? "" : row[i].trim();
            }
        }
        return out;
    }

    static String join(String sep, String a, String b) {
        return a.isEmpty() ? b : b.isEmpty() ? a : a + sep + b;
    }

    // ---- cities, distances, fares

    City byCode(String code) {
        for (City c : cities) {
            if (c.code.equalsIgnoreCase(code)) {
                return c;
            }
        }
        return null;
    }

    City nearestCity(double lat, double lng) {
        City best = cities.get(0);
        for (City c : cities) {
            if (km(lat, lng, c.lat, c.lng) < km(lat, lng, best.lat, best.lng)) {
                best = c;
            }
        }
        return best;
    }

    /** The request's city: the numeric "city" parameter, else the one nearest its coordinates. */
    City city(Req r) {
        int id = r.i("city", -1);
        for (City c : cities) {
            if (c.id == id) {
                return c;
            }
        }
        double[] at = where(r);
        return at == null ? cities.get(0) : nearestCity(at[0], at[1]);
    }

    /** Pickup position of a request: coord, pickup_latitude/longitude, or the sensed location. */
    static double[] where(Req r) {
        double[] at = r.ll("coord");
        if (at == null) {
            at = r.ll("pickup_latitude", "pickup_longitude");
        }
        if (at == null) {
            at = r.ll("latitude", "longitude");
        }
        return at != null ? at : r.ll("sensed_latitude", "sensed_longitude");
    }

    static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Minutes by road for a straight-line distance: 1.3 times longer, at 24 km/h; at least 1. */
    static int minutes(double km) {
        return Math.max(1, (int) Math.round(km * 1.3 / 24 * 60));
    }

    /** Metered fare in major units for a straight-line distance, per city tariff and service type. */
    double fare(City c, String serviceType, double km) {
        Double mult = c.serviceTypes.get(serviceType);
        double m = mult == null ? 1 : mult;
        Tariff t = c.tariff;
        double v = m * Math.max(t.minimum, t.base + t.perkm * km * 1.3 + t.permin * minutes(km));
        return Math.round(v * c.divisor) / (double) c.divisor;
    }

    /** Amount in minor units (cents), as fare estimates and place fares carry them. */
    static long minor(City c, double amount) {
        return Math.round(amount * c.divisor);
    }

    /** CHARGES of a city (API.md §3.3). */
    JsonObject charges(City c) {
        JsonObject o = cityData.getAsJsonObject("charges").deepCopy();
        o.addProperty("city", c.code);
        o.addProperty("currency", c.currency);
        o.addProperty("bookingCharge", c.tariff.bookingCharge);
        o.addProperty("earlyScrubCharge", 0);
        o.addProperty("scrubCharge", c.tariff.cancellationCharge);
        return o;
    }

    /** Changing the tariff data changes the hash, so the app refreshes its pricing. */
    static String pricingHash(City c, String serviceType) {
        return Integer.toHexString((c.code + serviceType + ApiStubServer.GSON.toJson(c.tariff) + c.serviceTypes).hashCode());
    }

    boolean declined(String cardNumber) {
        return cardIn("declinedCards", cardNumber);
    }

    /** Whether a card list of the catalog (declinedCards, lowFundsCards) holds this number. */
    boolean cardIn(String list, String cardNumber) {
        for (JsonElement e : catalog.getAsJsonArray(list)) {
            if (e.getAsString().equals(cardNumber)) {
                return true;
            }
        }
        return false;
    }

    // ---- gazetteer

    Addr nearest(double lat, double lng) {
        Addr best = null;
        for (Addr a : gazetteer) {
            if (best == null || km(lat, lng, a.lat, a.lng) < km(lat, lng, best.lat, best.lng)) {
                best = a;
            }
        }
        return best;
    }

    /** The nearest entry, or null outside every city (where the gazetteer knows no address). */
    Addr covering(double lat, double lng) {
        City c = nearestCity(lat, lng);
        return km(lat, lng, c.lat, c.lng) > c.radiusKm ? null : nearest(lat, lng);
    }

    /**
     * Gazetteer entries matching every word of the query, nearest to "near" first; "within" (a
     * city code, a locality name or a country code) narrows them when given.
     */
    List<Addr> search(String query, String within, final double[] near, int limit) {
        List<Addr> out = new ArrayList<Addr>();
        String[] words = fold(query == null ? "" : query).split("[\\s,]+");
        for (Addr a : gazetteer) {
            String text = fold(a.formatted() + " " + a.hood + " " + a.city);
            boolean all = within == null || a.city.equalsIgnoreCase(within) || a.cc.equalsIgnoreCase(within)
                    || fold(a.locality).equals(fold(within));
            for (String w : words) {
                all &= text.contains(w);
            }
            if (all && words.length > 0 && !words[0].isEmpty()) {
                out.add(a);
            }
        }
        if (near != null) {
            Collections.sort(out, Comparator.comparingDouble((Addr a) -> km(near[0], near[1], a.lat, a.lng)));
        }
        return out.size() > limit ? out.subList(0, limit) : out;
    }

    private static String fold(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    Addr byPlaceId(String id) {
        for (Addr a : gazetteer) {
            if (a.placeId().equals(id)) {
                return a;
            }
        }
        return null;
    }

    /** GOOGLERESULT (API.md §3.7). */
    static JsonObject google(Addr a) {
        JsonArray comps = new JsonArray();
        if (!a.name.isEmpty()) {
            comps.add(component(a.name, a.name, "point_of_interest", "establishment"));
        }
        if (!a.number.isEmpty()) {
            comps.add(component(a.number, a.number, "street_number"));
        }
        comps.add(component(a.street, a.street, "route"));
        comps.add(component(a.hood, a.hood, "neighborhood", "political"));
        comps.add(component(a.hood, a.hood, "sublocality", "sublocality_level_1", "political"));
        comps.add(component(a.locality, a.locality, "locality", "political"));
        comps.add(component(a.postcode, a.postcode, "postal_code"));
        comps.add(component(a.country, a.cc, "country", "political"));
        boolean exact = a.types.contains("street_address");
        return obj("address_components", comps, "formatted_address", a.formatted(),
                "geometry", obj("location", obj("lat", a.lat, "lng", a.lng),
                        "location_type", exact ? "ROOFTOP" : "GEOMETRIC_CENTER"),
                "place_id", a.placeId(), "types", a.types);
    }

    private static JsonObject component(String longName, String shortName, String... types) {
        return obj("long_name", longName, "short_name", shortName, "types", types);
    }

    /** NOMINATIM item (API.md §3.8). */
    static JsonObject osm(Addr a) {
        JsonObject address = obj("road", a.street, "neighbourhood", a.hood, "suburb", a.hood, "city", a.locality,
                "postcode", a.postcode, "country", a.country, "country_code", a.cc.toLowerCase(Locale.ROOT));
        if (!a.number.isEmpty()) {
            address.addProperty("house_number", a.number);
        }
        if (!a.name.isEmpty()) {
            address.addProperty("attraction", a.name);
        }
        return obj("display_name", a.formatted(), "lat", String.valueOf(a.lat), "lon", String.valueOf(a.lng),
                "place_id", a.index, "address", address);
    }

    /** ADDR, the app's own address JSON (API.md §3.6). */
    static JsonObject placemark(Addr a) {
        JsonObject o = obj("formattedAddress", a.formatted(), "latitude", a.lat, "longitude", a.lng,
                "googlePlaceTypes", a.types, "streetName", a.street, "streetNameShort", a.street,
                "neighborhood", a.hood, "subLocality", a.hood, "locality", a.locality, "postCode", a.postcode,
                "countryName", a.country, "countryCode", a.cc);
        if (!a.number.isEmpty()) {
            o.addProperty("streetNumber", a.number);
        }
        if (!a.name.isEmpty()) {
            o.addProperty("buildingName", a.name);
            o.addProperty("placeName", a.name);
        }
        return o;
    }

    // ---- geocoding handlers

    void register(ApiStubServer s) {
        // Gives at most one result, the single nearest entry, whereas the public reverse geocoding
        // service lists several results for a point, from street address up to country.
        s.on("GET", "/geocode/googlereverse", r -> {
            double[] at = r.ll("latitude", "longitude");
            JsonArray results = new JsonArray();
            Addr a = at == null ? null : covering(at[0], at[1]);
            if (a != null) {
                results.add(google(a));
            }
            return withResponse(obj("status", results.size() > 0 ? "OK" : "ZERO_RESULTS", "results", results));
        });
        s.on("GET", "/geocode/osmreverse", r -> {
            double[] at = r.ll("lat", "lon");
            Addr a = at == null ? null : covering(at[0], at[1]);
            return withResponse(a == null ? null : osm(a));
        });
        s.on("GET", "/geocode/osmforward", r -> {
            List<JsonObject> list = new ArrayList<JsonObject>();
            City c = city(r);
            String within = r.s("city", "").matches("\\d*") ? r.s("countrycodes") : r.s("city");
            for (Addr a : search(r.s("street", r.s("q")), within, new double[]{c.lat, c.lng}, r.i("limit", 10))) {
                list.add(osm(a));
            }
            return withResponse(arr(list));
        });
        s.on("GET", "/geocode/search", r -> {
            List<JsonObject> list = new ArrayList<JsonObject>();
            String country = r.s("components", "").replaceAll("^country:([^|]*).*$", "$1");
            for (Addr a : search(r.s("address"), country.isEmpty() ? null : country, near(r), 10)) {
                list.add(placemark(a));
            }
            return ok(obj("placemarks", arr(list), "googleforward", new JsonArray()));
        });
        s.on("POST", "/geocode/usage", r -> {
            s.record("geocode-usage", r.p);
            return ok(null);
        });
        // No key parameter is checked here, while the public Geocoding API refuses keyless calls
        // with REQUEST_DENIED. A call with neither latlng nor address gets ZERO_RESULTS here,
        // where the public service answers INVALID_REQUEST.
        s.on("GET", "/maps/api/geocode/json", r -> {
            List<JsonObject> list = new ArrayList<JsonObject>();
            double[] at = r.ll("latlng");
            if (at != null) {
                Addr a = covering(at[0], at[1]);
                if (a != null) {
                    list.add(google(a));
                }
            } else {
                for (Addr a : search(r.s("address"), null, near(r), 10)) {
                    list.add(google(a));
                }
            }
            return google(list, "results");
        });
        s.on("GET", "/maps/api/place/autocomplete/json", r -> {
            List<JsonObject> list = new ArrayList<JsonObject>();
            String input = r.s("input", "");
            for (Addr a : search(input, null, near(r), 5)) {
                String d = a.formatted();
                JsonArray terms = new JsonArray();
                int offset = 0;
                for (String t : d.split(", ")) {
                    terms.add(obj("offset", offset, "value", t));
                    offset += t.length() + 2;
                }
                int at = fold(d).indexOf(fold(input).split("[\\s,]+")[0]);
                JsonArray matched = new JsonArray();
                if (at >= 0) {
                    matched.add(obj("offset", at, "length", fold(input).split("[\\s,]+")[0].length()));
                }
                list.add(obj("description", d, "place_id", a.placeId(), "matched_substrings", matched,
                        "terms", terms, "types", a.types));
            }
            return google(list, "predictions");
        });
        // Results stop at 20 and no next_page_token is ever sent, while the public Nearby Search
        // lets a caller page past the first 20 results with that token.
        s.on("GET", "/maps/api/place/nearbysearch/json", r -> {
            List<JsonObject> list = new ArrayList<JsonObject>();
            double[] at = r.ll("location");
            double radiusKm = r.d("radius", 1500) / 1000;
            if (at != null) {
                List<Addr> all = new ArrayList<Addr>(gazetteer);
                Collections.sort(all, Comparator.comparingDouble((Addr a) -> km(at[0], at[1], a.lat, a.lng)));
                for (Addr a : all) {
                    if (km(at[0], at[1], a.lat, a.lng) <= radiusKm && list.size() < 20) {
                        list.add(obj("geometry", obj("location", obj("lat", a.lat, "lng", a.lng)),
                                "place_id", a.placeId(), "name", a.name.isEmpty() ? join(" ", a.number, a.street) : a.name,
                                "vicinity", join(", ", join(" ", a.number, a.street), a.locality),
                                "formatted_address", a.formatted(), "types", a.types));
                    }
                }
            }
            return google(list, "results");
        });
        s.on("GET", "/maps/api/place/details/json", r -> {
            Addr a = byPlaceId(r.s("placeid", r.s("place_id", "")));
            if (a == null) {
                return obj("status", r.s("placeid", r.s("place_id")) == null ? "INVALID_REQUEST" : "NOT_FOUND");
            }
            JsonObject result = google(a);
            result.addProperty("name", a.name.isEmpty() ? join(" ", a.number, a.street) : a.name);
            return obj("status", "OK", "result", result);
        });
    }

    private static JsonObject withResponse(JsonElement response) {
        JsonObject o = ok(null);
        ApiStubServer.put(o, "response", response);
        return o;
    }

    private static JsonObject google(List<JsonObject> list, String key) {
        return obj("status", list.isEmpty() ? "ZERO_RESULTS" : "OK", key, arr(list));
    }

    /** Where to rank results from: location or sensed location. */
    private static double[] near(Req r) {
        double[] at = r.ll("location");
        return at != null ? at : where(r);
    }
}
