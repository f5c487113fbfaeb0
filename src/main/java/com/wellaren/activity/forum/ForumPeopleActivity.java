package com.wellaren.activity.forum;

import com.wellaren.activity.BaseActivity;

/** The forum's screen for the member list, started by the account screen with ARG_MODULE_ID. */
public class ForumPeopleActivity extends BaseActivity {
}
