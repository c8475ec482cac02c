/*
 * Validates phone numbers and formats them as E.164 or compact national text through one shared
 * libphonenumber instance. Country codes come from the TelephonyManager and fall back to the
 * default locale. Both formatters share the parse-and-format path in format(...).
 */
package com.mimerel.blockchain.mobile.android.uefa.helpers.support;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.mimerel.blockchain.mobile.android.uefa.helpers.AppLogger;

import java.util.Locale;

/**
 * Phone number helpers on libphonenumber. Numbers without a country prefix are read in the SIM's
 * country; a number that cannot be parsed is returned as given.
 */
public final class PhoneNumbers {

    /**
     * Fetched once and reused by every method.
     */
    private static final PhoneNumberUtil UTIL = PhoneNumberUtil.getInstance();

    private PhoneNumbers() {
    }

    public static String getSimCountryCode(Context context) {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String iso = telephony == null ? null : telephony.getSimCountryIso();
        // An empty or missing SIM code falls back to the locale's country, which may itself be
        // empty. A present code is upper-cased, so "ch" gives "CH".
        return iso == null || iso.isEmpty() ? Locale.getDefault().getCountry() : iso.toUpperCase(Locale.ROOT);
    }

    public static String getRegionCode(Context context) {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String iso = telephony == null ? null : telephony.getNetworkCountryIso();
        // This prefers the network's country and only then uses the SIM chain. No other method
        // here calls it.
        return iso == null || iso.isEmpty() ? getSimCountryCode(context) : iso.toUpperCase(Locale.ROOT);
    }

    public static boolean isValidNumber(Context context, String number) {
        try {
            return UTIL.isValidNumber(UTIL.parse(number, getSimCountryCode(context)));
        } catch (NumberParseException e) {
            // A number that does not parse counts as invalid instead of throwing.
            return false;
        }
    }

    public static String formatE164(Context context, String number) {
        return format(context, number, PhoneNumberUtil.PhoneNumberFormat.E164);
    }

    /**
     * The national form without spaces, e.g. "+41791234567" gives "0791234567".
     */
    public static String formatNational(Context context, String number) {
        // The whitespace is also stripped from the fallback, so an input that does not parse comes
        // back without its spaces.
        return format(context, number, PhoneNumberUtil.PhoneNumberFormat.NATIONAL).replaceAll("\\s", "");
    }

    private static String format(Context context, String number, PhoneNumberUtil.PhoneNumberFormat format) {
        try {
            Phonenumber.PhoneNumber parsed = UTIL.parse(number, getSimCountryCode(context));
            return UTIL.format(parsed, format);
        } catch (NumberParseException e) {
            AppLogger.logWarning(PhoneNumbers.class, e, "Can not parse phone number: %s", number);
            return number;
        }
    }
}
