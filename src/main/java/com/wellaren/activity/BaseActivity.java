package com.wellaren.activity;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.wellaren.context.ApplicationContext;
import com.wellaren.util.ErrorLogger;

/**
 * Colours the action bar with the config's ActionBarBgColor, which the screens' icon contrast
 * assumes; a colour that cannot be read is logged and the theme's bar stays.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            String color = ((ApplicationContext) getApplicationContext()).configManager.config.ActionBarBgColor;
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(color)));
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /** Shows the fragment for the forum module, in place of the one shown before. */
    protected void showFragment(Fragment fragment, long moduleId) {
        Bundle arguments = new Bundle();
        arguments.putLong("ARG_MODULE_ID", moduleId);
        fragment.setArguments(arguments);
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }
}
