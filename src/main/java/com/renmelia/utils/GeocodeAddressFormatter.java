/*
 * Builds an address string from a HailoGeocodeAddress by expanding a small template language. In
 * the template, "@name" tokens are replaced with address fields through the componentNames table.
 * Plain characters act as separators that are written only between two non-empty values. "|" and
 * "&" stop expansion early, depending on whether any text has been built yet. Parentheses group a
 * sub-template, which is expanded recursively and treated as one value. formatAddress is the entry
 * point and trims the result.
 */
package com.renmelia.utils;

import com.renmelia.entities.HailoGeocodeAddress;

import java.util.HashMap;

public class GeocodeAddressFormatter {

    /**
     * Maps each template token, including its "@", to the field name passed to the address. A
     * token not listed here expands to an empty string.
     */
    private static final HashMap<String, String> componentNames = new HashMap<String, String>();
    static {
        // @formatter:off
        componentNames.put("@streetNumber", "number");
        componentNames.put("@buildingName", "building_name");
        componentNames.put("@placeName", "place_name");
        componentNames.put("@establishment", "establishment");
        componentNames.put("@streetName", "street_name");
        componentNames.put("@streetNameShort", "street_name_short");
        componentNames.put("@administrativeArea1", "administrative_area_level_1");
        componentNames.put("@administrativeArea2", "administrative_area_level_2");
        componentNames.put("@administrativeArea3", "administrative_area_level_3");
        componentNames.put("@neighborhood", "neighborhood");
        componentNames.put("@locality", "locality");
        componentNames.put("@localitiesSeq", "localitiesSeq");
        componentNames.put("@subLocality", "sublocality");
        componentNames.put("@subLocality1", "sublocality_level_1");
        componentNames.put("@subLocality2", "sublocality_level_2");
        componentNames.put("@subLocality3", "sublocality_level_3");
        componentNames.put("@subLocality4", "sublocality_level_4");
        componentNames.put("@postCode", "postal_code");
        componentNames.put("@countryName", "country_name");
        componentNames.put("@countryCode", "country_code");
        componentNames.put("@formattedAddress", "formatted_address");
        // @formatter:on
    }

    /**
     * Resolves a token to its field value. An unknown token or a null field gives "", so the
     * caller treats it as a missing value.
     */
    private static String lookupComponent(final HailoGeocodeAddress address, final String key) {
        final String fieldName = GeocodeAddressFormatter.componentNames.get(key);
        if (fieldName != null) {
            final String value;
            // formatted_address is read through its own getter rather than through getField.
            if ("formatted_address".equals(fieldName)) {
                value = address.getFormattedAddress();
            } else {
                value = address.getField(fieldName);
            }
            if (value != null) {
                return value;
            }
        }

        return "";
    }

    private static String expandTemplate(final HailoGeocodeAddress address, final String template,
                    int index, int end) {
        String result = "";
        // A null template, or a range that is empty or starts past the end, expands to "". For
        // example, "()" gives an empty group.
        if (template != null && index < end && index < template.length()) {
            // All positions below are relative to this substring. That is why the recursive call
            // passes "ending" together with positions inside it.
            String ending = template.substring(index, end);
            StringBuilder sb = new StringBuilder();
            boolean concatenate = false;
            int localIndex = 0;
            String separator = null;

            while (localIndex < ending.length()) {
                Character ch = ending.charAt(localIndex);
                final String value;

                switch (ch) {
                    case '|':
                        // Logical OR
                        // Chain together return values only if the current
                        // value is
                        // empty.
                        if (sb.length() > 0) {
                            // For '|', if text has already been built, it is returned and the rest
                            // is skipped. So "@buildingName|@streetName" gives the building name
                            // when there is one, and otherwise continues to the street name.
                            return sb.toString();
                        }
                        ++localIndex;
                        break;

                    case '&':
                        // Logical AND
                        // Chain together return values only if the current
                        // value is
                        // not empty.
                        if (sb.length() <= 0) {
                            // For '&', expansion stops and returns "" if nothing has been built
                            // yet. The remaining parts are added only after a non-empty value.
                            return sb.toString();
                        }
                        ++localIndex;
                        break;

                    case '@':
                        // Component value
                        final int field = localIndex;
                        // The token runs from '@' through the letters and digits that follow. So
                        // "@subLocality1, x" reads the key "@subLocality1".
                        do {
                            ++localIndex;
                        } while (localIndex < ending.length() //
                                        && Character.isLetterOrDigit(ending.charAt(localIndex)));

                        // Substitute the component value
                        value = lookupComponent(address, ending.substring(field, localIndex));
                        // Literal text collected right before this value is written in front of
                        // it, but only once something has already been appended.
                        if (value.length() > 0) {
                            // Literal text is written only between two values. For example, with
                            // "@streetNumber @streetName", a number "12" and a street "High St"
                            // give "12 High St". With no number, the result is just "High St" with
                            // no leading space.
                            if (concatenate) {
                                if (separator != null) {
                                    sb.append(separator);
                                }
                            }
                            // Append original field value
                            sb.append(value);
                            concatenate = true;
                        }

                        // The separator is discarded after every value slot, found or not. So
                        // literal text before a missing field is dropped, rather than being
                        // carried forward to the next value.
                        separator = null;
                        break;

                    case '(':
                        // Scan balanced parenthesis
                        int ndepth = 1;
                        int fstart = localIndex;
                        // This finds the matching ')'. If the group is never closed, localIndex
                        // stops at the end, and the group runs to the end of the string.
                        while (++localIndex < ending.length()) {
                            Character next = ending.charAt(localIndex);
                            if (next == '(') {
                                ++ndepth;
                            } else if (next == ')') {
                                --ndepth;
                                if (ndepth == 0) {
                                    break;
                                }
                            }
                        }

                        // Recursively substitute the corresponding value
                        value = expandTemplate(address, ending, fstart + 1, localIndex);
                        if (value.length() > 0) {
                            if (concatenate) {
                                if (separator != null) {
                                    sb.append(separator);
                                }
                            }

                            // Append original field value
                            sb.append(value);
                            concatenate = true;
                        }

                        separator = null;

                        // Continue after the parenthesis
                        ++localIndex;
                        break;

                    default:
                        if (separator == null) {
                            separator = "";
                        }
                        // Any other character, including spaces and punctuation, is added to the
                        // separator waiting for the next value. Text after the last value is never
                        // written.
                        separator += ch;

                        ++localIndex;
                        break;
                }
            }
            result = sb.toString();
        }
        return result;
    }

    /**
     * Builds formatted address using template
     */
    public static String formatAddress(final HailoGeocodeAddress address, final String template) {
        // A null or empty template gives "". Otherwise the whole template is expanded and trimmed
        // at both ends.
        return (template != null && template.length() >= 1) ? expandTemplate(address, template, 0,
                        template.length()).trim() : "";
    }

}
