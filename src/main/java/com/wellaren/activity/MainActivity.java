package com.wellaren.activity;

import android.content.Intent;
import android.os.Bundle;

import com.wellaren.context.ApplicationContext;
import com.wellaren.forum.statistics.ForumAccountFragment;

/** The launcher: the account screen of the configured forum module. */
public class MainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            refreshAccount();
        }
    }

    /** Shows the account afresh, loaded as it now stands. */
    public void refreshAccount() {
        ApplicationContext context = (ApplicationContext) getApplicationContext();
        showFragment(new ForumAccountFragment(), context.configManager.config.forumModules.keySet().iterator().next());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The account fragment starts sign-in (3) and sign-up (7) through this activity.
        if (requestCode == 3 || requestCode == 7) {
            refreshAccount();
        }
    }
}
