/*
 * Keeps the driver client's saved state as strings in the app's private preferences. A key never
 * put reads as "". Each put is written at once, so a submission stored before it is sent outlives
 * the process.
 */
package com.melravo.driver;

import android.content.Context;
import android.content.SharedPreferences;

final class SecureStore {
    private final SharedPreferences prefs;
    SecureStore(Context context) { prefs = context.getSharedPreferences("store", Context.MODE_PRIVATE); }
    String get(String key) { return prefs.getString(key, ""); }
    void put(String key, String value) { prefs.edit().putString(key, value).commit(); }
}
