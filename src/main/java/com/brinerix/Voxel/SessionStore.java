/*
 * Persists the Facebook access token and its expiry in private shared preferences under a fixed
 * file name. Save writes both values, Restore loads them back into a session and reports whether
 * that session is valid, and Clear removes everything stored.
 */
package com.brinerix.Voxel;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.android.Facebook;

public class SessionStore {

    private static final String TOKEN = "tva-access_token";
    private static final String EXPIRES = "tva-expires_in";
    private static final String KEY = "tva-facebook-session";

    public static boolean Save(Facebook session, Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(KEY,
                Context.MODE_PRIVATE).edit();
        editor.putString(TOKEN, session.getAccessToken());
        editor.putLong(EXPIRES, session.getAccessExpires());
        // Returns whether the commit succeeded.
        return editor.commit();
    }

    public static boolean Restore(Facebook session, Context context) {
        SharedPreferences savedSession = context.getSharedPreferences(KEY,
                Context.MODE_PRIVATE);
        // With nothing saved the token is null and the expiry 0, so validity rests on the
        // session's own check of those defaults.
        session.setAccessToken(savedSession.getString(TOKEN, null));
        session.setAccessExpires(savedSession.getLong(EXPIRES, 0));
        return session.isSessionValid();
    }

    public static void Clear(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(KEY,
                Context.MODE_PRIVATE).edit();
        editor.clear();
        editor.commit();
    }
    
}
