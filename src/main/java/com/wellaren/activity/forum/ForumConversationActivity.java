package com.wellaren.activity.forum;

import com.wellaren.activity.BaseActivity;

/** The forum's screen for conversations, started by the account screen with ARG_MODULE_ID. */
public class ForumConversationActivity extends BaseActivity {
}
