/*
 * Saves and reads single String, Integer, Boolean or Long values in private SharedPreferences
 * files. Both methods take an optional file name and fall back to "prefFileName" when
 * Utilities.isNullString flags it. save branches on the value's runtime type and get on the
 * requested class, so a key should be read back with the class it was saved as.
 */
package net.cysalix.android.common.helper;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferenceData {

    public Context context = null;
    String PrefName = "prefFileName";

    public SharedPreferenceData(Context context) {
        this.context = context;
    }

    /**
     ****************** Save data to shared preference with custom name ***********************************
     *
     * @param strKey
     * @param object
     * @param FilePrefName
     */
    public void save(String strKey, Object object, String FilePrefName) {

        String FilePrefName_ = FilePrefName;

        if (Utilities.isNullString(FilePrefName))
            FilePrefName_ = PrefName;

        SharedPreferences.Editor _editor = context.getSharedPreferences(FilePrefName_, Context.MODE_PRIVATE).edit();

        // Values of any other type, or null, match no branch and are not stored, yet commit still
        // runs.
        if (object instanceof String)
            _editor.putString(strKey, object.toString());
        else if (object instanceof Integer)
            _editor.putInt(strKey, Integer.valueOf(object.toString()));
        else if (object instanceof Boolean)
            _editor.putBoolean(strKey, Boolean.valueOf(object.toString()));
        else if (object instanceof Long)
            _editor.putLong(strKey, Long.valueOf(object.toString()));

        // commit writes synchronously on the calling thread.
        _editor.commit();
    }

    /**
     * ****************** Save data to shared preference ***********************************
     *
     * @param strKey
     * @param object
     */
    public void save(String strKey, Object object) {
        save(strKey, object, PrefName);
    }

    /**
     ********************* Get value from shared preference **************************
     * @param key
     * @param valueClass
     * @param filePrefName
     */
    public Object get(String key, Class valueClass, String filePrefName) {

        Object value = null;
        // The lock is per instance, so separate SharedPreferenceData objects do not exclude each
        // other, and save does not take it.
        synchronized (this) {
            String filePrefName_ = filePrefName;

            if (Utilities.isNullString(filePrefName))
                filePrefName_ = PrefName;
            try {
                SharedPreferences prefs = context.getSharedPreferences(filePrefName_, Context.MODE_PRIVATE);

                // Missing keys give defaults: the four-character string "null" rather than a null
                // reference, then -1, false or 0L. Any other class leaves value null.
                if (valueClass == String.class)
                    value = prefs.getString(key, "null");
                else if (valueClass == Integer.class)
                    value = prefs.getInt(key, -1);
                else if (valueClass == Boolean.class)
                    value = prefs.getBoolean(key, false);
                else if (valueClass == Long.class)
                    value = prefs.getLong(key, 0);

            } catch (Exception e) {
                e.printStackTrace();
            } catch (Error e) {
                e.printStackTrace();
            }
        }


        System.gc();
        return value;
    }

    /**
     ********************* Get value from shared preference **************************
     * @param key
     * @param valueClass
     */
    public Object get(String key, Class valueClass) {
        return get(key, valueClass, PrefName);
    }


}
