/*
 * Reads phone entries from the device contacts provider and turns them into Contact objects. Each
 * number is formatted in international form by the shared PhoneNumberFormatter and then passed
 * through PhoneNumberUtils.keepDigits. getContacts builds on that list, encrypting each number
 * with EncryptionUtils and mapping it to the contact's display name. setMessageSenderName goes the
 * other way: it takes the text before the first ": " in a message summary, looks that number up in
 * the contacts, and puts the matching name into the summary. Each step catches and prints its
 * exceptions, so a failure gives an empty result or an unchanged message instead of propagating.
 */
package com.mideno.mideno.utils.phonenumber;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.mideno.mideno.model.Contact;
import com.mideno.mideno.model.Message;
import com.mideno.mideno.model.User;
import com.mideno.mideno.storage.nonpersistent.MideNoApplication;
import com.mideno.mideno.utils.EncryptionUtils;
import com.mideno.mideno.utils.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class AddressBookManager {
    public static ArrayList<Contact> getContactsFromAddressBookForMime(
            final Context context, String currentPhoneNumber) {
        final ArrayList<Contact> contactList = new ArrayList<Contact>();
        Cursor phonesCursor = null;
        try {
            // If the query throws SecurityException, the cursor stays null and the method returns
            // an empty list.
            phonesCursor = context.getContentResolver()
                    .query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            null, null, null, null);
        } catch (SecurityException se) {
            se.printStackTrace();
        }
        if (phonesCursor != null) {
            while (phonesCursor.moveToNext()) {

                // A row whose number cannot be parsed or formatted throws inside this block, so
                // only that row is dropped and the loop goes on.
                try{
                    String phoneNumber = phonesCursor
                            .getString(phonesCursor
                                    .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    // The formatter is requested with the current user's number on every row, so
                    // when that number is non-null, getInstance returns the same cached formatter
                    // for all rows.
                    contactList.add(new Contact(
                            phonesCursor
                                    .getString(phonesCursor
                                            .getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)),
                            PhoneNumberUtils.keepDigits(PhoneNumberFormatter.getInstance(context,
                                    currentPhoneNumber).format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL))
                                   ));
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
            try {
                phonesCursor.close();
            } catch (IllegalStateException ise) {
                ise.printStackTrace();
            }

        }
        return contactList;
    }

    /**
     * Matches the given number through the PhoneLookup filter URI and uses only the first match;
     * it returns null when there is no match or when the matched number cannot be formatted.
     */
    private static Contact getContactByPhoneNumber(final Context context, final String phoneNumber) {
        final Uri uri = Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(phoneNumber)
        );

        final Cursor cursor = context.getContentResolver().query(
                uri,
                new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.NUMBER},
                null,
                null,
                null
        );

        Contact contact = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                try{
                  // The formatter is requested with the looked-up number, so whenever that differs
                  // from the number it was last built with, getInstance builds a new shared
                  // formatter first.
                  contact = new Contact(
                          cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME)),
                          PhoneNumberUtils.keepDigits(PhoneNumberFormatter.getInstance(context,
                                  phoneNumber).format(cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.NUMBER)), PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL))
                         );
                }catch(Exception e){
                   e.printStackTrace();
                }
            }
            cursor.close();
        }

        return contact;
    }

    public static HashMap<String, String> getContacts(User currentUser,Context context) {
        ArrayList<Contact> contacts = getContactsFromAddressBookForMime(context, currentUser.getPhoneNumber());
        HashMap<String, String> contactsHashMap = new HashMap<String, String>();
        if (!contacts.isEmpty()) {
            for (Contact contact : contacts) {
                try {
                    String encryptedPhoneNumber = EncryptionUtils
                            .encrypt(contact.getPhoneNumber());
                    // The user's hashed number is only checked for null; when it is null, no entry
                    // is added and the map stays empty.
                    if (currentUser.getHashedPhoneNumber() != null
                            && encryptedPhoneNumber != null) {
                        // Contacts whose numbers encrypt to the same value share one key, so the
                        // later contact's name replaces the earlier one.
                        contactsHashMap.put(encryptedPhoneNumber, contact.getName());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return contactsHashMap;
    }
    
    public static Message setMessageSenderName(Message message,Context context){
    	try {
    		// For a summary like "+4712345678: Hello" this yields "+4712345678"; without ": ",
    		// indexOf returns -1, substring throws, and the catch below leaves the message
    		// unchanged.
    		String possiblePhoneNumber = message.getSummary().substring(0, message.getSummary().indexOf(": "));

    		// If phone number is found in the summary, search for its name in local address book
    		if (!TextUtils.isEmpty(possiblePhoneNumber) &&
    				PhoneNumberUtils.isPhoneNumberFormat(possiblePhoneNumber)) {

    			Contact contact = getContactByPhoneNumber(context, possiblePhoneNumber);

    			if (contact != null && !TextUtils.isEmpty(contact.getName())) {
    				// The new summary is built from the message text, not from the rest of the old
    				// summary, for example "Ola: " followed by getText().
    				message.setSummary(contact.getName() + ": " + message.getText());
    			}
    		}
    	}
    	catch (Exception e) {
    		MideNoApplication.log("GcmIntentService: Exception while trying to get user name from address book: " +
    				e.getMessage());
    		e.printStackTrace();
    	}
    	// Returns the same message object, changed in place only when a named contact was found.
    	return message;
    }
}
