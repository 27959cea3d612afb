/*
 * Part of the API stand-in (see ApiStubServer): customers and their sign-in, phone codes,
 * cards and PayPal, credits and promo codes, pending charges, loyalty, addresses, A/B tests,
 * migration, and the calls that only store what they get (events, feedback).
 * Error codes are the ones util/ErrorCodesUtils knows.
 */
package apistub;

import static apistub.ApiStubServer.obj;
import static apistub.ApiStubServer.ok;

import apistub.ApiStubServer.ApiError;
import apistub.ApiStubServer.Req;
import apistub.World.City;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class Accounts {

    static final class Customer {
        String id, first, last, email, phone, password, provider, providerToken, referralCode;
        String migration = "empty", migrationToken, defaultCard;
        long created;
        int autotip;
        boolean phoneVerified, googleNowLinked;
        final Set<String> tokens = new HashSet<String>();
        final Map<String, Card> cards = new LinkedHashMap<String, Card>();
        final Map<String, Credit> credits = new LinkedHashMap<String, Credit>();
        final Set<String> usedPromos = new HashSet<String>();
        final Map<String, List<String>> loyalty = new LinkedHashMap<String, List<String>>();
        final JsonObject addresses = new JsonObject();
        final List<Charge> pending = new ArrayList<Charge>();
        final List<ApiStubServer.Msg> outbox = new ArrayList<ApiStubServer.Msg>();
    }

    static final class Card {
        String id, type, number, lastfour, name, email, expiry;
        boolean authorised, devoluiva;
        /** Cost centre id and the id of the customer's organisation the card is used for. */
        String costcentre, org;

        String label() {
            return "paypal".equals(type) ? "PayPal " + email : type + " \u2022\u2022\u2022\u2022 " + lastfour;
        }
    }

    static final class Credit {
        String id, city, currency, name, terms, promo, job = "0";
        double value;
        int percentage;
        /** Seconds since the epoch: created, expires (0 none), used on a job (0 not yet). */
        long timestamp, expiry, used;
    }

    /** An unpaid fare waiting for /customer/retrycharges. */
    static final class Charge {
        String id, job, city, currency, cardId, lastFour, cardType;
        double amount;
    }

    private final ApiStubServer s;
    private final World world;
    private final Map<String, Customer> customers = new LinkedHashMap<String, Customer>();
    private final Map<String, Customer> byToken = new HashMap<String, Customer>();
    /** Last SMS code sent to each phone (digits only). */
    private final Map<String, String> sms = new HashMap<String, String>();
    /** Phone change waiting for its code: customer id to new phone. */
    private final Map<String, String> phoneChange = new HashMap<String, String>();
    private final SecureRandom random = new SecureRandom();
    private int seq;

    Accounts(ApiStubServer s) {
        this.s = s;
        this.world = s.world;
    }

    // ---- lookups used elsewhere

    Customer byToken(String token) {
        return token == null ? null : byToken.get(token);
    }

    Customer byId(String id) {
        return id == null ? null : customers.get(id);
    }

    /** The signed-in customer of the request; 201 (customer not found) otherwise. */
    Customer me(Req r) {
        Customer c = byToken(r.s("api_token"));
        if (c == null) {
            throw new ApiError(201);
        }
        return c;
    }

    String smsCode(String phone) {
        return phone == null ? null : sms.get(digits(phone));
    }

    private static String digits(String phone) {
        return phone == null ? "" : phone.replaceAll("[^0-9]", "");
    }

    private Customer byPhone(String phone) {
        String d = digits(phone);
        for (Customer c : customers.values()) {
            String mine = digits(c.phone);
            // a number typed without its country code matches too
            if (d.length() >= 8 && (d.equals(mine) || mine.endsWith(d))) {
                return c;
            }
        }
        return null;
    }

    private Customer byEmail(String email) {
        for (Customer c : customers.values()) {
            if (c.email != null && c.email.equalsIgnoreCase(email)) {
                return c;
            }
        }
        return null;
    }

    private String newId(String prefix) {
        return prefix + "-" + (++seq) + "-" + Integer.toHexString(random.nextInt(0x10000));
    }

    private String signIn(Customer c) {
        byte[] b = new byte[18];
        random.nextBytes(b);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(b);
        c.tokens.add(token);
        byToken.put(token, c);
        return token;
    }

    /** Valid phone: optional +, 8 to 15 digits once spaces and dashes are gone; else 3304. */
    private static String phone(String raw) {
        String p = raw == null ? "" : raw.replaceAll("[\\s\\-()]", "");
        if (!p.matches("\\+?\\d{8,15}")) {
            throw new ApiError(3304);
        }
        return p.startsWith("+") ? p : "+" + p;
    }

    private static void checkPassword(String password) {
        if (password == null) {
            throw new ApiError(1002);
        }
        // the app's own rule (ValidationUtils.hasValidLength): 5 to 15 characters
        if (password.length() < 5 || password.length() > 15) {
            throw new ApiError(1006);
        }
    }

    private static String email(String email) {
        if (email == null) {
            throw new ApiError(1000);
        }
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new ApiError(1001);
        }
        return email;
    }

    private String sendSms(String phone) {
        String code = String.format(Locale.ROOT, "%04d", random.nextInt(10000));
        sms.put(digits(phone), code);
        System.out.println("[apistub] SMS to " + phone + ": your code is " + code);
        return code;
    }

    private boolean codeMatches(String phone, String code) {
        return code != null && code.equals(sms.get(digits(phone)));
    }

    // ---- JSON shapes

    JsonObject cardJson(Customer c, Card k) {
        JsonObject o = obj("card", k.id, "name", k.name, "type", k.type, "lastfour", k.lastfour, "email", k.email,
                "authorised", k.authorised, "default", k.id.equals(c.defaultCard), "customer", c.id,
                "personal", true, "devoluiva", k.devoluiva,
                "organization_costcentre_id", k.costcentre);
        JsonObject org = k.org == null ? null : org(c, k.org);
        if (org != null) {
            for (Map.Entry<String, JsonElement> e : orgJson(org).entrySet()) {
                o.add(e.getKey(), e.getValue());
            }
            o.add("organization_prefs", obj("costcentre_mandatory", org.get("costcentre_mandatory"),
                    "reference_mandatory", org.get("reference_mandatory")));
        }
        return o;
    }

    /** The catalog organisation with this id that the customer belongs to (by email domain), or null. */
    JsonObject org(Customer c, String id) {
        for (JsonElement e : world.catalog.getAsJsonArray("organizations")) {
            JsonObject org = e.getAsJsonObject();
            if (c.email != null && c.email.endsWith("@" + org.get("domain").getAsString())
                    && (id == null || id.equals(org.get("id").getAsString()))) {
                return org;
            }
        }
        return null;
    }

    private static JsonObject orgJson(JsonObject org) {
        JsonArray centres = new JsonArray();
        for (JsonElement e : org.getAsJsonArray("costcentres")) {
            JsonObject cc = e.getAsJsonObject();
            centres.add(obj("costcentre_id", cc.get("id"), "costcentre_name", cc.get("name")));
        }
        return obj("organization_id", org.get("id"), "organization_name", org.get("name"),
                "organization_costcentres", centres);
    }

    /** Active credit: in the city, not expired, not used on a job. */
    private static boolean active(Credit k, City city, long nowS) {
        return k.city.equals(city.code) && (k.expiry == 0 || k.expiry > nowS) && "0".equals(k.job);
    }

    /** CREDITS (API.md §3.5) for the city. */
    JsonObject creditsJson(Customer c, City city, long now) {
        JsonObject list = new JsonObject();
        String next = "false";
        double total = 0;
        for (Credit k : c.credits.values()) {
            list.add(k.id, obj("city", k.city, "currency", k.currency, "name", k.name, "value", money(k.value),
                    "timestamp", String.valueOf(k.timestamp), "expiry", String.valueOf(k.expiry),
                    "used", String.valueOf(k.used), "job", k.job, "percentage", k.percentage, "terms", k.terms,
                    "promotion_code", k.promo));
            if (active(k, city, now / 1000)) {
                total += k.value;
                if ("false".equals(next)) {
                    next = k.id;
                }
            }
        }
        return obj("usednext", next, "credits_disabled", false, "value", money(total), "credits", list);
    }

    static String money(double v) {
        return String.format(Locale.ROOT, "%.2f", v);
    }

    /** CUSTOMER (API.md §3.1). */
    JsonObject customerJson(Customer c, Req r) {
        City city = world.city(r);
        JsonObject multicard = new JsonObject();
        for (Card k : c.cards.values()) {
            multicard.add(k.id, cardJson(c, k));
        }
        JsonObject loyalty = new JsonObject();
        for (Map.Entry<String, List<String>> e : c.loyalty.entrySet()) {
            loyalty.add(e.getKey(), ApiStubServer.GSON.toJsonTree(e.getValue()));
        }
        JsonArray orgs = new JsonArray();
        if (org(c, null) != null) {
            orgs.add(orgJson(org(c, null)));
        }
        JsonObject ref = world.catalog.getAsJsonObject("referral");
        JsonObject o = obj("id", c.id, "firstname", c.first, "lastname", c.last, "email", c.email, "phone", c.phone,
                "created", c.created, "autotip", c.autotip, "migration", c.migration, "migrationToken", c.migrationToken,
                "status", "active", "p", c.password != null,
                "referral", obj("code", c.referralCode, "refereeamount", ref.get("refereeamount"),
                        "refereecurrency", city.currency, "referreramount", ref.get("referreramount"),
                        "referrercurrency", city.currency),
                "card", obj("card", c.defaultCard), "multicard", multicard,
                "credits", creditsJson(c, city, r.now), "loyalty", loyalty,
                "activejobs", s.rides.jobIds(c, false), "upcoming", s.rides.jobIds(c, true),
                "organizations", orgs, "flags", new JsonObject(), "addresses", c.addresses);
        if (!c.pending.isEmpty()) {
            JsonArray charges = new JsonArray();
            for (Charge ch : c.pending) {
                // in the currency's subunits, as the pending charges screens divide by them
                charges.add(obj("id", ch.id, "job", ch.job, "amount", World.minor(world.byCode(ch.city), ch.amount), "currency", ch.currency,
                        "regulatoryArea", ch.city, "lastFour", ch.lastFour, "methodId", ch.cardId, "cardType", ch.cardType));
            }
            JsonArray blacklist = new JsonArray();
            for (Card k : c.cards.values()) {
                if (!charge(k)) {
                    blacklist.add(k.id);
                }
            }
            o.add("retryCharges", obj("charges", charges, "cardBlacklist", blacklist, "cashGraceDays", 0,
                    "blockingType", "BLOCK"));
        }
        return o;
    }

    private JsonObject signedIn(Customer c, Req r, String token) {
        JsonObject o = ok(customerJson(c, r));
        o.addProperty("api_token", token);
        return o;
    }

    // ---- charging, used by the dispatcher

    /**
     * Holds the next active credit for a job from its booking on; returns the amount it takes off:
     * its value, or its share of the fare estimate.
     */
    double holdCredit(Customer c, City city, String job, double estimate, long now) {
        for (Credit k : c.credits.values()) {
            if (active(k, city, now / 1000)) {
                k.job = job;
                double amount = k.percentage > 0 ? estimate * k.percentage / 100 : k.value;
                return Math.round(amount * city.divisor) / (double) city.divisor;
            }
        }
        return 0;
    }

    /** The credit a job holds is used at its payment (epoch ms), or given back (0) when it ends unpaid. */
    void settleCredit(Customer c, String job, long paidAt) {
        for (Credit k : c.credits.values()) {
            if (job.equals(k.job) && k.used == 0) {
                k.used = paidAt / 1000;
                k.job = paidAt > 0 ? job : "0";
            }
        }
    }

    /** Holds an amount on a card at booking; false when the bank declines it (catalog "declinedCards"). */
    boolean preauth(Card card) {
        return card != null && card.authorised && (card.number == null || !world.declined(card.number));
    }

    /** Charges a card; false when the bank declines it, or its funds run short (catalog "lowFundsCards"). */
    boolean charge(Card card) {
        return preauth(card) && (card.number == null || !world.cardIn("lowFundsCards", card.number));
    }

    void addPending(Customer c, Card card, String job, City city, double amount) {
        Charge ch = new Charge();
        ch.id = newId("charge");
        ch.job = job;
        ch.city = city.code;
        ch.currency = city.currency;
        ch.amount = amount;
        ch.cardId = card == null ? "" : card.id;
        ch.lastFour = card == null ? "" : card.lastfour;
        ch.cardType = card == null ? "" : card.type;
        c.pending.add(ch);
    }

    // ---- handlers

    void register() {
        s.on("POST", "/customer/login", this::login);
        s.on("POST", "/customer/logout", r -> {
            Customer c = byToken(r.s("api_token"));
            if (c != null) {
                c.tokens.remove(r.s("api_token"));
                byToken.remove(r.s("api_token"));
            }
            return ok(null);
        });
        s.on("POST", "/customer/index", this::create);
        s.on("GET", "/customer/index", r -> signedIn(me(r), r, r.s("api_token")));
        s.on("PUT", "/customer/name", r -> {
            Customer c = me(r);
            c.first = r.s("firstname", c.first);
            c.last = r.s("lastname", c.last);
            return ok(null);
        });
        s.on("PUT", "/customer/email", r -> {
            Customer c = me(r);
            String email = email(r.s("email"));
            Customer other = byEmail(email);
            if (other != null && other != c) {
                throw new ApiError(1005);
            }
            c.email = email;
            return ok(null);
        });
        s.on("PUT", "/customer/phone", r -> {
            Customer c = me(r);
            String phone = phone(r.s("phone"));
            Customer other = byPhone(phone);
            if (other != null && other != c) {
                throw new ApiError(1004);
            }
            phoneChange.put(c.id, phone);
            sendSms(phone);
            return ok(null);
        });
        s.on("PUT", "/customer/password", this::password);
        s.on("POST", "/customer/passwordreset", r -> {
            String phone = phone(r.s("phone"));
            if (byPhone(phone) == null) {
                throw new ApiError(3302);
            }
            sendSms(phone);
            return ok(null);
        });
        s.on("PUT", "/customer/autotip", r -> {
            Customer c = me(r);
            int tip = r.i("autotip", -1);
            if (tip < 0 || tip > 100) {
                throw new ApiError(1015);
            }
            c.autotip = tip;
            return ok(null);
        });
        s.on("POST", "/customer/addresses", this::addresses);
        s.on("GET", "/customer/migrate", r -> {
            Customer c = me(r);
            if (r.b("migrate") && !"migrated".equals(c.migration)) {
                // the partner app has this email already: sign in there (3322); another of its users
                // has this phone: the account cannot move, for good (3321)
                if (partnerUser("email", c.email)) {
                    throw new ApiError(3322);
                }
                if (partnerUser("phone", c.phone)) {
                    c.migration = "attempted";
                    throw new ApiError(3321);
                }
                c.migration = "migrated";
                c.migrationToken = newId("mt");
            }
            JsonObject o = ok(obj("migration", c.migration));
            ApiStubServer.put(o, "migrationToken", c.migrationToken);
            return o;
        });
        s.on("POST", "/customer/card", this::addCard);
        s.on("DELETE", "/customer/card", r -> {
            Customer c = me(r);
            if (c.cards.remove(r.s("card", "")) == null) {
                throw new ApiError(1405);
            }
            if (!c.cards.containsKey(c.defaultCard)) {
                c.defaultCard = c.cards.isEmpty() ? null : c.cards.keySet().iterator().next();
            }
            return ok(null);
        });
        s.on("POST", "/card/update", r -> {
            Customer c = me(r);
            Card k = c.cards.get(r.s("card", ""));
            if (k == null) {
                throw new ApiError(1405);
            }
            k.name = r.s("name", k.name);
            if (r.p.containsKey("organization_id")) {
                String org = r.s("organization_id");
                if (org != null && org(c, org) == null) {
                    throw new ApiError(4003);
                }
                k.org = org;
            }
            String cc = r.s("costcentre", k.org == null ? null : k.costcentre);
            if (cc != null && (k.org == null
                    || !orgJson(org(c, k.org)).toString().contains("\"costcentre_id\":\"" + cc + "\""))) {
                throw new ApiError(4003);
            }
            k.costcentre = cc;
            if (r.s("devoluiva") != null) {
                k.devoluiva = r.b("devoluiva");
            }
            if (r.b("default")) {
                c.defaultCard = k.id;
            }
            return ok(null);
        });
        s.on("POST", "/customer/usecredit", this::useCredit);
        s.on("GET", "/customer/credits", r -> ok(obj("credits", creditsJson(me(r), world.city(r), r.now))));
        s.on("GET", "/customer/clienttoken", r -> {
            Customer c = me(r);
            String token = obj("customer", c.id, "issued", r.now / 1000, "nonce", newId("ct")).toString();
            return ok(Base64.getEncoder().encodeToString(token.getBytes(StandardCharsets.UTF_8)));
        });
        s.on("GET", "/customer/paypal", r -> {
            Customer c = me(r);
            for (Card k : c.cards.values()) {
                if ("paypal".equals(k.type)) {
                    return ok(obj("card", cardJson(c, k)));
                }
            }
            return ok(null);
        });
        s.on("POST", "/customer/retrycharges", r -> {
            Customer c = me(r);
            Card k = c.cards.get(r.s("card", ""));
            if (k == null) {
                throw new ApiError(1403);
            }
            if (!c.pending.isEmpty() && !charge(k)) {
                throw new ApiError(7001);
            }
            for (Charge ch : c.pending) {
                s.rides.markPaid(ch.job, k);
            }
            c.pending.clear();
            return ok(null);
        });
        s.on("POST", "/phone/register", r -> {
            String phone = phone(r.s("phone"));
            if (byPhone(phone) != null) {
                throw new ApiError(1004);
            }
            sendSms(phone);
            return ok(null);
        });
        s.on("POST", "/phone/sendcode", r -> {
            String phone = phone(r.s("phone"));
            String code = smsCode(phone);
            if (code == null) {
                sendSms(phone);
            } else {
                System.out.println("[apistub] SMS to " + phone + " again: your code is " + code);
            }
            return ok(null);
        });
        s.on("POST", "/phone/confirm", r -> {
            String phone = phone(r.s("phone"));
            if (!codeMatches(phone, r.s("code"))) {
                throw new ApiError(1013);
            }
            sms.remove(digits(phone));
            Customer c = byToken(r.s("api_token"));
            if (c == null) {
                c = byPhone(phone);
            }
            if (c != null) {
                if (phone.equals(phoneChange.remove(c.id))) {
                    c.phone = phone;
                }
                c.phoneVerified |= phone.equals(c.phone);
            }
            return ok(null);
        });
        s.on("POST", "/loyalty/set", r -> {
            Customer c = me(r);
            String type = r.need("type", 1021);
            String number = r.need("number", 1021);
            for (Customer other : customers.values()) {
                List<String> numbers = other.loyalty.get(type);
                if (other != c && numbers != null && numbers.contains(number)) {
                    throw new ApiError(1022);
                }
            }
            List<String> numbers = new ArrayList<String>();
            numbers.add(number);
            c.loyalty.put(type, numbers);
            return ok(null);
        });
        s.on("POST", "/googlenow/verify", r -> {
            Customer c = me(r);
            JsonObject o = ok(null);
            o.addProperty("hasRefreshToken", c.googleNowLinked);
            return o;
        });
        s.on("POST", "/googlenow/auth", r -> {
            me(r).googleNowLinked = r.s("accessCode") != null;
            return ok(null);
        });
        s.on("GET", "/experiment/readallvariants", this::variants);
        s.on("POST", "/experiment/ack", r -> {
            s.record("ab-ack", r.p);
            return ok(null);
        });
        s.on("POST", "/system/event", r -> {
            s.record("event", r.p);
            return ok(null);
        });
        s.on("POST", "/feedback/give", r -> {
            s.record("feedback", r.p);
            return ok(null);
        });
        s.on("POST", "/feedback/survey", r -> {
            s.record("feedback-survey", r.p);
            return ok(null);
        });
    }

    private JsonObject login(Req r) {
        Customer c;
        if (r.s("oprovider") != null) {
            c = null;
            for (Customer x : customers.values()) {
                if (r.s("oprovider").equals(x.provider) && r.s("otoken", "").equals(x.providerToken)) {
                    c = x;
                }
            }
            if (c == null) {
                throw new ApiError(1021);
            }
        } else {
            String id = r.need("identifier", 1021);
            String password = r.need("password", 1002);
            c = id.contains("@") ? byEmail(id) : byPhone(id);
            if (c == null) {
                throw new ApiError(1021);
            }
            if (!password.equals(c.password)) {
                throw new ApiError(1010);
            }
        }
        return signedIn(c, r, signIn(c));
    }

    private JsonObject create(Req r) {
        String email = email(r.s("email"));
        boolean oauth = r.s("oprovider") != null && r.s("otoken") != null;
        if (!oauth) {
            checkPassword(r.s("password"));
        }
        String phone = r.s("phone") == null ? null : phone(r.s("phone"));
        if (byEmail(email) != null) {
            throw new ApiError(1005);
        }
        if (phone != null && byPhone(phone) != null) {
            throw new ApiError(1004);
        }
        Customer c = new Customer();
        c.id = newId("cust");
        c.created = r.now / 1000;
        c.email = email;
        c.phone = phone;
        c.first = r.s("firstname");
        c.last = r.s("lastname");
        c.password = r.s("password");
        if (oauth) {
            c.provider = r.s("oprovider");
            c.providerToken = r.s("otoken");
        }
        // accounts of the domains the catalog's partnerApp.moving marks are to move (soft or hard)
        JsonElement move = world.catalog.getAsJsonObject("partnerApp").getAsJsonObject("moving")
                .get(email.substring(email.indexOf('@') + 1).toLowerCase(Locale.ROOT));
        if (move != null) {
            c.migration = move.getAsString();
        }
        c.referralCode = ((c.first == null ? "RIDER" : c.first.replaceAll("[^A-Za-z]", "")) + seq)
                .toUpperCase(Locale.ROOT);
        String code = r.s("code");
        if (phone != null && codeMatches(phone, code)) {
            c.phoneVerified = true;
            sms.remove(digits(phone));
        } else if (code != null) {
            for (Customer referrer : customers.values()) {
                if (code.equalsIgnoreCase(referrer.referralCode)) {
                    City city = world.city(r);
                    JsonObject ref = world.catalog.getAsJsonObject("referral");
                    addCredit(c, city, "Referral credit", ref.get("refereeamount").getAsDouble(), 0, 30, code, r.now);
                    addCredit(referrer, city, "Referral reward", ref.get("referreramount").getAsDouble(), 0, 90, code, r.now);
                }
            }
        }
        customers.put(c.id, c);
        if (r.s("nonce") != null) {
            Card k = new Card();
            k.id = newId("card");
            k.type = "paypal";
            k.email = r.s("paymentsEmail", email);
            k.name = "PayPal";
            k.authorised = true;
            c.cards.put(k.id, k);
            c.defaultCard = k.id;
        }
        return signedIn(c, r, signIn(c));
    }

    /** Whether a user of the partner app (catalog partnerApp.users) has this email or phone. */
    private boolean partnerUser(String field, String value) {
        for (JsonElement e : world.catalog.getAsJsonObject("partnerApp").getAsJsonArray("users")) {
            if (value != null && value.equalsIgnoreCase(e.getAsJsonObject().get(field).getAsString())) {
                return true;
            }
        }
        return false;
    }

    private JsonObject password(Req r) {
        String password = r.s("password");
        if (r.s("current") != null || r.s("code") == null) {
            Customer c = me(r);
            if (c.password != null && !c.password.equals(r.s("current"))) {
                throw new ApiError(1012);
            }
            checkPassword(password);
            c.password = password;
        } else {
            String phone = phone(r.s("phone"));
            Customer c = byPhone(phone);
            if (c == null) {
                throw new ApiError(3302);
            }
            if (!codeMatches(phone, r.s("code"))) {
                throw new ApiError(1013);
            }
            checkPassword(password);
            sms.remove(digits(phone));
            c.password = password;
        }
        return ok(null);
    }

    /** "addresses": {cityCode: {"home": ADDR, "work": ADDR}}, or an array of such objects. */
    private JsonObject addresses(Req r) {
        Customer c = me(r);
        JsonElement in = JsonParser.parseString(r.need("addresses", 4003));
        JsonArray all = in.isJsonArray() ? in.getAsJsonArray() : new JsonArray();
        if (in.isJsonObject()) {
            all.add(in);
        }
        for (JsonElement e : all) {
            for (Map.Entry<String, JsonElement> city : e.getAsJsonObject().entrySet()) {
                JsonObject mine = c.addresses.has(city.getKey()) ? c.addresses.getAsJsonObject(city.getKey()) : new JsonObject();
                for (Map.Entry<String, JsonElement> kind : city.getValue().getAsJsonObject().entrySet()) {
                    if (kind.getValue().isJsonObject()) {
                        mine.add(kind.getKey(), kind.getValue());
                    } else {
                        mine.remove(kind.getKey());
                    }
                }
                c.addresses.add(city.getKey(), mine);
            }
        }
        return ok(null);
    }

    private JsonObject addCard(Req r) {
        Customer c = me(r);
        Card k = new Card();
        k.id = newId("card");
        if (r.s("nonce") != null) {
            k.type = "paypal";
            k.name = "PayPal";
            k.email = r.s("email");
        } else {
            String number = r.need("cardnum", 1400).replaceAll("[\\s-]", "");
            if (!number.matches("\\d{12,19}") || !luhn(number)) {
                throw new ApiError(1400);
            }
            k.type = number.startsWith("4") ? "visa" : number.matches("(5[1-5]|2[2-7]).*") ? "mastercard"
                    : number.matches("3[47].*") ? "amex" : number.matches("(6011|65).*") ? "discover" : null;
            if (k.type == null) {
                throw new ApiError(1503);
            }
            if (!r.s("cvv", "").matches("amex".equals(k.type) ? "\\d{4}" : "\\d{3}")) {
                throw new ApiError(1505);
            }
            String expiry = r.need("expiry", 1400).replace("/", "");
            if (!expiry.matches("\\d{4}") || Integer.parseInt(expiry.substring(0, 2)) < 1
                    || Integer.parseInt(expiry.substring(0, 2)) > 12) {
                throw new ApiError(1400);
            }
            java.time.YearMonth end = java.time.YearMonth.of(2000 + Integer.parseInt(expiry.substring(2)),
                    Integer.parseInt(expiry.substring(0, 2)));
            if (end.isBefore(java.time.YearMonth.now())) {
                throw new ApiError(1400);
            }
            if (r.b("auth") && world.declined(number)) {
                throw new ApiError(150100);
            }
            k.number = number;
            k.expiry = expiry;
            k.lastfour = number.substring(number.length() - 4);
            k.name = (r.s("firstname", "") + " " + r.s("lastname", "")).trim();
        }
        k.authorised = true;
        c.cards.put(k.id, k);
        if (c.defaultCard == null) {
            c.defaultCard = k.id;
        }
        return ok(cardJson(c, k));
    }

    static boolean luhn(String number) {
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int d = number.charAt(number.length() - 1 - i) - '0';
            sum += i % 2 == 1 ? (d * 2 > 9 ? d * 2 - 9 : d * 2) : d;
        }
        return sum % 10 == 0;
    }

    private JsonObject useCredit(Req r) {
        Customer c = me(r);
        String code = r.need("code", 6002).toUpperCase(Locale.ROOT);
        for (JsonElement e : world.catalog.getAsJsonArray("promos")) {
            JsonObject p = e.getAsJsonObject();
            if (p.get("code").getAsString().equals(code)) {
                int days = p.get("days").getAsInt();
                int percentage = p.get("percentage").getAsInt();
                if (days < 0) {
                    throw new ApiError(6019);
                }
                if (percentage > 0 && !r.b("allowPercentPromo")) {
                    throw new ApiError(6008);
                }
                if (!c.usedPromos.add(code)) {
                    throw new ApiError(6004);
                }
                Credit k = addCredit(c, world.city(r), p.get("name").getAsString(), p.get("value").getAsDouble(),
                        percentage, days, code, r.now);
                k.terms = p.get("terms").getAsString();
                return ok(obj("credit", percentage > 0 ? percentage : (int) Math.round(k.value)));
            }
        }
        throw new ApiError(6002);
    }

    private Credit addCredit(Customer c, City city, String name, double value, int percentage, int days, String promo,
            long now) {
        Credit k = new Credit();
        k.id = newId("credit");
        k.city = city.code;
        k.currency = city.currency;
        k.name = name;
        k.value = value;
        k.percentage = percentage;
        k.promo = promo;
        k.terms = "";
        k.timestamp = now / 1000;
        k.expiry = days > 0 ? now / 1000 + days * 86400L : 0;
        c.credits.put(k.id, k);
        return k;
    }

    /** Variants: for a customer (type 1) or a device (type 3), picked from its id per experiment. */
    private JsonObject variants(Req r) {
        String participant = r.s("participantId", r.s("deviceId", "anonymous"));
        JsonArray out = new JsonArray();
        for (JsonElement e : world.catalog.getAsJsonArray("experiments")) {
            JsonObject x = e.getAsJsonObject();
            JsonArray variants = x.getAsJsonArray("variants");
            String experiment = x.get("experimentId").getAsString();
            JsonObject v = variants.get(Math.floorMod((participant + experiment).hashCode(), variants.size()))
                    .getAsJsonObject();
            JsonArray flags = new JsonArray();
            for (Map.Entry<String, JsonElement> f : v.getAsJsonObject("featureFlags").entrySet()) {
                flags.add(obj("key", f.getKey(), "value", f.getValue().getAsString()));
            }
            out.add(obj("experimentId", experiment, "variantId", v.get("variantId").getAsString(),
                    "featureFlags", flags));
        }
        return ok(obj("variants", out));
    }
}
