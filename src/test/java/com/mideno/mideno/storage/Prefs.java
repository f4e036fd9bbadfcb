/*
 * Clears the private static mSharedInstance field of SharedPreferencesManager by reflection, then
 * asks getInstance for a new manager built on the current test's application.
 */
package com.mideno.mideno.storage;

import com.mideno.mideno.storage.persistent.SharedPreferencesManager;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * SharedPreferencesManager is a process-wide singleton; Robolectric builds a new application for
 * every test in the same process, so each test points it at its own application's preferences.
 */
public final class Prefs {

    private Prefs() {
    }

    public static SharedPreferencesManager reset() throws Exception {
        Field instance = SharedPreferencesManager.class.getDeclaredField("mSharedInstance");
        instance.setAccessible(true);
        // A null target is accepted because the field is static; renaming the field would make
        // getDeclaredField throw.
        instance.set(null, null);
        return SharedPreferencesManager.getInstance(RuntimeEnvironment.getApplication());
    }
}
