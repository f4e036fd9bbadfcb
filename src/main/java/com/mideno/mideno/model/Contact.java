/*
 * Holds an address-book name and phone number, set only by the constructor and read through the
 * getters.
 */
package com.mideno.mideno.model;

/**
 * One phone row of the device address book: the display name and the number as digits.
 */
public class Contact {

    private String mName;
    private String mPhoneNumber;

    public Contact(String name, String phoneNumber) {
        mName = name;
        mPhoneNumber = phoneNumber;
    }

    public String getName() {
        return mName;
    }

    public String getPhoneNumber() {
        return mPhoneNumber;
    }
}
