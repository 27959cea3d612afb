/*
 * Holds a referral code and the optional referee and referrer reward amounts, together with a type
 * that says which sides carry an incentive. The private constructors mean instances come from Gson
 * deserialisation or from Builder, which reads the JSON fields and works out the type from which
 * amount-currency pairs are both present. isIncentivised reports true for the double and both
 * single-incentive types.
 */
package com.renmelia.consumer.raf;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.renmelia.utils.GsonSerializable;

import org.json.JSONObject;

/**
 * Uses Gson serialisation through the private no-argument constructor, so fields are set
 * reflectively when deserialised.
 */
public final class Referral implements GsonSerializable {

    public static final int TYPE_DOUBLE_INCENTIVE = 0;

    public static final int TYPE_SINGLE_INCENTIVE_REFEREE = 1;

    public static final int TYPE_SINGLE_INCENTIVE_REFERRER = 2;

    public static final int TYPE_UNINCENTIVISED = 3;

    private int type;

    private String code;

    private String refereeAmount;

    private String refereeCurrency;

    private String referrerAmount;

    private String referrerCurrency;

    // needed by gson for de-serialisation
    private Referral() {
    }

    private Referral(final int type,
                     final String code,
                     final String refereeAmount,
                     final String refereeCurrency,
                     final String referrerAmount,
                     final String referrerCurrency) {
        this.type = type;
        this.code = code;
        this.refereeAmount = refereeAmount;
        this.refereeCurrency = refereeCurrency;
        this.referrerAmount = referrerAmount;
        this.referrerCurrency = referrerCurrency;
    }

    public int getType() {
        return type;
    }

    public String getCode() {
        return code;
    }

    public String getRefereeAmount() {
        return refereeAmount;
    }

    public String getRefereeCurrency() {
        return refereeCurrency;
    }

    public String getReferrerAmount() {
        return referrerAmount;
    }

    public String getReferrerCurrency() {
        return referrerCurrency;
    }

    /**
     * Only type values 0 to 2 count as incentivised; TYPE_UNINCENTIVISED and any unknown value
     * from deserialised data return false.
     */
    public boolean isIncentivised() {
        switch (type) {
            case TYPE_DOUBLE_INCENTIVE:
            case TYPE_SINGLE_INCENTIVE_REFEREE:
            case TYPE_SINGLE_INCENTIVE_REFERRER:
                return true;
        }
        return false;
    }

    public final static class Builder {

        private final String code;

        private String refereeAmount;

        private String refereeCurrency;

        private String referrerAmount;

        private String referrerCurrency;

        private Builder(final String code) {
            this.code = code;
        }

        /**
         * A null JSON object gives a builder with a null code, which builds an unincentivised
         * referral. optString yields an empty string for missing keys, which build treats as
         * absent.
         */
        public static Builder fromJson(@Nullable final JSONObject json) {
            return json == null ? new Builder(null) :
                    new Builder(json.optString("code"))
                            .setRefereeAmount(json.optString("refereeamount"))
                            .setRefereeCurrency(json.optString("refereecurrency"))
                            .setReferrerAmount(json.optString("referreramount"))
                            .setReferrerCurrency(json.optString("referrercurrency"));
        }

        public Builder setRefereeAmount(final String refereeAmount) {
            this.refereeAmount = refereeAmount;
            return this;
        }

        public Builder setRefereeCurrency(final String refereeCurrency) {
            this.refereeCurrency = refereeCurrency;
            return this;
        }

        public Builder setReferrerAmount(final String referrerAmount) {
            this.referrerAmount = referrerAmount;
            return this;
        }

        public Builder setReferrerCurrency(final String referrerCurrency) {
            this.referrerCurrency = referrerCurrency;
            return this;
        }

        @Nullable
        public Referral build() {
            if (TextUtils.isEmpty(code)) {
                return new Referral(Referral.TYPE_UNINCENTIVISED, null, null, null, null, null);
            }

            // A side counts only when both its amount and its currency are non-empty; an amount
            // without a currency is ignored.
            final boolean refereeIncentive = !TextUtils.isEmpty(refereeAmount) && !TextUtils.isEmpty(refereeCurrency);
            final boolean referrerIncentive = !TextUtils.isEmpty(referrerAmount) && !TextUtils.isEmpty(referrerCurrency);

            // Example: code "A1", referee "5" and "GBP", referrer empty, gives
            // TYPE_SINGLE_INCENTIVE_REFEREE with the referrer fields null. With neither side
            // present, even a non-empty code is dropped and the result is unincentivised.
            return refereeIncentive && referrerIncentive ?
                    new Referral(TYPE_DOUBLE_INCENTIVE, code, refereeAmount, refereeCurrency, referrerAmount, referrerCurrency) :
                    refereeIncentive ?
                            new Referral(TYPE_SINGLE_INCENTIVE_REFEREE, code, refereeAmount, refereeCurrency, null, null) :
                            referrerIncentive ?
                                    new Referral(TYPE_SINGLE_INCENTIVE_REFERRER, code, null, null, referrerAmount, referrerCurrency) :
                                    new Referral(TYPE_UNINCENTIVISED, null, null, null, null, null);
        }
    }

}
