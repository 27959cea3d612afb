/*
 * Checks CreditCardValidator with fixed numbers: isValid needs a known prefix, a fitting length
 * and a passing Luhn checksum, and getCardType names the type from the leading digits.
 */
package com.renmelia.consumer.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.renmelia.consumer.utils.CreditCardValidator.CardType;

/** The card number rules that the wallet's card form rests on. */
public class CreditCardValidatorTest {

    @Test
    public void acceptsNumbersOfTheRightTypeLengthAndChecksum() {
        assertTrue(CreditCardValidator.isValid("4111111111111111"));
        assertTrue(CreditCardValidator.isValid("5555555555554444"));
        assertTrue(CreditCardValidator.isValid("378282246310005"));
    }

    @Test
    public void rejectsABadChecksumAWrongLengthAndAnUnknownPrefix() {
        assertFalse(CreditCardValidator.isValid("4111111111111112"));
        // Fifteen digits with a Visa prefix fail on length alone, though the fifteen-digit Amex
        // number above passes.
        assertFalse(CreditCardValidator.isValid("411111111111111"));
        // Its Luhn sum is 60, a multiple of ten, so only the unknown prefix can reject it.
        assertFalse(CreditCardValidator.isValid("1234567812345670"));
    }

    @Test
    public void typesByPrefix() {
        assertEquals(CardType.HLOCreditCardTypeVisaElectron, CreditCardValidator.getCardType("4026001234567890"));
        assertEquals(CardType.HLOCreditCardTypeAmex, CreditCardValidator.getCardType("371449635398431"));
        assertEquals(CardType.HLOCreditCardTypeUnknown, CreditCardValidator.getCardType("4111"));
    }
}
