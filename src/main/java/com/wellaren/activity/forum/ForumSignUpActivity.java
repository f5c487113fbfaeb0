package com.wellaren.activity.forum;

import com.wellaren.activity.BaseActivity;

/** The forum's screen for signing up, started by the account screen with ARG_MODULE_ID. */
public class ForumSignUpActivity extends BaseActivity {
}
