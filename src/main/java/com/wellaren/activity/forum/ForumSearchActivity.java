package com.wellaren.activity.forum;

import com.wellaren.activity.BaseActivity;

/** The forum's screen for search results, started by the account screen with ARG_MODULE_ID. */
public class ForumSearchActivity extends BaseActivity {
}
