/*
 * Holds one autocomplete suggestion: its description text, its place id, the matched span and a
 * list of terms, each an offset and length into the description. Terms are added with addTerm and
 * read back as text by getFirstTerm and getSecondToLastTerms. Both cut the description at those
 * offsets and fall back to an empty string on bad offsets. The object and its terms travel through
 * an Android Parcel, written and read in one fixed field order.
 */
package com.renmelia.consumer.persistence;

import android.os.Parcel;
import android.os.Parcelable;

import com.renmelia.utils.FileLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Models a result from the Google Places API
 */
public class GoogleAutocompleteResult implements Parcelable {

    /**
     * Tag used in the error logs written by getFirstTerm and getSecondToLastTerms.
     */
    private final static String TAG = GoogleAutocompleteResult.class.getSimpleName();
    
    private String description;
    private String placeId;
    private int matchOffset;
    private int matchLength;
    /**
     * Kept in the order addTerm is called; index 0 is the first term and index 1 gives the offset
     * for getSecondToLastTerms.
     */
    private List<Term> terms = new ArrayList<Term>(8);

    public GoogleAutocompleteResult(String description, String placeId, int matchOffset,
            int matchLength) {
        super();
        this.description = description;
        this.placeId = placeId;
        this.matchOffset = matchOffset;
        this.matchLength = matchLength;
    }

    /**
     * Parcel constructor
     */
    public GoogleAutocompleteResult(Parcel p) {
        description = p.readString();
        placeId = p.readString();
        matchOffset = p.readInt();
        matchLength = p.readInt();
        // The count written before the terms tells this loop how many to read, and fields must be
        // read in exactly the order writeToParcel writes them.
        int termCount = p.readInt();
        for (int i = 0; i < termCount; ++i) {
            terms.add(p.readParcelable(Term.class.getClassLoader()));
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(description);
        dest.writeString(placeId);
        dest.writeInt(matchOffset);
        dest.writeInt(matchLength);
        dest.writeInt(terms.size());
        for (Term term : terms) {
            dest.writeParcelable(term, flags);
        }
    }

    public String toString() {
        StringBuilder output = new StringBuilder();
        output.append("description: " + description);
        output.append(" matchOffset: " + matchOffset);
        output.append(" matchLength: " + matchLength);
        output.append(" terms: ");
        for (Term term : terms) {
            // Each term, including the last, is followed by a comma and a space.
            output.append(term + ", ");
        }
        output.append(" placeId: " + placeId);
        return output.toString();
    }

    public static final Parcelable.Creator<GoogleAutocompleteResult> CREATOR = new Parcelable.Creator<GoogleAutocompleteResult>() {
        @Override
        public GoogleAutocompleteResult createFromParcel(Parcel p) {
            return new GoogleAutocompleteResult(p);
        }

        @Override
        public GoogleAutocompleteResult[] newArray(int size) {
            return new GoogleAutocompleteResult[size];
        }
    };

    public String getPlaceId() {
        return placeId;
    }

    public int getMatchOffset() {
        return matchOffset;
    }

    public int getMatchLength() {
        return matchLength;
    }

    public void addTerm(int offset, int length) {
        terms.add(new Term(offset, length));
    }

    /**
     * With no terms, the whole description is returned. For example, description "Main St, London,
     * UK" with a first term at offset 0, length 7 gives "Main St", and a length running past the
     * end is clamped to the description length.
     */
    public String getFirstTerm() {
        String firstTerm;
        if (terms.size() > 0) {
            Term firstTermDetails = terms.get(0);
            int offset = firstTermDetails.offset;
            int length = firstTermDetails.length;

            try {
                // A zero length yields an empty string. An offset out of range or a null
                // description lands in the catch and also yields an empty string.
                firstTerm = length != 0 ? description.substring(offset,
                        Math.min(offset + length, description.length())) : "";
            } catch(Exception e) {
                firstTerm = "";
                FileLogger.logErrorException(TAG, "Exception occurred in getFirstTerm(), offset = "
                        + offset + ", length = " + length + ", description = " + description, e);
            }
        } else {
            firstTerm = description;
        }

        return firstTerm;
    }

    /**
     * Returns -1 when fewer than two terms were added, which getSecondToLastTerms treats as no
     * second term.
     */
    public int getSecondTermOffset() {
        if (terms.size() > 1) {
            return terms.get(1).offset;
        }
        return -1;
    }

    /**
     * Returns the description from the second term's offset to its end, so offset 9 of "Main St,
     * London, UK" gives "London, UK". It returns an empty string when there is no second term or
     * the offset is out of range.
     */
    public String getSecondToLastTerms() {
        String secondToLastTerms = "";
        int offset = getSecondTermOffset();

        if (offset < 0) {
            return "";
        }

        try {
            secondToLastTerms = description.substring(offset);
        } catch (Exception e) {
            FileLogger.logErrorException(TAG,
                    "Exception occurred in getSecondToLastTerms(), offset = " + offset
                            + ", description = " + description, e);
        }

        return secondToLastTerms;
    }

    /**
     * Only offsets and lengths are stored; the text is recovered from the enclosing result's
     * description.
     */
    private static class Term implements Parcelable {
        public int offset;
        public int length;

        public Term(int offset, int length) {
            this.offset = offset;
            this.length = length;
        }

        public Term(Parcel p) {
            offset = p.readInt();
            length = p.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(offset);
            dest.writeInt(length);
        }

        public String toString() {
            String output = "";
            output += "offset: " + offset;
            output += " length: " + length;
            return output;
        }

        public static final Parcelable.Creator<Term> CREATOR = new Parcelable.Creator<Term>() {

            @Override
            public Term createFromParcel(Parcel p) {
                return new Term(p);
            }

            @Override
            public Term[] newArray(int size) {
                return new Term[size];
            }
        };
    }
}
