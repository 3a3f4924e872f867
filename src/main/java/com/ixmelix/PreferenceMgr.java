/*
 * Returns the encrypted preferences singleton, initialised with the given context on every call,
 * when bEncrypted is set, and otherwise the platform's default shared preferences.
 */
package com.ixmelix;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferenceMgr
{
    boolean bEncrypt;
    public static SharedPreferences getDefaultSharedPreferences(Context ctx, boolean bEncrypted)
    {
        if(bEncrypted)
        {
            EncryptedPrefs instance = EncryptedPrefs.getInstance();
            instance.init(ctx);
            return instance;
        }
        else
        {
            return PreferenceManager.getDefaultSharedPreferences(ctx);
        }
    }
}
