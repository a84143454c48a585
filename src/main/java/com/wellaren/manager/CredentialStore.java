/*
 * Keeps each module's user name and password in a private SharedPreferences file, one key pair per
 * module id: module 4 uses "userName_4" and "password_4". Writes go through apply(), which updates
 * the in-memory values at once and saves to disk in the background. A read right after a set
 * therefore already sees the new value.
 */
package com.wellaren.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.wellaren.entity.forum.ForumModule;

/** The user name and password stored for each forum module; null clears one. */
public final class CredentialStore {
    private final SharedPreferences preferences;

    public CredentialStore(Context context) {
        preferences = context.getSharedPreferences("forum_credentials", Context.MODE_PRIVATE);
    }

    public String getUserName(ForumModule module) {
        return preferences.getString("userName_" + module.id, null);
    }

    public String getPassword(ForumModule module) {
        return preferences.getString("password_" + module.id, null);
    }

    public void setUserName(ForumModule module, String userName) {
        preferences.edit().putString("userName_" + module.id, userName).apply();
    }

    public void setPassword(ForumModule module, String password) {
        preferences.edit().putString("password_" + module.id, password).apply();
    }
}
