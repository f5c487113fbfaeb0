package com.wellaren.activity.forum;

import com.wellaren.activity.BaseActivity;

/** The forum's screen for a member's profile, started by the account screen with ARG_MODULE_ID. */
public class ForumProfileActivity extends BaseActivity {
}
