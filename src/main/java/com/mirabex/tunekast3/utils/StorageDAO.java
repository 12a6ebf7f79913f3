/*
 * Stores and restores objects as Gson JSON in the private SharedPreferences file "storage". Each
 * key is the class name, a slash and the param's string form, so a StationProfile under param 1 is
 * kept at "com.mirabex.tunekast3.models.StationProfile/1". Restoring needs the same class and
 * param that were used to store.
 */
package com.mirabex.tunekast3.utils;

import android.app.Application;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * Keeps objects as JSON in the app's private preferences, one per class and param.
 */
@Singleton
public class StorageDAO {

    private final SharedPreferences storage;
    private final Gson gson = new Gson();

    @Inject
    public StorageDAO(Application application) {
        // Mode 0 is MODE_PRIVATE.
        storage = application.getSharedPreferences("storage", 0);
    }

    public void storeDataWithParam(Object data, Object param) {
        // The key uses the runtime class, so a subclass is stored under its own name. commit
        // writes synchronously before returning.
        storage.edit().putString(key(data.getClass(), param), gson.toJson(data)).commit();
    }

    /**
     * @return the stored object of that class under that param, or null
     */
    public Object restoreDataWithParam(Class<?> dataClass, Object param) {
        String json = storage.getString(key(dataClass, param), null);
        return json == null ? null : gson.fromJson(json, dataClass);
    }

    private static String key(Class<?> dataClass, Object param) {
        // A null param becomes the text "null" in the key, and storing again under the same key
        // overwrites.
        return dataClass.getName() + "/" + param;
    }
}
