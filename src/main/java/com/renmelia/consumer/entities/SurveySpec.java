/*
 * Carries a survey's order id, survey id and list of typed answers, filled either from JSON
 * through fromJson or from a Parcel through the Parcelable constructor. The Parcel order is
 * orderId, answers, surveyId, and the constructor reads in that same order. fromJson sets only the
 * survey id and answers, so orderId stays null until setOrderId. Answer types are mapped from text
 * with parse, which falls back to UNKNOWN.
 */
package com.renmelia.consumer.entities;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SurveySpec implements Parcelable {
    private String orderId;
    private String surveyId;
    /**
     * Starts empty so addAnswer works on a new instance; the Parcel constructor replaces it with
     * the list it reads.
     */
    private List<Answer> answers = new ArrayList<Answer>();

    public SurveySpec() {
    }

    public SurveySpec(Parcel source) {
        this.orderId = source.readString();
        // createTypedArrayList rebuilds each element through Answer.CREATOR, matching
        // writeTypedList below, and a list written as null is read back as null.
        this.answers = source.createTypedArrayList(Answer.CREATOR);
        this.surveyId = source.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.orderId);
        dest.writeTypedList(answers);
        dest.writeString(this.surveyId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The framework uses this to rebuild SurveySpec instances from a Parcel; each call delegates
     * to the Parcel constructor.
     */
    public static final Creator<SurveySpec> CREATOR = new Creator<SurveySpec>() {
        @Override
        public SurveySpec[] newArray(int size) {
            return new SurveySpec[size];
        }

        @Override
        public SurveySpec createFromParcel(Parcel source) {
            return new SurveySpec(source);
        }
    };

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    /**
     * Returns the live list, so a caller's changes affect this spec.
     */
    public List<Answer> getAnswers() {
        return answers;
    }

    public void addAnswer(Answer answer) {
        this.answers.add(answer);
    }

    public String getSurveyId() {
        return this.surveyId;
    }

    /**
     * Returns null only for null input. A missing or non-array "answers" gives a spec with no
     * answers, and a missing "id" gives an empty survey id because optString returns "".
     */
    public static SurveySpec fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }

        SurveySpec spec = new SurveySpec();
        spec.surveyId = json.optString("id");
        JSONArray answers = json.optJSONArray("answers");
        int length = answers == null ? 0 : answers.length();
        for (int i = 0; i < length; ++i) {
            // optJSONObject returns null for an element that is not an object, and Answer.fromJson
            // then returns null, so that element is skipped.
            Answer answer = Answer.fromJson(answers.optJSONObject(i));
            if (answer != null) {
                spec.addAnswer(answer);
            }
        }
        return spec;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("orderId: ").append(orderId);
        builder.append(" surveyId: ").append(surveyId);
        // The list renders through each Answer's toString, for example "[id: a1 type: BOOLEAN]".
        builder.append(" answers: ").append(answers);

        return builder.toString();
    }

    public static class Answer implements Parcelable {
        private String id;
        /**
         * Defaults to UNKNOWN so a fresh Answer never has a null type, which writeToParcel relies
         * on when it calls name().
         */
        private AnswerType type = AnswerType.UNKNOWN;

        public Answer() {
        }

        public Answer(Parcel source) {
            this.id = source.readString();
            // The type travels as its enum name and is read back through parse, so an unrecognised
            // name becomes UNKNOWN instead of throwing as valueOf would.
            this.type = AnswerType.parse(source.readString());
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.id);
            dest.writeString(this.type.name());
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<Answer> CREATOR = new Creator<Answer>() {
            @Override
            public Answer[] newArray(int size) {
                return new Answer[size];
            }

            @Override
            public Answer createFromParcel(Parcel source) {
                return new Answer(source);
            }
        };

        public String getId() {
            return id;
        }

        public boolean hasId() {
            // fromJson stores "" for a missing id, so this emptiness check, not a null check,
            // tells whether an id was supplied.
            return !TextUtils.isEmpty(getId());
        }

        public AnswerType getType() {
            return type;
        }

        public boolean hasKnownType() {
            return this.type != AnswerType.UNKNOWN;
        }

        public static Answer fromJson(JSONObject json) {
            if (json == null) {
                return null;
            }

            Answer answer = new Answer();
            answer.id = json.optString("id");
            // For example, "Boolean" parses to BOOLEAN, while a missing type gives "" and parses
            // to UNKNOWN.
            answer.type = AnswerType.parse(json.optString("type"));

            return answer;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("id: ").append(id);
            builder.append(" type: ").append(type);

            return builder.toString();
        }

        /**
         * Enums matching the supported answer types.
         */
        public enum AnswerType {
            UNKNOWN, BOOLEAN, STRING;

            /**
             * Matches each constant's name without regard to case; null or unmatched input returns
             * UNKNOWN, and "unknown" itself also gives UNKNOWN.
             */
            public static AnswerType parse(final String args) {
                for (final AnswerType t : AnswerType.values()) {
                    if (t.name().equalsIgnoreCase(args)) {
                        return t;
                    }
                }
                return UNKNOWN;
            }
        }
    }
}
