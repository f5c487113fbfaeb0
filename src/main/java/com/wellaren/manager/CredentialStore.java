/*
 * Stores the values in the private "credentials" SharedPreferences under "userName." or
 * "password." plus the account's module id, for example "userName.1" for module 1, so each module
 * has its own pair.
 */
package com.wellaren.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.wellaren.model.forum.Account;

/** Each forum account's user name and password, kept across starts. Null removes one. */
public class CredentialStore {
    private final SharedPreferences preferences;

    public CredentialStore(Context context) {
        preferences = context.getSharedPreferences("credentials", Context.MODE_PRIVATE);
    }

    public String getUserName(Account account) {
        // Null when nothing is stored; AccountSession.signIn sends nothing when either value is
        // null.
        return preferences.getString("userName." + account.moduleId, null);
    }

    public String getPassword(Account account) {
        return preferences.getString("password." + account.moduleId, null);
    }

    public void setUserName(Account account, String userName) {
        // apply() writes to disk later but updates the in-memory values at once, so a following
        // get already sees the new value.
        preferences.edit().putString("userName." + account.moduleId, userName).apply();
    }

    public void setPassword(Account account, String password) {
        preferences.edit().putString("password." + account.moduleId, password).apply();
    }
}
