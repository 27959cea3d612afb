/*
 * Parses a push message from a JSON string with short keys into fields, and builds an
 * acknowledgement JSON from it. The constructor sets only the fields whose keys are present; the
 * others keep their defaults of null, or 0 for ttl. toJson does not echo the received message: it
 * emits type "ack", ttl -1, the stored id and the body field.
 */
package com.renmelia.consumer.entities;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushMessage {

    private Map<String, Object> extras;

    private String id;
    private String body;
    private String payload;
    private String correlationId;
    /**
     * Filled from the "sn" array; stays null when that key is absent.
     */
    private int[] sequenceNumbers;
    private int ttl;
    private String type;

    public PushMessage() {

    }

    public PushMessage(String jsonMsg) throws JSONException {
        JSONObject jsonObject = new JSONObject(jsonMsg);
        if (jsonObject.has("id")) {
            setId(jsonObject.getString("id"));
        }
        // getJSONArray and getInt throw JSONException if "sn" is not an array or an element is not
        // a number, and that aborts the whole constructor.
        if (jsonObject.has("sn")) {
            JSONArray jsonSeqNums = jsonObject.getJSONArray("sn");
            int[] sequenceNumbers = new int[jsonSeqNums.length()];
            for (int i=0; i<sequenceNumbers.length; i++) {
                sequenceNumbers[i] = jsonSeqNums.getInt(i);
            }
            setSequenceNumbers(sequenceNumbers);
        }
        if (jsonObject.has("d")) {
            setPayload(jsonObject.getString("d"));
        }
        if (jsonObject.has("t")) {
            setType(jsonObject.getString("t"));
        }
        if (jsonObject.has("p")) {
            // "p" must be a JSON object, otherwise getJSONObject throws.
            setExtras(jsonObject.getJSONObject("p"));
        }
        if (jsonObject.has("ttl")) {
            setTtl(jsonObject.getInt("ttl"));
        }
        if (jsonObject.has("cid")) {
            setCorrelationId(jsonObject.getString("cid"));
        }
    }

    public Map<String, Object> getExtras() {
        return extras;
    }

    /**
     * Replaces any earlier extras with a new map holding every top-level key of the object; nested
     * objects and arrays are stored as org.json values, not converted. A JSONException in the loop
     * is only printed, leaving the map with the keys copied so far.
     */
    public void setExtras(JSONObject jsonObject) {
        Iterator<?> keys = jsonObject.keys();
        extras = new HashMap<String, Object>();
        
        try {
            while( keys.hasNext() ){
                String key = (String)keys.next();

                extras.put(key, jsonObject.get(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setCorrelationId(String correlationId) {
        this.correlationId = correlationId;
    }

    public void setSequenceNumbers(int[] sequenceNumbers) {
        this.sequenceNumbers = sequenceNumbers;
    }

    public void setTtl(int ttl) {
        this.ttl = ttl;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String toJson() {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("t", "ack");
        map.put("ttl", -1);
        map.put("id", this.id);
        map.put("d", this.body);
        JSONObject json = new JSONObject(map);

        return json.toString();
    }

}
