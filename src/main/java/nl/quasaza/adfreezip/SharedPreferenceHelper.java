/*
 * Keeps the app's settings, such as the save path, URL list and whitelisted and extra hosts, in
 * one private SharedPreferences file named "PREF". Each getter opens that file through the given
 * Context and returns the stored value, or the caller's default when the key is absent. Each
 * setter queues its change with apply(). That call updates the in-memory copy at once, so a later
 * getter in the same process sees the new value, while the disk write happens afterwards.
 */
package nl.quasaza.adfreezip;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

public class SharedPreferenceHelper {

    // SharedPreference file
    private static final String PREF_FILE = "PREF";

    /**
     * Callers store values under these keys. A key must be read with the same typed getter it was
     * written with, because SharedPreferences throws ClassCastException when the types differ.
     */
    static final String KEY_SAVEPATH = "path";
    static final String KEY_URLS = "urls";
    static final String KEY_WHITELIST_HOSTS = "whitelisthosts";
    static final String KEY_EXTRA_HOSTS = "extrahosts";

    static boolean getSharedPreferenceBoolean(final Context context, final String tag, final boolean defValue){
        return context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).getBoolean(tag,defValue);
    }

    static int getSharedPreferenceInt(final Context context, final String tag, final int defValue){
        return context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).getInt(tag,defValue);
    }

    static String getSharedPreferenceString(final Context context, final String tag, final String defValue){
        return context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).getString(tag,defValue);
    }

    static Set<String> getSharedPreferenceStringSet(final Context context, final String tag, final Set<String> defValue){
        return context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).getStringSet(tag,defValue);
    }

    /**
     * apply() returns before the write reaches disk and reports no failure, so none of the setters
     * shows whether saving worked.
     */
    static void setSharedPreferenceBoolean(final Context context, final String tag, final boolean value){
        SharedPreferences.Editor edit = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).edit();
        edit.putBoolean(tag, value);
        edit.apply();
    }

    static void setSharedPreferenceInt(final Context context, final String tag, final int value){
        SharedPreferences.Editor edit = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).edit();
        edit.putInt(tag, value);
        edit.apply();
    }

    static void setSharedPreferenceString(final Context context, final String tag, final String value){
        SharedPreferences.Editor edit = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).edit();
        edit.putString(tag, value);
        edit.apply();
    }

    /**
     * Passing null as the value removes the key, and a later getter then returns its default.
     */
    static void setSharedPreferenceStringSet(final Context context, final String tag, final Set<String> value){
        SharedPreferences.Editor edit = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).edit();
        edit.putStringSet(tag, value);
        edit.apply();
    }
}
