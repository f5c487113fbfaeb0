package com.wellaren.activity.forum;

import com.wellaren.activity.BaseActivity;

/** The forum's screen for messages, started by the account screen with ARG_MODULE_ID. */
public class ForumMessageActivity extends BaseActivity {
}
