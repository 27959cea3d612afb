/*
 * Classifies a card number string by its first six digits and checks whether it could be a real
 * card. isValid chains the steps: getCardType picks a CardType from the prefix, expectedLengthFor
 * turns that type into a CardNumberLength rule, hasValidLength applies the rule to the string
 * length, and only if that passes does passesLuhnCheck run the mod-10 checksum. isLengthPlausible
 * reads the same rule but accepts a narrower set of lengths. All methods are static and keep no
 * state; they expect a plain digit string, since spaces or dashes reaching Integer.parseInt throw
 * NumberFormatException and a null string throws at length().
 */
package com.renmelia.consumer.utils;

public class CreditCardValidator {
    /**
     * An unrecognized prefix always fails, because the Unknown length rule never passes; the &&
     * also means the checksum only runs on numbers whose length fits their type. Example:
     * "4111111111111111" is typed Visa, has 16 digits and a Luhn sum of 30, so the result is true.
     */
    public static boolean isValid(String cardNumber) {
        return CreditCardValidator.hasValidLength(cardNumber, CreditCardValidator.getCardType(cardNumber)) && CreditCardValidator.passesLuhnCheck(cardNumber);
    }

    /**
     * Branches are tested top to bottom and the first match wins, so their order matters: the
     * narrow Visa Electron and Switch ranges in the 4xxxxx block must stay above the 400000–499999
     * Visa catch-all. Strings shorter than six characters are Unknown without any parsing.
     */
    public static CardType getCardType(String cardNumber) {
        CardType result;

        if (cardNumber.length() < 6) {
            result = CardType.HLOCreditCardTypeUnknown;
        }
        else {
            // Only the first six characters are parsed, e.g. "4508001234567890" gives 450800; the
            // rest of the string is not looked at here.
            int prefix1to6 = Integer.parseInt(cardNumber.substring(0, 6));

            if (prefix1to6 <= 300000) {
                result = CardType.HLOCreditCardTypeUnknown;
            }
            else if (prefix1to6 >= 300000 && prefix1to6 <= 305999) {
                result = CardType.HLOCreditCardTypeDinersClubCarteBlanche;
            }
            else if (prefix1to6 >= 352800 && prefix1to6 <= 358999) {
                result = CardType.HLOCreditCardTypeJCB;
            }
            else if (prefix1to6 >= 360000 && prefix1to6 <= 369999) {
                result = CardType.HLOCreditCardTypeDinersClubInternational;
            }
            else if (prefix1to6 >= 380000 && prefix1to6 <= 389999) {
                result = CardType.HLOCreditCardTypeDinersClubInternational;
            }
            else if (prefix1to6 >= 390000 && prefix1to6 <= 399999) {
                result = CardType.HLOCreditCardTypeDinersClubInternational;
            }
            else if (prefix1to6 >= 340000 && prefix1to6 <= 349999) {
                result = CardType.HLOCreditCardTypeAmex;
            }
            else if (prefix1to6 >= 370000 && prefix1to6 <= 379999) {
                result = CardType.HLOCreditCardTypeAmex;
            }
            else if (prefix1to6 <= 400000) {
                result = CardType.HLOCreditCardTypeUnknown;
            }
            else if (prefix1to6 >= 490300 && prefix1to6 <= 490399) {
                result = CardType.HLOCreditCardTypeSwitch;
            }
            else if (prefix1to6 >= 490500 && prefix1to6 <= 490599) {
                result = CardType.HLOCreditCardTypeSwitch;
            }
            else if (prefix1to6 >= 491100 && prefix1to6 <= 491199) {
                result = CardType.HLOCreditCardTypeSwitch;
            }
            else if (prefix1to6 >= 493600 && prefix1to6 <= 493699) {
                result = CardType.HLOCreditCardTypeSwitch;
            }
            else if (prefix1to6 >= 402600 && prefix1to6 <= 402699) {
                result = CardType.HLOCreditCardTypeVisaElectron;
            }
            else if (prefix1to6 == 417500) {
                result = CardType.HLOCreditCardTypeVisaElectron;
            }
            else if (prefix1to6 >= 450800 && prefix1to6 <= 450899) {
                result = CardType.HLOCreditCardTypeVisaElectron;
            }
            else if (prefix1to6 >= 484400 && prefix1to6 <= 484499) {
                result = CardType.HLOCreditCardTypeVisaElectron;
            }
            else if (prefix1to6 >= 491300 && prefix1to6 <= 491399) {
                result = CardType.HLOCreditCardTypeVisaElectron;
            }
            else if (prefix1to6 >= 491700 && prefix1to6 <= 491799) {
                result = CardType.HLOCreditCardTypeVisaElectron;
            }
            else if (prefix1to6 >= 400000 && prefix1to6 <= 499999) {
                result = CardType.HLOCreditCardTypeVisa;
            }
            else if (prefix1to6 >= 510000 && prefix1to6 <= 519999) {
                result = CardType.HLOCreditCardTypeMastercard;
            }
            else if (prefix1to6 >= 520000 && prefix1to6 <= 529999) {
                result = CardType.HLOCreditCardTypeMastercard;
            }
            else if (prefix1to6 >= 530000 && prefix1to6 <= 539999) {
                result = CardType.HLOCreditCardTypeMastercard;
            }
            else if (prefix1to6 >= 540000 && prefix1to6 <= 549999) {
                result = CardType.HLOCreditCardTypeDinersClubUS;
            }
            else if (prefix1to6 >= 550000 && prefix1to6 <= 559999) {
                result = CardType.HLOCreditCardTypeDinersClubUS;
            }
            else if (prefix1to6 == 564182) {
                result = CardType.HLOCreditCardTypeSwitch;
            }
            else if (prefix1to6 <= 600000) {
                result = CardType.HLOCreditCardTypeUnknown;
            }
            else if (prefix1to6 >= 601100 && prefix1to6 <= 601199) {
                result = CardType.HLOCreditCardTypeDiscover;
            }
            else if (prefix1to6 >= 622126 && prefix1to6 <= 622925) {
                result = CardType.HLOCreditCardTypeDiscover;
            }
            else if (prefix1to6 >= 644000 && prefix1to6 <= 649999) {
                result = CardType.HLOCreditCardTypeDiscover;
            }
            else if (prefix1to6 >= 650000 && prefix1to6 <= 659999) {
                result = CardType.HLOCreditCardTypeDiscover;
            }
            else if (prefix1to6 >= 637000 && prefix1to6 <= 639999) {
                result = CardType.HLOCreditCardTypeInstaPayment;
            }
            else if (prefix1to6 >= 633400 && prefix1to6 <= 633499) {
                result = CardType.HLOCreditCardTypeSolo;
            }
            else if (prefix1to6 >= 676700 && prefix1to6 <= 676799) {
                result = CardType.HLOCreditCardTypeSolo;
            }
            else if (prefix1to6 >= 633300 && prefix1to6 <= 633399) {
                result = CardType.HLOCreditCardTypeSwitch;
            }
            else if (prefix1to6 >= 675900 && prefix1to6 <= 675999) {
                result = CardType.HLOCreditCardTypeSwitch;
            }
            else if (prefix1to6 == 633110) {
                result = CardType.HLOCreditCardTypeSwitch;
            }
            else if (prefix1to6 >= 675900 && prefix1to6 <= 675999) {
                result = CardType.HLOCreditCardTypeLaser;
            }
            else if (prefix1to6 >= 630400 && prefix1to6 <= 630499) {
                result = CardType.HLOCreditCardTypeLaser;
            }
            else if (prefix1to6 >= 670600 && prefix1to6 <= 670699) {
                result = CardType.HLOCreditCardTypeLaser;
            }
            else if (prefix1to6 >= 677100 && prefix1to6 <= 677199) {
                result = CardType.HLOCreditCardTypeLaser;
            }
            else if (prefix1to6 >= 670900 && prefix1to6 <= 670999) {
                result = CardType.HLOCreditCardTypeLaser;
            }
            else {
                result = CardType.HLOCreditCardTypeUnknown;
            }
        }

        return result;
    }

    /**
     * Sums the digits left to right, doubling those at the chosen parity and replacing a two-digit
     * product by its digit sum, then requires the total to be a multiple of 10. Trace for
     * "4111111111111111": length 16 gives multiplier 0, so even indices are doubled; 4 becomes 8
     * and seven 1s become 2 each (22 in all), the eight odd-index 1s add 8, total 30, valid. An
     * empty string sums to 0 and passes, but isValid never gets that far because the length rule
     * fails first.
     */
    private static boolean passesLuhnCheck(String cardNumber) {
        boolean valid;

        // Digits at this index parity are doubled (every second digit counted from the right)
        int multiplier = cardNumber.length() % 2;
        int count = 0;
        int endIndex = cardNumber.length();

        for (int i = 0; i < endIndex; i++) {
            // Each character is parsed on its own, so a non-digit throws NumberFormatException
            // rather than making the check return false.
            int digit = Integer.parseInt(cardNumber.substring(i, i + 1));

            if (i % 2 == multiplier) {
                digit *= 2;
                // Subtracting 9 equals adding the two digits of the product: 7 doubles to 14, and
                // 14 minus 9 gives 5, the same as 1+4.
                if (digit > 9) {
                    digit -= 9;
                }
            }

            count += digit;
        }

        valid = (count % 10) == 0;
        return valid;
    }

    /**
     * Only the three range rules can yield true here, and each upper bound is exclusive, so 19
     * digits fails; fixed-length rules (14, 15 or 16 digits) and Unknown match no case and always
     * give false. Example: a Discover type passes for 16, 17 or 18 digits, and a Switch type here
     * also passes for 17.
     */
    public static boolean isLengthPlausible(String cardNumber, CardType type) {
        boolean result = false;
        int length = cardNumber.length();

        switch (CreditCardValidator.expectedLengthFor(type)) {
            case HLOCreditCardNumberLengthTwelveToNineteenDigits:
                result = length >= 12 && length < 19;
                break;

            case HLOCreditCardNumberLengthSixteenToNineteenDigits:
                result = length >= 16 && length < 19;
                break;

            case HLOCreditCardNumberLengthSixteenEighteenOrNineteenDigits:
                result = length >= 16 && length < 19;
                break;
        }

        return result;
    }

    /**
     * Applies the rule from expectedLengthFor with inclusive bounds; the Unknown rule gives false,
     * which is how isValid rejects unrecognized prefixes. Example: an Amex type needs exactly 15
     * characters, while a Switch type accepts 16, 18 or 19 but not 17.
     */
    public static boolean hasValidLength(String cardNumber, CardType type) {
        boolean result = false;
        int length = cardNumber.length();

        switch (CreditCardValidator.expectedLengthFor(type)) {
            case HLOCreditCardNumberLengthUnknown:
                result = false;
                break;

            case HLOCreditCardNumberLengthTwelveToNineteenDigits:
                result = length >= 12 && length <= 19;
                break;

            case HLOCreditCardNumberLengthFourteenDigits:
                result = length == 14;
                break;

            case HLOCreditCardNumberLengthFifteenDigits:
                result = length == 15;
                break;

            case HLOCreditCardNumberLengthSixteenDigits:
                result = length == 16;
                break;

            case HLOCreditCardNumberLengthSixteenToNineteenDigits:
                result = length >= 16 && length <= 19;
                break;

            case HLOCreditCardNumberLengthSixteenEighteenOrNineteenDigits:
                result = (length == 16 || length == 18 || length == 19);
                break;
        }

        return result;
    }

    /**
     * A null type makes the enum switch throw NullPointerException, and the default branch gives
     * the Unknown rule to any constant without its own case.
     */
    private static CardNumberLength expectedLengthFor(CardType type) {
        CardNumberLength result;

        switch (type) {
            case HLOCreditCardTypeUnknown:
                result = CardNumberLength.HLOCreditCardNumberLengthUnknown;
                break;

            case HLOCreditCardTypeVisa:
                result = CardNumberLength.HLOCreditCardNumberLengthSixteenDigits;
                break;

            case HLOCreditCardTypeMastercard:
                result = CardNumberLength.HLOCreditCardNumberLengthSixteenDigits;
                break;

            case HLOCreditCardTypeAmex:
                result = CardNumberLength.HLOCreditCardNumberLengthFifteenDigits;
                break;

            case HLOCreditCardTypeDinersClubCarteBlanche:
                result = CardNumberLength.HLOCreditCardNumberLengthFourteenDigits;
                break;

            case HLOCreditCardTypeDinersClubUS:
                result = CardNumberLength.HLOCreditCardNumberLengthSixteenDigits;
                break;

            case HLOCreditCardTypeDinersClubInternational:
                result = CardNumberLength.HLOCreditCardNumberLengthFourteenDigits;
                break;

            case HLOCreditCardTypeSwitch:
                result = CardNumberLength.HLOCreditCardNumberLengthSixteenEighteenOrNineteenDigits;
                break;

            case HLOCreditCardTypeDiscover:
                result = CardNumberLength.HLOCreditCardNumberLengthSixteenToNineteenDigits;
                break;

            case HLOCreditCardTypeJCB:
                result = CardNumberLength.HLOCreditCardNumberLengthSixteenDigits;
                break;

            case HLOCreditCardTypeSolo:
                result = CardNumberLength.HLOCreditCardNumberLengthSixteenEighteenOrNineteenDigits;
                break;

            case HLOCreditCardTypeVisaElectron:
                result = CardNumberLength.HLOCreditCardNumberLengthSixteenDigits;
                break;

            case HLOCreditCardTypeLaser:
                result = CardNumberLength.HLOCreditCardNumberLengthSixteenToNineteenDigits;
                break;

            case HLOCreditCardTypeInstaPayment:
                result = CardNumberLength.HLOCreditCardNumberLengthSixteenDigits;
                break;

            default:
                result = CardNumberLength.HLOCreditCardNumberLengthUnknown;
                break;
        }

        return result;
    }

    public static final int[] prefixLengths = {4, 6, 5};

    /**
     * Card families that getCardType can return; Unknown covers strings under six characters and
     * every prefix outside the listed ranges.
     */
    public static enum CardType {
        HLOCreditCardTypeUnknown,
        HLOCreditCardTypeVisa,
        HLOCreditCardTypeMastercard,
        HLOCreditCardTypeAmex,
        HLOCreditCardTypeDinersClubCarteBlanche,
        HLOCreditCardTypeDinersClubUS,
        HLOCreditCardTypeDinersClubInternational,
        HLOCreditCardTypeSwitch,
        HLOCreditCardTypeDiscover,
        HLOCreditCardTypeJCB,
        HLOCreditCardTypeSolo,
        HLOCreditCardTypeVisaElectron,
        HLOCreditCardTypeLaser,
        HLOCreditCardTypeInstaPayment,
    }

    /**
     * Length rules that expectedLengthFor assigns to card types; hasValidLength handles every
     * constant, isLengthPlausible only the three range rules.
     */
    public static enum CardNumberLength {
        HLOCreditCardNumberLengthUnknown,
        HLOCreditCardNumberLengthFourteenDigits,
        HLOCreditCardNumberLengthTwelveToNineteenDigits,
        HLOCreditCardNumberLengthFifteenDigits,
        HLOCreditCardNumberLengthSixteenDigits,
        HLOCreditCardNumberLengthSixteenToNineteenDigits,
        HLOCreditCardNumberLengthSixteenEighteenOrNineteenDigits,
    }
}
