/*
 * Keeps the signed-in session (access_token, refresh_token, user_id) in private preferences, so a
 * restart opens home signed in. Written synchronously, as background syncs reload it right after.
 */
package com.ixrizo.app;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

final class SessionStore {
    final SharedPreferences preferences;
    SessionStore(Context context){ preferences=context.getSharedPreferences("session",Context.MODE_PRIVATE); }
    /** Returns the saved session, or null when none is saved or it cannot be read. */
    JSONObject load(){ try{ String text=preferences.getString("session",null); return text==null?null:new JSONObject(text); }catch(Exception error){ return null; } }
    void save(JSONObject session){ preferences.edit().putString("session",session.toString()).commit(); }
    void clear(){ preferences.edit().remove("session").commit(); }
}
