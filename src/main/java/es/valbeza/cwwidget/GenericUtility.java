/*
 * Reads and writes single values in one private preferences file; every method opens the same file
 * name, so the account the configuration screen saves is the one the provider and the service read
 * back.
 */
package es.valbeza.cwwidget;

import android.content.Context;
import android.content.SharedPreferences;

public class GenericUtility
{

    public static int getIntFromSharedPrefsForKey(String key, Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences("com.your.packagename", Context.MODE_PRIVATE);
        // Returns 0 when the key is absent.
        return prefs.getInt(key, 0);
    }

    public static boolean setIntToSharedPrefsForKey(String key, int value, Context context)
    {
        boolean success = false;
        SharedPreferences prefs = context.getSharedPreferences("com.your.packagename", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        try
        {
            editor.putInt(key, value);
            // apply() updates memory at once and writes to disk asynchronously, so true means the
            // edit was queued, not that it was persisted.
            editor.apply();
            success = true;
        }
        catch (Exception e)
        {
            success = false;
        }
        return success;
    }

    public static String getStringFromSharedPrefsForKey(String key, Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences("com.your.packagename", Context.MODE_PRIVATE);
        // A missing key yields an empty string, which callers treat as no account.
        return prefs.getString(key, "");
    }

    public static boolean setStringToSharedPrefsForKey(String key, String value, Context context)
    {
        boolean success = false;
        SharedPreferences prefs = context.getSharedPreferences("com.your.packagename", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        try
        {
            editor.putString(key, value);
            editor.apply();
            success = true;
        }
        catch (Exception e)
        {
            success = false;
        }
        return success;
    }
}
