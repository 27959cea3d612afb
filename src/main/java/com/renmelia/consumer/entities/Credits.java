package com.renmelia.consumer.entities;

import android.text.TextUtils;

import com.renmelia.utils.FileLogger;
import com.renmelia.utils.GsonSerializable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wrapper class for holding Credit information.
 */
public class Credits implements GsonSerializable {
    private static final String TAG = Credits.class.getSimpleName();

    /**
     * Interface for filtering {@link Credit} objects.
     */
    public interface CreditFilter {

        /**
         * @return true if the given Credit should be included.
         */
        boolean matches(Credit credit);
    }

    /**
     * Default credit filter. Will filter out expired and used credits.
     */
    public static final CreditFilter DEFAULT = new CreditFilter() {
        @Override
        public boolean matches(Credit credit) {
            // Keeps only credits that are neither expired nor applied to a job, for any city.
            return !credit.isExpired() && !credit.hasJob();
        }
    };

    /**
     * Credit filter, that filter out expired and used credits and for certain hailo city codes
     */
    public static final class CityActiveCreditFilter implements CreditFilter {
        private final String cityCode;

        /**
         * @param cityCode - the city code to filter in
         */
        public CityActiveCreditFilter(String cityCode) {
            this.cityCode = cityCode;
        }

        @Override
        public boolean matches(Credit credit) {
            // A null or empty cityCode matches nothing. The city comparison ignores case.
            return !TextUtils.isEmpty(cityCode) && cityCode.equalsIgnoreCase(credit.getCityCode())
                    && !credit.isExpired() && !credit.hasJob();
        }
    }
    /**
     * Credit filter, that filter out active, and for certain hailo city codes
     */
    public static final class CityExpiredOrUsedCreditFilter implements CreditFilter {
        private final String cityCode;

        /**
         * @param cityCode - the city code to filter in
         */
        public CityExpiredOrUsedCreditFilter(String cityCode) {             
            this.cityCode = cityCode;
        }

        @Override
        public boolean matches(Credit credit) {
            // The complement of CityActiveCreditFilter for the same city: expired or already
            // applied to a job.
            return !TextUtils.isEmpty(cityCode) && cityCode.equalsIgnoreCase(credit.getCityCode())
                    && (credit.isExpired()||credit.hasJob());
        }
    }

    public static class Credit implements GsonSerializable, Comparable {

        /**
         * Default value to signify no credit value
         */
        public static final double NO_CREDIT_VALUE = Double.MIN_VALUE;

        /**
         * Non-mapped value to identify individual credits.
         */
        private String creditId;
        private String cityCode;

        private String name;
        private String value;
        private String cityCurrency;
        private String timestamp;
        private String expiry;
        private String used;
        private String job;
        private int percentage;
        private String terms;
        private String promotionCode;

        
        /**
         * Raw Comparable, so a non-Credit argument throws ClassCastException. Collections.sort in
         * setCredits relies on this ordering.
         */
        @Override
        public int compareTo(Object another) {
            return compareByUsageAndTimestamp((Credit)another);
        }

        private Credit() {
        }

        private Credit(String creditId, String cityCode, String cityCurrency) {
            this.creditId = creditId;
            this.cityCode = cityCode;
            this.cityCurrency = cityCurrency;
        }

        public String getCreditId() {
            return creditId;
        }

        public String getCityCode() {
            return cityCode;
        }

        public String getName() {
            return name;
        }
        
        public void setName(String name) {
            this.name = name;
        }

        /**
         * Rewrites the stored value on first call: "12.00" becomes "12" and stays that way.
         * "12.50" is left as it is. A null value throws here; fromJson stores "" instead of null.
         */
        public String getValue() {
            if (value.endsWith(".00")) {
                // Strip decimal places
                value = value.substring(0, value.indexOf(".00"));
            }
            return value;
        }
        
        /**
         * This returns the credit value as a numeric type so can be used when comparing credit
         * values.
         * 
         * @return The credit value or {@link Credit#NO_CREDIT_VALUE} if the credit value is not a
         *         valid number.
         */
        public double getNumericValue() {
            // NO_CREDIT_VALUE is Double.MIN_VALUE, the smallest positive double, not a negative
            // number. It therefore compares greater than 0 and than any negative credit. Any value
            // that fails to parse, such as "", yields it.
            double creditValue = NO_CREDIT_VALUE;
            try {
                if (value != null) {
                    creditValue = Double.parseDouble(getValue());
                }
            } catch (Exception ex) {

            }

            return creditValue;
        }

        public void setValue(String value) {
            this.value = value;
        }
        
        public String getTimestamp() {
            return timestamp;
        }
        
        public void setTimestamp(String timestamp) {
            this.timestamp = timestamp;
        }
        

        /**
         * An empty string also counts as no expiry, since setExpiry turns "0" into null and both
         * null and "" are treated as empty.
         */
        public boolean hasExpiry() {
            // Expiry is set to 0 if there is no expiry date for that credit.
            return !TextUtils.isEmpty(expiry);
        }

        public String getExpiry() {
            return expiry;
        }

        public void setExpiry(String expiry) {
            if ("0".equalsIgnoreCase(expiry)) {
                // 0 = no expiry date
                this.expiry = null;
            } else {
                this.expiry = expiry;
            }
        }

        /**
         * expiry must be a decimal count of seconds, or parseLong throws. For example, 1500000000
         * s becomes 1500000000000 ms before the comparison with the clock.
         */
        public boolean isExpired() {
            // Check if the expiry has past; the expiry is given in seconds.
            return hasExpiry() && (Long.parseLong(getExpiry())*1000) < System.currentTimeMillis();
        }

        public String getUsed() {
            return used;
        }
        
        public void setUsed(String used) {
            this.used = used;
        }
        
        /**
         * Only the exact string "0" means unused, so a null job counts as having a job. fromJson
         * defaults job to "0".
         */
        public boolean hasJob() {
            // Job id is set to 0 if the credit has not been applied to a job.
            return !"0".equals(getJob());
        }
        

        public String getJob() {
            return job;
        }
        
        public void setJob(String job) {
            this.job = job;
        }
        
        public int getPercentage() {
            return percentage;
        }
        
        public void setPercentage(int percentage) {
            this.percentage = percentage;
        }
        
        public String getTerms() {
            return terms;
        }

        public void setTerms(String cities) {
            this.terms = cities;
        }


        public void setPromotionCode(String promotion_code) {
            this.promotionCode = promotion_code;
        }

        /**
         * Compare two credits by checking first if one credit has been used, and sorting according
         * to used status, then comparing according to timestamp.
         */
        public int compareByUsageAndTimestamp(Credit c2) {
            // Unused credits ("0") sort first. Among credits with the same usage, later timestamps
            // come first: this=100, c2=200 gives 100, so this sorts after c2. A timestamp that
            // does not parse makes the pair compare equal.
            try {
                if ("0".equals(used) && !"0".equals(c2.used)) {
                    // This credit has not been used, so has a higher priority.
                    return -1;
                } else if (!"0".equals(used) && "0".equals(c2.used)) {
                    // This credit has been used, so has a lower priority.
                    return 1;
                } else {
                    int timestamp1 = (int) Long.parseLong(getTimestamp());
                    int timestamp2 = (int) Long.parseLong(c2.getTimestamp());
                    // Otherwise sort by timestamp!
                    return timestamp2 - timestamp1;
                }
            } catch (Exception ex) {
                return 0;
            }
        }
        
        /**
         * Creates the credit object from the given JSON object.
         */
        public static Credit fromJson(String key, JSONObject json) {
            // The JSON key becomes creditId. The defaults for missing fields describe an unused
            // credit with no expiry and no job.
            Credit credit = new Credit(key, json.optString("city"), json.optString("currency"));
            credit.setName(json.optString("name", ""));
            credit.setValue(json.optString("value", ""));
            credit.setTimestamp(json.optString("timestamp", "0"));
            credit.setExpiry(json.optString("expiry", "0"));
            credit.setUsed(json.optString("used", "0"));
            credit.setJob(json.optString("job", "0"));
            credit.setPercentage(json.optInt("percentage", 0));
            credit.setTerms(json.optString("terms", ""));
            credit.setPromotionCode(json.optString("promotion_code", ""));
            return credit;
        }
        
        
        
    }
    
    
    private boolean creditsDisabled;

    private String value;

    /**
     * The next credit used for the next booking.
     */
    private String nextCreditIdToApply;

    /**
     * The credits belonging to a given user, sorted by usage and then by time stamps descending.
     */
    private ArrayList<Credit> credits;

    private Credits() {

    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getNextCreditIdToApply() {
        return nextCreditIdToApply;
    }
    
    /**
     * usednext must not be null. fromJson passes optString, which gives "" for a missing key, so
     * "" is stored as the id and not turned into null.
     */
    public void setNextCreditIdToApply(String usednext) {
        // usednext is "false" when no credit is to be applied
        if (usednext.equals("false")) {
            this.nextCreditIdToApply = null;
        } else {
            this.nextCreditIdToApply = usednext;
        }

    }

    public boolean getCreditsDisabled() {
        return creditsDisabled;
    }

    public void setCreditsDisabled(boolean creditsDisabled) {
        this.creditsDisabled = creditsDisabled;
    }

    public List<Credit> getCredits() {
        return credits;
    }

    /**
     * Sorts the given list in place, so the caller's list is reordered too. null is accepted and
     * stored as is.
     */
    public void setCredits(ArrayList<Credit> credits) {
        if (credits != null) {
            Collections.sort(credits);
        }
        this.credits = credits;
    }

    /**
     * @return The credit that matches the given credit id otherwise null.
     */
    public Credit findCreditById(String cid) {
        if (credits != null) {
            for (Credit credit : credits) {
                if (credit.getCreditId().equals(cid)) {
                    return credit;
                }
            }
        }
        return null;
    }
    
    /**
     * @return the next credit to apply, null if no next credit found.
     */
    public Credit getNextCredit() {
        return findCreditById(getNextCreditIdToApply());
    }
    
    /**
     * Creates the credits object from the given JSON object. Parsing failures of the credit list
     * are logged.
     */
    public static Credits fromJson(JSONObject json) {
        // Returns null only when json is null.
        Credits c = null;


        if (json != null) {
            c = new Credits();
            c.setNextCreditIdToApply(json.optString("usednext"));
            c.setCreditsDisabled(json.optBoolean("credits_disabled", false));

            if (json.has("value")) {
                // This is the total credits value for the user.
                c.setValue(json.optString("value"));
            }

            // The key count drives the loop. Any entry that fails to parse abandons the whole list
            // and credits stays null, but the rest of the object is still returned.
            try {
                JSONObject creditsJson = json.getJSONObject("credits");
                int count = creditsJson.length();
                ArrayList<Credit> creditList = new ArrayList<Credit>(count);

                Iterator<String> i = creditsJson.keys();
                for (int j = 0; j < count; j++) {
                    String key = i.next();
                    creditList.add(Credit.fromJson(key, creditsJson.getJSONObject(key)));
                }
                c.setCredits(creditList);
            } catch (JSONException e) {
                FileLogger.logErrorException(TAG, "Credits parsing failed!", e);
            }
        }

        return c;
    }

}
