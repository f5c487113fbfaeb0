package com.wellaren.activity.forum;

import android.os.Bundle;

import com.wellaren.activity.BaseActivity;
import com.wellaren.forum.statistics.ForumStatisticsFragment;

/** The statistics screen of the forum module named by the intent's ARG_MODULE_ID. */
public class ForumStatisticsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            showFragment(new ForumStatisticsFragment(), getIntent().getLongExtra("ARG_MODULE_ID", 0));
        }
    }
}
