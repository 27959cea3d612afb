/*
 * Part of the API stand-in (see ApiStubServer): nearby drivers, fare estimates, quotes and
 * orders, the dispatcher that moves an order through its states (allocated, arrived, on board,
 * completed, charged) and tells the app over the live-update stream, driver tracking,
 * prebookings, trip history and pay-in-taxi (merchants, beacons, check-in).
 */
package apistub;

import static apistub.ApiStubServer.arr;
import static apistub.ApiStubServer.obj;
import static apistub.ApiStubServer.ok;
import static apistub.World.km;
import static apistub.World.minor;
import static apistub.World.minutes;

import apistub.Accounts.Card;
import apistub.Accounts.Customer;
import apistub.ApiStubServer.ApiError;
import apistub.ApiStubServer.Req;
import apistub.World.Addr;
import apistub.World.City;
import apistub.World.Driver;
import apistub.World.Tariff;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Rides {

    static final class Order {
        String id, customerId, city, serviceType, paymentType, cardId, note, reference, costcentre, tripType, flightNo;
        /** Server state as the app reads it (API.md §3.2). */
        String state = "customer-accept";
        /** Prebooking status (open, accepted, activated, completed, cancelled), null for a ride now. */
        String pbStatus;
        String pickupAddress, pickupName, pickupDirections, destAddress, dropAddress;
        double[] pickup, dest, drop;
        boolean accepted, accessible, enableCredits, paid;
        int passengers, autotip, tip = -1, eta;
        long created, acceptedAt, arrivedAt, pickupTime, lastStep, finishedAt;
        Driver driver;
        /** The leg the driver is on: from, to, start time and length in minutes. */
        double[] legFrom, legTo;
        long legStart;
        int legMinutes;
        double fare, tipAmount, credit, bookingCharge, cancellationCharge;
    }

    private final ApiStubServer s;
    private final World world;
    private final Accounts accounts;
    private final Map<String, Order> orders = new LinkedHashMap<String, Order>();
    private String lastId;
    private int seq;

    Rides(ApiStubServer s) {
        this.s = s;
        this.world = s.world;
        this.accounts = s.accounts;
    }

    String lastOrderId() {
        return lastId;
    }

    private static boolean terminal(Order o) {
        return "driver-payment".equals(o.state) || "customer-scrub".equals(o.state) || "no-drivers".equals(o.state)
                || "cancelled".equals(o.pbStatus);
    }

    private static boolean waitingPrebook(Order o) {
        return "accepted".equals(o.pbStatus);
    }

    /**
     * Running orders (activejobs: accepted quotes, check-ins, activated prebookings) or
     * prebookings still to come (upcoming) of the customer.
     */
    List<String> jobIds(Customer c, boolean upcoming) {
        List<String> ids = new ArrayList<String>();
        for (Order o : orders.values()) {
            boolean wanted = upcoming ? waitingPrebook(o) : o.accepted && !waitingPrebook(o);
            if (o.customerId.equals(c.id) && !terminal(o) && wanted) {
                ids.add(o.id);
            }
        }
        return ids;
    }

    void markPaid(String job, Card card) {
        Order o = orders.get(job);
        if (o != null) {
            o.paid = true;
            o.cardId = card.id;
        }
    }

    private Order find(Customer c, String id) {
        Order o = id == null ? null : orders.get(id);
        if (o == null || !o.customerId.equals(c.id)) {
            throw new ApiError(5);
        }
        return o;
    }

    // ---- dispatcher

    /** Time-driven dispatcher: each running order moves once per step period. */
    void tick(long now, long step) {
        for (Order o : new ArrayList<Order>(orders.values())) {
            boolean due = waitingPrebook(o) ? now >= o.pickupTime * 1000 - 15 * 60000
                    : o.accepted && !terminal(o) && now - o.lastStep >= step;
            if (due) {
                step(o, now);
            }
        }
    }

    String advance(String id, long now) {
        Order o = orders.get(id);
        return o == null ? null : step(o, now);
    }

    private String step(Order o, long now) {
        Customer c = accounts.byId(o.customerId);
        City city = world.byCode(o.city);
        if (o.pbStatus != null && !"activated".equals(o.pbStatus)) {
            if (waitingPrebook(o)) {
                o.pbStatus = "activated";
                o.accepted = true;
                o.lastStep = now;
            }
            return o.state;
        }
        Driver d = o.driver;
        switch (o.state) {
            case "customer-accept":
                if (!o.accepted) {
                    return o.state;
                }
                d = nearestFree(city, o.pickup, o.serviceType, o.accessible);
                if (d == null) {
                    o.state = "no-drivers";
                    o.finishedAt = now;
                    accounts.settleCredit(c, o.id, 0);
                    s.push(c, message(o, "customer-job-details", "ok", false));
                    break;
                }
                d.busyWith = o.id;
                o.driver = d;
                o.eta = minutes(km(d.lat, d.lng, o.pickup[0], o.pickup[1]));
                leg(o, new double[]{d.lat, d.lng}, o.pickup, o.eta, now);
                o.acceptedAt = now;
                o.state = "driver-accept";
                s.push(c, message(o, "customer-job-details", "ok", true, "eta", o.eta,
                        "service_type", d.serviceType, "job_service_type", o.serviceType));
                break;
            case "driver-accept":
                moveDriver(o, o.pickup);
                o.arrivedAt = now;
                o.state = "driver-arrived";
                s.push(c, message(o, "driver-arrived", "lat", String.valueOf(o.pickup[0]),
                        "lon", String.valueOf(o.pickup[1])));
                break;
            case "driver-arrived":
                if (o.drop == null) {
                    dropAt(o, o.dest, o.destAddress);
                }
                leg(o, o.pickup, o.drop, minutes(km(o.pickup[0], o.pickup[1], o.drop[0], o.drop[1])), now);
                o.state = "driver-pob";
                s.push(c, message(o, "driver-pob"));
                break;
            case "driver-pob":
                moveDriver(o, o.drop);
                o.fare = world.fare(city, o.serviceType, km(o.pickup[0], o.pickup[1], o.drop[0], o.drop[1]));
                o.state = "driver-clear";
                s.push(c, message(o, "driver-clear"));
                break;
            case "driver-clear":
                pay(o, c, city, now);
                break;
            default:
                return o.state;
        }
        o.lastStep = now;
        return o.state;
    }

    private void pay(Order o, Customer c, City city, long now) {
        boolean byCard = "card".equals(o.paymentType);
        int tipPercent = o.tip >= 0 ? o.tip : o.autotip;
        o.tipAmount = byCard ? Math.round(o.fare * tipPercent / 100 * city.divisor) / (double) city.divisor : 0;
        o.bookingCharge = city.tariff.bookingCharge + (o.pbStatus != null ? city.tariff.prebookCharge : 0);
        // The credit held since the booking, as the order carried it, up to the total.
        double due = Math.max(0, o.fare + o.tipAmount + o.bookingCharge - o.credit);
        accounts.settleCredit(c, o.id, now);
        Card card = byCard ? c.cards.get(o.cardId) : null;
        String text;
        if (!byCard) {
            o.paid = true;
            text = "Please pay the driver " + Accounts.money(due) + " " + city.currency + ".";
        } else if (accounts.charge(card)) {
            o.paid = true;
            text = Accounts.money(due) + " " + city.currency + " charged to " + card.label() + ".";
        } else {
            accounts.addPending(c, card, o.id, city, due);
            text = "The payment of " + Accounts.money(due) + " " + city.currency + " was declined.";
        }
        o.state = "driver-payment";
        o.finishedAt = now;
        if ("activated".equals(o.pbStatus)) {
            o.pbStatus = "completed";
        }
        release(o);
        s.push(c, message(o, "driver-payment", "m", byCard ? "cd" : "ch", "message", text,
                "b", Accounts.money(o.fare) + ", " + Accounts.money(o.tipAmount),
                "fleet_fee", "0.00", "time", now, "c", card == null ? null : card.label()));
    }

    private static JsonObject message(Order o, String type, Object... kv) {
        JsonObject m = obj("type", type, "oid", o.id, "orderId", o.id, "driverIndex", 1);
        for (int i = 0; i < kv.length; i += 2) {
            ApiStubServer.put(m, (String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private static void leg(Order o, double[] from, double[] to, int minutes, long now) {
        o.legFrom = from;
        o.legTo = to;
        o.legStart = now;
        o.legMinutes = minutes;
    }

    private static void moveDriver(Order o, double[] to) {
        o.legFrom = null;
        if (o.driver != null) {
            o.driver.lat = to[0];
            o.driver.lng = to[1];
        }
    }

    /** A booking by card that asks for credits holds one, which its order carries from then on. */
    private void holdCredit(Order o, Customer c, City city, long now) {
        accounts.settleCredit(c, o.id, 0);
        o.credit = "card".equals(o.paymentType) && o.enableCredits ? accounts.holdCredit(c, city, o.id, estimate(o, city), now) : 0;
    }

    /** The fare estimate for the booked route, as /quote/estimate gives it; none without a destination. */
    private double estimate(Order o, City city) {
        return o.dest == null ? 0 : world.fare(city, o.serviceType, km(o.pickup[0], o.pickup[1], o.dest[0], o.dest[1]));
    }

    private static void release(Order o) {
        if (o.driver != null && o.id.equals(o.driver.busyWith)) {
            o.driver.busyWith = null;
        }
    }

    /** Destination, or else the gazetteer address of the city closest to 3 km away. */
    private void dropAt(Order o, double[] at, String address) {
        if (at == null) {
            Addr best = null;
            for (Addr a : world.gazetteer) {
                if (a.city.equals(o.city) && (best == null || Math.abs(km(o.pickup[0], o.pickup[1], a.lat, a.lng) - 3)
                        < Math.abs(km(o.pickup[0], o.pickup[1], best.lat, best.lng) - 3))) {
                    best = a;
                }
            }
            at = new double[]{best.lat, best.lng};
            address = best.formatted();
        }
        o.drop = at;
        o.dropAddress = address != null ? address : world.nearest(at[0], at[1]).formatted();
    }

    /** Where the driver is now and the minutes to the leg's end. */
    private static double[] position(Order o, long now) {
        if (o.legFrom == null || o.legMinutes <= 0) {
            return new double[]{o.driver.lat, o.driver.lng, 0};
        }
        double f = Math.min(1, (now - o.legStart) / (o.legMinutes * 60000.0));
        return new double[]{o.legFrom[0] + (o.legTo[0] - o.legFrom[0]) * f,
                o.legFrom[1] + (o.legTo[1] - o.legFrom[1]) * f, Math.ceil(o.legMinutes * (1 - f))};
    }

    private Driver nearestFree(City city, double[] at, String serviceType, boolean accessible) {
        Driver best = null;
        for (Driver d : freeNear(city, at, accessible)) {
            if ((serviceType == null || serviceType.equals(d.serviceType))
                    && (best == null || km(at[0], at[1], d.lat, d.lng) < km(at[0], at[1], best.lat, best.lng))) {
                best = d;
            }
        }
        return best;
    }

    /** Free drivers of the city within 10 km (accessible vehicles only when asked). */
    private List<Driver> freeNear(City city, double[] at, boolean accessible) {
        List<Driver> out = new ArrayList<Driver>();
        for (Driver d : world.fleet) {
            if (d.busyWith == null && d.city.equals(city.code) && (!accessible || d.accessible)
                    && km(at[0], at[1], d.lat, d.lng) <= 10) {
                out.add(d);
            }
        }
        return out;
    }

    // ---- JSON shapes

    /** ORDER (API.md §3.2). */
    JsonObject orderJson(Order o) {
        City city = world.byCode(o.city);
        Customer c = accounts.byId(o.customerId);
        Card card = o.cardId == null ? null : c.cards.get(o.cardId);
        JsonObject j = obj("job", o.id, "state", o.state, "timestamp", o.created / 1000,
                "service_type", o.driver != null ? o.driver.serviceType : o.serviceType, "job_service_type", o.serviceType,
                "payment_type", o.paymentType, "payment_ref", o.cardId, "card_type", card == null ? null : card.type,
                "autotip", o.tip >= 0 ? o.tip : o.autotip, "costcentre_id", o.costcentre, "note", o.note, "reference", o.reference,
                "trip_type", o.tripType, "accessible", o.accessible, "enable_credits", o.enableCredits,
                "passengers", o.passengers, "flightNo", o.flightNo, "pickup_name", o.pickupName,
                "pickup_directions", o.pickupDirections, "city", o.city, "currency", city.currency,
                "charges", world.charges(city));
        place(j, "pickup", o.pickupAddress, o.pickup);
        place(j, "destination", o.destAddress, o.dest);
        // Until the drop is settled at pickup, the planned dropoff is the destination: the app keeps
        // a trip's destination from the dropoff of the order it last read (N8: at the driver's accept).
        place(j, "dropoff", o.drop != null ? o.dropAddress : o.destAddress, o.drop != null ? o.drop : o.dest);
        if (o.acceptedAt > 0) {
            j.addProperty("driver-accepted", o.acceptedAt / 1000);
        }
        if (o.arrivedAt > 0) {
            j.addProperty("arrived", o.arrivedAt / 1000);
        }
        if (o.fare > 0) {
            j.addProperty("fare", Accounts.money(o.fare));
        }
        // Known from the booking: the payment message the app reads last carries only fare and tip.
        j.addProperty("booking_charge", Accounts.money(o.bookingCharge));
        j.addProperty("credit_value", Accounts.money(o.credit));
        if ("driver-payment".equals(o.state)) {
            j.addProperty("tip", Accounts.money(o.tipAmount));
            j.addProperty("fleet_fee", "0.00");
        }
        if (o.cancellationCharge > 0) {
            j.addProperty("cancellation_charge", Accounts.money(o.cancellationCharge));
        }
        Driver d = o.driver;
        if (d != null) {
            ApiStubServer.put(j, "driver_name", d.name);
            j.addProperty("driver_phone", d.phone);
            j.addProperty("driver_rating", d.rating);
            j.addProperty("driver_photo", s.baseUrl() + "/photos/driver/" + d.id + ".png");
            j.addProperty("vehicle_registration", d.registration);
            j.addProperty("vehicle_colour", d.colour);
            j.addProperty("vehicle_make", d.make);
            j.addProperty("vehicle_photo", s.baseUrl() + "/photos/vehicle/" + d.id + ".png");
            j.addProperty("base_license", d.baseLicense);
            j.addProperty("base_name", d.baseName);
            j.addProperty("driverIndex", 1);
        }
        if (o.pbStatus != null) {
            j.add("pb", obj("status", o.pbStatus, "pickup_time", o.pickupTime, "interval", 900,
                    "edit_expiry", o.pickupTime - 3600));
        }
        return j;
    }

    private static void place(JsonObject j, String prefix, String address, double[] at) {
        if (at != null) {
            j.addProperty(prefix + "_address", address == null ? "" : address);
            j.addProperty(prefix + "_latitude", at[0]);
            j.addProperty(prefix + "_longitude", at[1]);
        }
    }

    /** PRICE (API.md §3.9): amounts in minor units, as the app divides them by the currency scale like fares. */
    private static JsonObject price(City city, double mult) {
        Tariff t = city.tariff;
        return obj("bookingCharge", minor(city, t.bookingCharge), "accessibleBookingCharge", minor(city, t.bookingCharge),
                "bookingChargeMin", minor(city, t.bookingCharge), "bookingChargeMax", minor(city, t.bookingCharge),
                "cancellationCharge", minor(city, t.cancellationCharge), "minimumCharge", minor(city, t.minimum * mult),
                "prebookCharge", minor(city, t.prebookCharge), "percentOverTaxiRate", Math.round((mult - 1) * 100));
    }

    private JsonObject personalDetails(Driver d) {
        return obj("id", d.id, "name", d.name, "phone", d.phone, "photo_url", s.baseUrl() + "/photos/driver/" + d.id + ".png",
                "vehicle_registration", d.registration, "base_license", d.baseLicense, "base_name", d.baseName,
                "shortcode", d.shortcode);
    }

    private JsonObject merchant(Driver d) {
        JsonArray extra = new JsonArray();
        extra.add(obj("key", "vehicle_make", "value", d.make));
        extra.add(obj("key", "vehicle_colour", "value", d.colour));
        return obj("details", personalDetails(d), "type", "TAXI", "extra", extra, "location", obj("lat", d.lat, "lng", d.lng));
    }

    private JsonObject policy(String type) {
        return world.catalog.getAsJsonObject("policies").getAsJsonObject(type);
    }

    // ---- handlers

    void register() {
        s.on("GET", "/customer/neardrivers", this::nearDrivers);
        s.on("GET", "/quote/estimate", this::estimate);
        s.on("GET", "/quote/context", r -> {
            Customer c = accounts.byToken(r.s("api_token"));
            String next = c == null || !"card".equals(r.s("payment_type")) ? "false"
                    : accounts.creditsJson(c, world.city(r), r.now).get("usednext").getAsString();
            return ok(obj("credits", obj("usednext", next)));
        });
        s.on("GET", "/quote/places", this::places);
        s.on("POST", "/quote/request", this::request);
        s.on("POST", "/quote/accepted", r -> {
            Order o = find(accounts.me(r), r.s("quoteid"));
            if (o.accepted) {
                throw new ApiError(4007);
            }
            o.accepted = true;
            o.lastStep = r.now;
            return ok(null);
        });
        s.on("POST", "/quote/update", r -> {
            Customer c = accounts.me(r);
            Order o = find(c, r.s("orderid"));
            if (!waitingPrebook(o)) {
                throw new ApiError(5514);
            }
            if (r.now / 1000 > o.pickupTime - 3600) {
                throw new ApiError(5514);
            }
            checkPickupTime((long) r.d("pickup_time", o.pickupTime), r.now);
            fill(o, c, r);
            holdCredit(o, c, world.byCode(o.city), r.now);
            return ok(obj("job", o.id));
        });
        s.on("POST", "/quote/destination", r -> {
            Order o = find(accounts.me(r), r.s("quoteid"));
            o.dest = r.ll("destination_latitude", "destination_longitude");
            o.destAddress = r.s("destination_address");
            return ok(null);
        });
        s.on("POST", "/quote/timeout", r -> {
            Customer c = accounts.me(r);
            Order o = find(c, r.s("orderid"));
            boolean cancel = "customer-accept".equals(o.state);
            if (cancel) {
                o.state = "no-drivers";
                o.finishedAt = r.now;
                accounts.settleCredit(c, o.id, 0);
            }
            return ok(obj("cancelled", cancel, "hms", new JsonObject(), "info", orderJson(o)));
        });
        s.on("GET", "/quote/info", r -> ok(obj("info", orderJson(find(accounts.me(r), r.s("orderid", r.s("jobid")))))));
        s.on("GET", "/track/driver", r -> {
            Order o = find(accounts.me(r), r.s("orderid"));
            if (o.driver == null) {
                throw new ApiError(5);
            }
            double[] at = position(o, r.now);
            return ok(obj("latitude", at[0], "longitude", at[1], "minutesToNextDestination", (int) at[2], "state", o.state));
        });
        s.on("POST", "/order/cancel", this::cancel);
        s.on("POST", "/order/annotate", r -> {
            Order o = find(accounts.me(r), r.s("orderid", r.s("jobid")));
            o.note = r.s("note", o.note);
            o.tripType = r.s("type", o.tripType);
            o.reference = r.s("ref", o.reference);
            o.costcentre = r.s("costcentre", o.costcentre);
            s.record("annotate", r.p);
            return ok(null);
        });
        s.on("POST", "/order/rate", r -> {
            find(accounts.me(r), r.s("orderid"));
            if (r.i("rating", 0) < 1 || r.i("rating", 0) > 5) {
                throw new ApiError(11);
            }
            s.record("rating", r.p);
            return ok(null);
        });
        s.on("POST", "/order/tip", r -> {
            Order o = find(accounts.me(r), r.s("orderid"));
            int tip = r.i("tip", -1);
            if (tip < 0 || tip > 100) {
                throw new ApiError(1015);
            }
            o.tip = tip;
            s.record("tip", r.p);
            return ok(null);
        });
        s.on("POST", "/order/survey", r -> {
            find(accounts.me(r), r.s("orderid"));
            s.record("survey", r.p);
            return ok(null);
        });
        s.on("GET", "/customer/prebookings", r -> {
            Customer c = accounts.me(r);
            List<JsonObject> list = new ArrayList<JsonObject>();
            for (Order o : orders.values()) {
                if (o.customerId.equals(c.id) && waitingPrebook(o)) {
                    list.add(prebookJson(o));
                }
            }
            return ok(arr(list));
        });
        s.on("GET", "/customer/trips", r -> {
            Customer c = accounts.me(r);
            List<JsonObject> list = new ArrayList<JsonObject>();
            for (Order o : orders.values()) {
                if (o.customerId.equals(c.id) && o.finishedAt > 0 && (!r.b("unpaid") || !o.paid)) {
                    list.add(tripJson(o));
                }
            }
            return ok(arr(list));
        });
        s.on("GET", "/pwh/merchants", this::merchants);
        s.on("POST", "/pwh/lookupbeacon", r -> {
            for (Driver d : world.fleet) {
                if (world.catalog.get("beaconUuid").getAsString().equalsIgnoreCase(r.s("uuid", ""))
                        && d.major == r.i("major", -1) && d.minor == r.i("minor", -1)) {
                    JsonObject m = merchant(d);
                    m.remove("location");
                    return ok(obj("charging_policy", policy("TAXI"), "merchant", m));
                }
            }
            throw new ApiError(3502);
        });
        s.on("POST", "/pwh/checkin", this::checkin);
    }

    private JsonObject nearDrivers(Req r) {
        s.record("neardrivers", r.p);
        City city = world.city(r);
        double[] at = World.where(r);
        if (at == null) {
            at = new double[]{city.lat, city.lng};
        }
        List<Driver> free = freeNear(city, at, r.b("accessible"));
        JsonArray all = new JsonArray();
        JsonObject types = new JsonObject();
        JsonObject etas = new JsonObject();
        int best = -1;
        for (Map.Entry<String, Double> st : city.serviceTypes.entrySet()) {
            JsonArray drivers = new JsonArray();
            int eta = -1;
            for (Driver d : free) {
                if (d.serviceType.equals(st.getKey())) {
                    JsonObject dj = obj("latitude", d.lat, "longitude", d.lng, "service_type", d.serviceType);
                    drivers.add(dj);
                    all.add(dj);
                    int m = minutes(km(at[0], at[1], d.lat, d.lng));
                    eta = eta < 0 ? m : Math.min(eta, m);
                }
            }
            if (eta >= 0) {
                etas.addProperty(st.getKey(), eta);
                best = best < 0 ? eta : Math.min(best, eta);
            }
            double m = st.getValue();
            Tariff t = city.tariff;
            JsonObject current = price(city, m);
            current.add("meta", obj("hash", World.pricingHash(city, st.getKey()), "ttl", 300, "heat", 0));
            types.add(st.getKey(), obj("pricing", obj("current", current, "base", price(city, 1)),
                    "fareInfo", obj("base", t.base * m, "perkm", t.perkm * m, "cur", city.currency, "permin", t.permin * m,
                            "minstart", (int) Math.round(t.minimum * m), "cap", 0),
                    "features", obj("fareType", "estimate", "fareRequired", false, "DBARequired", false, "cardOnly", false,
                            "blockHailingWhenNoDrivers", false,
                            // The metered taxi shows "meter applies"; other types quote the estimate.
                            "showMeterApplies", "regular".equals(st.getKey())),
                    "drivers", drivers));
        }
        JsonObject ff = world.cityData.getAsJsonObject("flags").deepCopy();
        ff.add("cl", ApiStubServer.GSON.toJsonTree(Collections.singletonList(city.code)));
        ff.add("activeServiceTypes2", ApiStubServer.GSON.toJsonTree(city.serviceTypes.keySet()));
        ff.addProperty("isCardOnlyRegion", false);
        JsonObject charges = new JsonObject();
        charges.add(city.code, world.charges(city));
        JsonObject payload = obj("drivers", all, "charges", charges, "serviceTypes", types, "ff", ff,
                "averageETAs", etas, "avgEta", Math.max(best, 0), "xs", world.nearest(at[0], at[1]).street,
                "ab", world.abTimestamp, "prebook", world.cityData.get("prebook"),
                "config", world.cityData.get("allocation"));
        for (World.Place p : city.places) {
            if ("airport".equals(p.category) && km(at[0], at[1], p.latitude, p.longitude) <= 1) {
                // An airport's taxi rank is the designated pickup point the app snaps to.
                JsonArray snapTo = new JsonArray();
                snapTo.add(obj("enabled", true, "type", "AIRPORT", "pickup", p.name + " taxi rank",
                        "latitude", p.latitude, "longitude", p.longitude, "radius", 1000,
                        "directions", s.baseUrl() + "/maps/dir/?api=1&destination=" + p.latitude + "," + p.longitude));
                payload.add("pickupZone", obj("snapTo", snapTo));
            }
        }
        return all.size() == 0 ? obj("status", false, "code", 112, "payload", payload) : ok(payload);
    }

    /** Destination of a request: destination_latitude/longitude, ffdest or dest_coord. */
    private static double[] destination(Req r) {
        double[] to = r.ll("destination_latitude", "destination_longitude");
        if (to == null) {
            to = r.ll("ffdest");
        }
        return to != null ? to : r.ll("dest_coord");
    }

    private JsonObject estimate(Req r) {
        City city = world.city(r);
        double[] from = World.where(r);
        double[] to = destination(r);
        if (from == null) {
            throw new ApiError(4003);
        }
        JsonObject types = new JsonObject();
        if (to != null) {
            double km = km(from[0], from[1], to[0], to[1]);
            for (String st : city.serviceTypes.keySet()) {
                double fare = world.fare(city, st, km);
                types.add(st, obj("fare", minor(city, fare), "total", minor(city, fare + city.tariff.bookingCharge),
                        "fareType", "estimate"));
            }
        }
        return ok(obj("serviceTypes", types, "hash", Integer.toHexString(types.toString().hashCode())));
    }

    private JsonObject places(Req r) {
        City city = world.city(r);
        double[] from = World.where(r);
        if (from == null) {
            from = new double[]{city.lat, city.lng};
        }
        JsonObject fares = new JsonObject();
        for (String st : city.serviceTypes.keySet()) {
            JsonObject byCategory = new JsonObject();
            for (World.Place p : city.places) {
                if (!byCategory.has(p.category)) {
                    byCategory.add(p.category, new JsonObject());
                }
                byCategory.getAsJsonObject(p.category).addProperty(p.code,
                        minor(city, world.fare(city, st, km(from[0], from[1], p.latitude, p.longitude))));
            }
            fares.add(st, byCategory);
        }
        return ok(obj("fares", fares, "places", ApiStubServer.GSON.toJsonTree(city.places)));
    }

    /** Booking fields shared by /quote/request and /quote/update. */
    private void fill(Order o, Customer c, Req r) {
        double[] at = r.ll("pickup_latitude", "pickup_longitude");
        o.pickup = at != null ? at : o.pickup != null ? o.pickup : r.ll("coord");
        if (o.pickup == null) {
            throw new ApiError(4003);
        }
        String address = r.s("pickup_address", World.join(", ", r.s("pickup_street", ""), r.s("pickup_detail", "")));
        o.pickupAddress = !address.isEmpty() ? address : world.nearest(o.pickup[0], o.pickup[1]).formatted();
        o.pickupName = r.s("pickup_name", o.pickupName);
        o.pickupDirections = r.s("pickup_directions", o.pickupDirections);
        double[] to = destination(r);
        if (to != null) {
            o.dest = to;
            o.destAddress = r.s("destination_address", world.nearest(to[0], to[1]).formatted());
        }
        o.paymentType = r.s("payment_type", o.paymentType == null ? "cash" : o.paymentType);
        if ("card".equals(o.paymentType)) {
            o.cardId = r.s("card", o.cardId != null ? o.cardId : c.defaultCard);
            if (o.cardId == null || !c.cards.containsKey(o.cardId)) {
                throw new ApiError(1403);
            }
            // The booking pre-authorises the card: a card the bank declines fails here.
            if (!accounts.preauth(c.cards.get(o.cardId))) {
                throw new ApiError(150100);
            }
        }
        o.serviceType = r.s("service_type", o.serviceType == null ? "regular" : o.serviceType).split(",")[0];
        o.note = r.s("note", o.note);
        o.reference = r.s("reference", o.reference);
        o.costcentre = r.s("costcentre", o.costcentre);
        o.tripType = o.reference != null || o.costcentre != null ? "business" : "personal";
        o.flightNo = r.s("flightNo", o.flightNo);
        o.passengers = r.i("passengers", o.passengers);
        o.accessible = r.s("accessible") != null ? r.b("accessible") : o.accessible;
        o.enableCredits = r.s("enable_credits") != null ? r.b("enable_credits") : o.enableCredits;
        o.autotip = r.i("autotip", c.autotip);
        long pickupTime = (long) r.d("pickup_time", 0);
        if (pickupTime > 0) {
            o.pickupTime = pickupTime;
        }
    }

    /** A prebook pickup (epoch s) against the prebook rules: 5505 too early, 5510 blacked out. */
    private void checkPickupTime(long pickupTime, long now) {
        JsonObject rules = world.cityData.getAsJsonObject("prebook");
        if (pickupTime < now / 1000 + rules.getAsJsonObject("window").get("from").getAsLong()) {
            throw new ApiError(5505);
        }
        for (JsonElement e : rules.getAsJsonArray("blackoutPeriods")) {
            JsonObject period = e.getAsJsonObject();
            if (pickupTime >= period.get("from").getAsLong() && pickupTime <= period.get("to").getAsLong()) {
                throw new ApiError(5510);
            }
        }
    }

    private JsonObject request(Req r) {
        Customer c = accounts.me(r);
        if (!c.pending.isEmpty()) {
            throw new ApiError(7001);
        }
        City city = world.city(r);
        Order o = new Order();
        fill(o, c, r);
        if (o.pickupTime > 0) {
            checkPickupTime(o.pickupTime, r.now);
            if (world.cityData.getAsJsonObject("flags").get("pbCardOnly").getAsBoolean() && !"card".equals(o.paymentType)) {
                throw new ApiError(5513);
            }
            for (Order other : orders.values()) {
                if (other.customerId.equals(c.id) && waitingPrebook(other) && Math.abs(other.pickupTime - o.pickupTime) < 1800) {
                    throw new ApiError(5506);
                }
            }
            o.pbStatus = "accepted";
        }
        o.bookingCharge = city.tariff.bookingCharge + (o.pbStatus != null ? city.tariff.prebookCharge : 0);
        o.id = "job-" + (++seq);
        o.customerId = c.id;
        o.city = city.code;
        o.created = r.now;
        orders.put(o.id, o);
        lastId = o.id;
        holdCredit(o, c, city, r.now);
        boolean noDrivers = nearestFree(city, o.pickup, o.serviceType, o.accessible) == null;
        return ok(obj("job", o.id, "customerId", c.id, "noDrivers", noDrivers, "currentTimeout", 60000,
                "currency", city.currency, "city", city.code, "info", orderJson(o), "rejected", false, "pending", false,
                "quoteToken", Integer.toHexString((o.id + c.id).hashCode()),
                "quoteSignature", Integer.toHexString((o.id + o.created).hashCode())));
    }

    private JsonObject cancel(Req r) {
        Customer c = accounts.me(r);
        Order o = find(c, r.s("orderid", r.s("jobid")));
        if (terminal(o) || "completed".equals(o.pbStatus)) {
            throw new ApiError(4013);
        }
        o.finishedAt = r.now;
        accounts.settleCredit(c, o.id, 0);
        if (waitingPrebook(o)) {
            o.pbStatus = "cancelled";
            o.paid = true;
            return ok(null);
        }
        if ("driver-arrived".equals(o.state) || "driver-pob".equals(o.state)) {
            City city = world.byCode(o.city);
            o.cancellationCharge = city.tariff.cancellationCharge;
            Card card = "card".equals(o.paymentType) ? c.cards.get(o.cardId) : null;
            o.paid = card == null || accounts.charge(card);
            if (!o.paid) {
                accounts.addPending(c, card, o.id, city, o.cancellationCharge);
            }
        } else {
            o.paid = true;
        }
        o.state = "customer-scrub";
        if ("activated".equals(o.pbStatus)) {
            o.pbStatus = "cancelled";
        }
        release(o);
        s.record("cancel", r.p);
        return ok(obj("survey2", world.catalog.get("cancelSurvey")));
    }

    /** PREBOOKEDTRIP (API.md §3.10). */
    private JsonObject prebookJson(Order o) {
        City city = world.byCode(o.city);
        long fare = minor(city, estimate(o, city));
        return obj("id", o.id,
                "pickup", obj("location", o.pickupAddress, "latitude", o.pickup[0], "longitude", o.pickup[1], "time", o.pickupTime),
                "destination", o.dest == null ? new JsonObject()
                        : obj("location", o.destAddress, "latitude", o.dest[0], "longitude", o.dest[1]),
                "fare", obj("type", "estimate", "value", fare), "service_type", o.serviceType, "payment_type", o.paymentType,
                "city", o.city, "costcentre_id", o.costcentre, "reference", o.reference, "note", o.note, "flightNo", o.flightNo);
    }

    /** TRIPSUMMARY (API.md §3.10). */
    private JsonObject tripJson(Order o) {
        boolean cancelled = !"driver-payment".equals(o.state);
        double amount = cancelled ? o.cancellationCharge : Math.max(0, o.fare + o.tipAmount + o.bookingCharge - o.credit);
        // in the currency's subunits, as the trips list divides by them
        JsonObject j = obj("id", o.id, "city", o.city, "amount", minor(world.byCode(o.city), amount),
                "currency", world.byCode(o.city).currency, "timestamp", o.created / 1000, "is_cancelled", cancelled);
        place(j, "pickup", o.pickupAddress, o.pickup);
        place(j, "destination", o.destAddress, o.dest);
        place(j, "dropoff", o.dropAddress, cancelled ? null : o.drop);
        return j;
    }

    private JsonObject merchants(Req r) {
        double[] at = r.ll("coord");
        if (at == null) {
            at = World.where(r);
        }
        City city = at == null ? world.city(r) : world.nearestCity(at[0], at[1]);
        if (at == null) {
            at = new double[]{city.lat, city.lng};
        }
        List<JsonObject> taxis = new ArrayList<JsonObject>();
        for (Driver d : freeNear(city, at, false)) {
            taxis.add(merchant(d));
        }
        List<JsonObject> shops = new ArrayList<JsonObject>();
        for (JsonElement e : world.catalog.getAsJsonArray("shops")) {
            JsonObject shop = e.getAsJsonObject();
            double lat = shop.get("lat").getAsDouble();
            double lng = shop.get("lng").getAsDouble();
            if (shop.get("city").getAsString().equals(city.code) && km(at[0], at[1], lat, lng) <= 10) {
                shops.add(obj("details", obj("id", shop.get("id"), "name", shop.get("name"), "phone", shop.get("phone"),
                        "photo_url", s.baseUrl() + "/photos/shop/" + shop.get("id").getAsString() + ".png",
                        "shortcode", shop.get("shortcode")), "type", "COFFEE", "extra", new JsonArray(),
                        "location", obj("lat", lat, "lng", lng)));
            }
        }
        return ok(obj("merchants", arr(Arrays.asList(
                obj("type", "TAXI", "policy", policy("TAXI"), "merchants", arr(taxis)),
                obj("type", "COFFEE", "policy", policy("COFFEE"), "merchants", arr(shops))))));
    }

    /**
     * Pay in the taxi (or at a shop): merchant_id is the merchant's short code, card the card to
     * charge. The check-in becomes an order already on board; the dispatcher completes and charges it.
     */
    private JsonObject checkin(Req r) {
        Customer c = accounts.me(r);
        String code = r.need("merchant_id", 3502);
        Card card = c.cards.get(r.s("card", ""));
        if (card == null) {
            throw new ApiError(1403);
        }
        Order o = new Order();
        JsonObject details = null;
        String type = "TAXI";
        for (Driver d : world.fleet) {
            if (d.shortcode.equalsIgnoreCase(code) || d.id.equals(code)) {
                if (d.busyWith != null) {
                    throw new ApiError(3502);
                }
                o.driver = d;
                o.city = d.city;
                o.pickup = new double[]{d.lat, d.lng};
                o.serviceType = d.serviceType;
                details = personalDetails(d);
            }
        }
        for (JsonElement e : world.catalog.getAsJsonArray("shops")) {
            JsonObject shop = e.getAsJsonObject();
            if (shop.get("shortcode").getAsString().equalsIgnoreCase(code) || shop.get("id").getAsString().equals(code)) {
                type = "COFFEE";
                o.city = shop.get("city").getAsString();
                o.pickup = new double[]{shop.get("lat").getAsDouble(), shop.get("lng").getAsDouble()};
                o.drop = o.pickup;
                o.serviceType = "regular";
                details = obj("id", shop.get("id"), "name", shop.get("name"), "phone", shop.get("phone"),
                        "shortcode", shop.get("shortcode"));
            }
        }
        if (details == null) {
            throw new ApiError(3502);
        }
        o.id = "job-" + (++seq);
        o.customerId = c.id;
        o.created = o.lastStep = r.now;
        o.accepted = true;
        o.state = "driver-pob";
        o.paymentType = "card";
        o.cardId = card.id;
        o.autotip = c.autotip;
        o.reference = r.s("reference");
        o.costcentre = r.s("costcentre");
        o.tripType = o.reference != null || o.costcentre != null ? "business" : "personal";
        o.pickupAddress = world.nearest(o.pickup[0], o.pickup[1]).formatted();
        if (o.driver != null) {
            o.driver.busyWith = o.id;
            o.acceptedAt = o.arrivedAt = r.now;
            dropAt(o, null, null);
            leg(o, o.pickup, o.drop, minutes(km(o.pickup[0], o.pickup[1], o.drop[0], o.drop[1])), r.now);
        } else {
            o.dropAddress = o.pickupAddress;
        }
        orders.put(o.id, o);
        lastId = o.id;
        s.record("checkin", r.p);
        return ok(obj("checkin", obj("job", o.id, "details", details, "charging_policy", policy(type))));
    }
}
