/*
 * Reads a user name and password and writes both, unchecked, to the CredentialStore under the
 * module id from the intent, then returns RESULT_OK. The forum is not contacted here, so a wrong
 * password is stored as well and fails only when the account is loaded again.
 */
package com.wellaren.activity.forum;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.wellaren.activity.BaseActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.model.forum.Account;
import com.x.fixed.matches.c.R;

/**
 * Takes a user name and password and stores them for the module's account; the account screen's
 * next load signs in with them.
 */
public class ForumSignInActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_sign_in);
        findViewById(R.id.sign_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ApplicationContext context = (ApplicationContext) getApplicationContext();
                // The module id defaults to 0 when the intent carries no ARG_MODULE_ID.
                Account account = context.forumManager.getModule(getIntent().getLongExtra("ARG_MODULE_ID", 0));
                context.credentialStore.setUserName(account, ((EditText) findViewById(R.id.user_name)).getText().toString());
                context.credentialStore.setPassword(account, ((EditText) findViewById(R.id.password)).getText().toString());
                // finish() returns to the screen that started this one with request code 3, whose
                // onActivityResult reloads the account.
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
