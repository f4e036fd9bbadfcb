/*
 * Serves an in-memory list of name and number pairs to any query on the contacts authority under
 * Robolectric. install registers the provider for ContactsContract.AUTHORITY and sends a change
 * notice, and add appends a pair and notifies again. query answers in two shapes: a phone lookup
 * URI returns only the matching rows under PhoneLookup columns, and any other URI returns every
 * row under Phone columns. Inserts, updates and deletes change nothing.
 */
package com.mideno.mideno.service;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's contacts as a phone's contacts provider hands them out: phone rows (display name,
 * number as typed) and the phone lookup by number. Tests install it with {@link #install} and add
 * people with {@link #add}, which notifies observers of the contacts as the real provider does.
 */
public class DeviceContactsProvider extends ContentProvider {

    /**
     * Each entry is {display name, number as typed}, kept and returned in insertion order.
     */
    private final List<String[]> mPhones = new ArrayList<>();

    public static DeviceContactsProvider install() {
        // Registers the provider under the contacts authority, so queries made through the
        // application's content resolver reach it.
        DeviceContactsProvider provider = Robolectric.setupContentProvider(DeviceContactsProvider.class, ContactsContract.AUTHORITY);
        provider.getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        return provider;
    }

    public DeviceContactsProvider add(String name, String number) {
        mPhones.add(new String[]{name, number});
        getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        return this;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // A URI under the phone lookup filter carries the wanted number as its last path segment.
        boolean lookup = uri.toString().startsWith(ContactsContract.PhoneLookup.CONTENT_FILTER_URI.toString());
        MatrixCursor cursor = new MatrixCursor(lookup
                ? new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.NUMBER}
                : new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER});
        String wanted = lookup ? digits(uri.getLastPathSegment()) : null;
        for (String[] phone : mPhones) {
            // After stripping all non-digits, two numbers match when either one ends with the
            // other. For example, "+49 151 10000002" becomes 4915110000002 and matches a lookup
            // for 15110000002. A lookup with no digits matches every row, since any string ends
            // with "".
            if (!lookup || digits(phone[1]).endsWith(wanted) || wanted.endsWith(digits(phone[1]))) {
                cursor.addRow(phone);
            }
        }
        return cursor;
    }

    private static String digits(String s) {
        return s.replaceAll("[^0-9]", "");
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
