/*
 * Fixed lookup of the loyalty programs the app knows, keyed by program id, each held as a Quote
 * whose builder fields carry string resource ids. Callers either look a program up by id or find
 * the first one with a loyalty number on the account.
 */
package com.renmelia.consumer.utils;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.renmelia.consumer.R;
import com.renmelia.consumer.entities.AccountDetails;
import com.renmelia.consumer.entities.Quote;

import java.util.LinkedHashMap;
import java.util.Map;

public class LoyaltyPrograms {
    /**
     * LinkedHashMap keeps insertion order, so "avios" is always checked before "baexec".
     */
    private static final Map<String, Quote> programs = new LinkedHashMap<String, Quote>();

    static {
        programs.put("avios", new Quote.QuoteBuilder("avios")
                .withMinValue(R.string.iberia)
                .withMaxValue(R.string.iberia_plus_loyalty)
                .withStepValue(R.string.iberia_plus_loyalty_number).build());

        programs.put("baexec", new Quote.QuoteBuilder("baexec")
                .withMinValue(R.string.ba_exec)
                .withMaxValue(R.string.british_airways_exec_club)
                .withStepValue(R.string.british_airways_exec_club_number).build());
    }

    public static @Nullable Quote getProgramById(@Nullable String programId) {
        // A null or empty id gives null; an unknown id also gives null from the map.
        return TextUtils.isEmpty(programId) ? null : programs.get(programId);
    }

    public static @Nullable Quote findLinkedProgram(@NonNull AccountDetails accountDetails) {
        // The first program in insertion order with a loyalty number stored on the account wins;
        // none gives null.
        for (String key : programs.keySet()) {
            if (accountDetails.getLoyaltyNumber(key) != null) {
                return programs.get(key);
            }
        }

        return null;
    }
}
