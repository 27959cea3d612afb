/*
 * Formats money amounts as text in one of two ways. The first uses a city config, whose locale and
 * hide-decimals rule drive a NumberFormat. The second uses a currency code with the device's
 * default locale. The public helpers all end in formatNumber or formatCurrencyWithDigits.
 * formatPrice chooses between the two, and when atomic is set it first divides the amount by the
 * config scale or by the currency's subunits per unit.
 */
package com.renmelia.consumer.utils;

import com.renmelia.consumer.cities.CityConfig;
import com.renmelia.consumer.cities.CurrencyInfo;
import com.renmelia.consumer.cities.CurrencyRegistry;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

public class PriceFormatter {
	
	public static String formatAmount(String amount, CityConfig cityConfig, int digits) {
		return formatDecimal(SafeNumbers.parseDouble(amount), cityConfig, digits);
	}

	/** Decimal format with zeros for integers. */
	public static String formatDecimal(double amount, CityConfig cityConfig, int digits) {
		return formatNumber(amount, cityConfig, digits, false);
	}

	/** Decimal format with zeros for integers, no symbols. */
	public static String formatDecimalAlways(double amount, CityConfig cityConfig, int digits) {
		return formatNumber(amount, cityConfig, digits, true);
	}

	/** Hide trailing zeros for integer values. */
	public static String formatDecimalSmart(double amount, CityConfig cityConfig, int digits) {
		// Whole amounts drop the decimals: 12.0 is formatted with 0 digits, while 12.5 with digits
		// 2 keeps two.
		return amount == Math.floor(amount) // All fraction digits are zeros.
				? formatDecimal(amount, cityConfig, 0)
				: formatDecimal(amount, cityConfig, digits);
	}

	private static String formatNumber(double amount, CityConfig cityConfig, int digits,
			boolean forceNumber) {
		// Cities that hide currency decimals always get 0 digits, so 12.49 becomes 12 and 12.5
		// becomes 13 under HALF_UP.
		if (digits > 0 && cityConfig.isHideCurrencyDecimal()) {
			digits = 0; // pence not allowed
		}
		// BigDecimal.valueOf starts from the double's shortest decimal string, so 2.675 rounds
		// HALF_UP to 2.68, not to the 2.67 the raw binary value would give.
		final BigDecimal number = BigDecimal.valueOf(amount).setScale(digits, BigDecimal.ROUND_HALF_UP);
		final String formatted = createFormat(cityConfig.getLocale(), digits, forceNumber).format(number);
		// For plain number format, cut a leading non-breaking space.
		return forceNumber && formatted.length() > 1 && formatted.startsWith("\u00A0") // NON-BREAKING
				? formatted.substring(1)
				: formatted;
	}

	private static java.text.NumberFormat createFormat(Locale locale, int digits, boolean forceNumber) {
		// forceNumber picks the locale's plain number format without a currency symbol; otherwise
		// the locale's currency format is used.
		final NumberFormat format = forceNumber
				? NumberFormat.getInstance(locale)
				: NumberFormat.getCurrencyInstance(locale);
		// Equal minimum and maximum make exactly digits fraction digits appear, padding with zeros
		// when needed.
		format.setMinimumFractionDigits(digits);
		format.setMaximumFractionDigits(digits);
		format.setRoundingMode(RoundingMode.HALF_UP);
		return format;
	}

	public static String formatParsedCurrency(String currencyCode, String amount) {
		return formatCurrency(currencyCode, SafeNumbers.parseDouble(amount));
	}

	public static String formatCurrency(String currencyCode, double amount) {
		return formatCurrencyWithDigits(currencyCode, amount, 2, "");
	}

	public static String formatCurrencyWithDigits(String currencyCode, double amount, int digits, String replacement) {
		String retVal;
		try {
			// Currency.getInstance throws for a null or unknown code, and any exception here
			// yields the replacement text, which formatCurrency passes as "".
			Currency currency = Currency.getInstance(currencyCode);
			// The device locale decides separators and symbol placement; only the currency itself
			// comes from the code.
			NumberFormat format = NumberFormat.getCurrencyInstance(); // default Locale
			format.setCurrency(currency);
			// 5.0 prints with no decimals, while 5.5 keeps the requested digits.
			if (amount == Math.floor(amount)) {
				digits = 0; // All fraction digits are zeros.
			}
			format.setMinimumFractionDigits(digits);
			format.setMaximumFractionDigits(digits);
			retVal = format.format(amount);
		} catch (Exception e) {
			// fall back to the replacement text
			retVal = replacement;
		}
		return retVal;
	}

	public static String formatPrice(CityConfig config, String currencyCode, double amount, boolean atomic) {
		final String result;
		// With a config, the amount is formatted with 2 digits in the city locale; without one,
		// the currency code and the device locale are used.
		if (config != null) {
			// take Locale from the city config, format value by itself
			result = formatDecimal(
					atomic ? amount / config.getScale() : amount,
					config,
					2);
		} else {
			// CurrencyCode - take Locale from the device
			final CurrencyInfo currency = CurrencyRegistry.findByCode(currencyCode);
			// A code missing from the registry falls back to 100 subunits per unit, so an atomic
			// 1250 becomes 12.5.
			final double subunits = currency != null ? currency.getSubunitsPerUnit() : 100.0;
			result = formatCurrency(currencyCode, atomic ? amount / subunits : amount);
		}
		return result;
	}

}
