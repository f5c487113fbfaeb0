package com.wellaren.context;

import android.app.Application;
import android.content.Intent;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.wellaren.manager.AccountSession;
import com.wellaren.manager.ConfigManager;
import com.wellaren.manager.CredentialStore;
import com.wellaren.manager.ForumManager;

/**
 * The application: holds the config, the forum modules, the signed-in session and the stored
 * credentials that every screen reaches through getApplicationContext().
 */
public class ApplicationContext extends Application {
    public ConfigManager configManager;
    public ForumManager forumManager;
    public AccountSession accountSession;
    public CredentialStore credentialStore;

    @Override
    public void onCreate() {
        super.onCreate();
        Fresco.initialize(this);
        configManager = new ConfigManager(this);
        forumManager = new ForumManager(configManager.config);
        accountSession = new AccountSession(forumManager);
        credentialStore = new CredentialStore(this);
    }

    /** Screens are started from this context, outside any activity, so they need a task of their own. */
    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
