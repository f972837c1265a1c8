/*
 * Stores and reads the server name in the app's default shared preferences under one key, so any
 * class given a Context sees the same value.
 */
package nl.mirotia.mobileforms;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class MobileformsPreferences
{
    private static final String SERVER = "Server";

    private Context context;

    public MobileformsPreferences( Context context )
    {
        this.context = context;
    }

    public String getServerName()
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences( context );
        // Returns null when no server name has been saved yet.
        return preferences.getString( SERVER , null );
    }

    public void setServerName( String newValue )
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences( context );

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString( SERVER, newValue );
        // commit writes synchronously, so the new value is stored before this method returns.
        editor.commit();
    }
}
