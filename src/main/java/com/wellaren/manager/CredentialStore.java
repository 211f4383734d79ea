/*
 * Keys each value by module: the user name of module 42 lives under "userName.42" and its password
 * under "password.42". Getters return null when nothing is stored.
 */
package com.wellaren.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.wellaren.model.forum.ForumAccount;

/** The user name and password of each forum module, kept in SharedPreferences; null removes. */
public class CredentialStore {
    private final SharedPreferences preferences;

    public CredentialStore(Context context) {
        preferences = context.getSharedPreferences("forum_credentials", Context.MODE_PRIVATE);
    }

    public String getUserName(ForumAccount account) {
        return preferences.getString("userName." + account.moduleId, null);
    }

    public String getPassword(ForumAccount account) {
        return preferences.getString("password." + account.moduleId, null);
    }

    public void setUserName(ForumAccount account, String userName) {
        // apply writes to disk in the background; a following get already sees the new value in
        // memory.
        preferences.edit().putString("userName." + account.moduleId, userName).apply();
    }

    public void setPassword(ForumAccount account, String password) {
        preferences.edit().putString("password." + account.moduleId, password).apply();
    }
}
