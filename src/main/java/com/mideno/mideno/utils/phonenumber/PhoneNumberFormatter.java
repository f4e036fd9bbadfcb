/*
 * Parses, formats and checks numbers with libphonenumber against a default region that is chosen
 * when an instance is built and kept in a static field. The region comes from the SIM country,
 * else from the country code of the given number, else from the default locale, upper-cased in
 * each case. getInstance keeps one shared instance and rebuilds it when a different non-null
 * number is passed. Every method reads the static region, so a rebuild changes how all later
 * numbers without a country code are read.
 */
package com.mideno.mideno.utils.phonenumber;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Locale;

public class PhoneNumberFormatter {

    private static PhoneNumberFormatter sInstance;
    private static String sCurrentCountryIso;
    private static String sLastInitPhoneNumber;

    private PhoneNumberFormatter(Context context, String phoneNumber) {

        if ((context != null) && (context.getSystemService(Context.TELEPHONY_SERVICE) != null)) {
            sCurrentCountryIso = ((TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso();
            if (!TextUtils.isEmpty(sCurrentCountryIso)) {
                sCurrentCountryIso = sCurrentCountryIso.toUpperCase();
            }
        }

        // Because the region field is static, a value left by an earlier instance is kept when
        // there is no context or telephony service.
        if (TextUtils.isEmpty(sCurrentCountryIso)) {
            if (!TextUtils.isEmpty(phoneNumber)) {
                try {
                    // Parsing with an empty region only succeeds for numbers in international form
                    // such as "+47...", so other numbers fall back to the locale.
                    sCurrentCountryIso = PhoneNumberUtil
                            .getInstance()
                            .getRegionCodeForCountryCode(
                                    PhoneNumberUtil
                                            .getInstance()
                                            .parse(phoneNumber,
                                                "").getCountryCode()).toUpperCase();
                } catch (NumberParseException e) {
                    sCurrentCountryIso = Locale.getDefault().getCountry()
                            .toUpperCase();
                }

            } else {
                sCurrentCountryIso = Locale.getDefault().getCountry()
                        .toUpperCase();
            }
        }
    }

    public synchronized static PhoneNumberFormatter getInstance(Context context, String phoneNumber) {
        // A null number reuses the cached instance once it was built with a non-null number; if
        // the last build used null, every call builds anew.
        if ((sInstance == null)
                || (sLastInitPhoneNumber == null)
                || ((phoneNumber != null) && !phoneNumber.equals(sLastInitPhoneNumber))) {
            sInstance = new PhoneNumberFormatter(context,
                    phoneNumber);
            sLastInitPhoneNumber = phoneNumber;
        }
        return sInstance;
    }

    private Phonenumber.PhoneNumber parse(String rawNumber) throws Exception{
        return PhoneNumberUtil.getInstance().parse(rawNumber, sCurrentCountryIso);
    }

    public String format(String rawNumber, PhoneNumberUtil.PhoneNumberFormat numberFormat) throws Exception{
        return PhoneNumberUtil.getInstance().format(parse(rawNumber), numberFormat);
    }

    public String getCountryCode() {

        // For a region libphonenumber does not know, the calling code is 0, so "0" is returned.
        return String.valueOf(PhoneNumberUtil.getInstance().getCountryCodeForRegion(sCurrentCountryIso));
    }

    /**
     * A number that fails to parse counts as invalid instead of throwing.
     */
    public boolean isValid(String phoneNumber) {
        boolean isValid = false;
        try {
            Phonenumber.PhoneNumber parsedNumber = PhoneNumberUtil
                    .getInstance()
                    .parse(phoneNumber,
                            sCurrentCountryIso);
            isValid = PhoneNumberUtil.getInstance()
                    .isValidNumber(parsedNumber);
        } catch (NumberParseException e) {
            e.printStackTrace();
        }
        return isValid;
    }
}
