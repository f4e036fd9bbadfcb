/*
 * Keeps only digits and '+', and tests for that format; the empty string passes the test.
 */
package com.mideno.mideno.utils;

public class PhoneNumberUtils {
    public static String keepDigits(String phoneNumber) {
        // A null argument throws NullPointerException here.
        return phoneNumber.replaceAll("[^0-9+]", "");
    }

    public static boolean isPhoneNumberFormat(final String phoneNumber) {
        return phoneNumber != null && phoneNumber.matches("^[+0-9]*$");
    }
}
