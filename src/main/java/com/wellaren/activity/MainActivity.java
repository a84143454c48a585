/*
 * Launcher screen: colours the action bar from the settings and hosts the account fragment for the
 * first forum module in the window's content area. The sign-out callback and results for request
 * codes 3 and 7 all reach that fragment as request code 111.
 */
package com.wellaren.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.wellaren.context.ApplicationContext;
import com.wellaren.forum.account.ForumAccountFragment;

/** The launcher: the account screen of the settings' forum module. */
public class MainActivity extends AppCompatActivity {
    private ForumAccountFragment accountFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ApplicationContext context = (ApplicationContext) getApplicationContext();
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(context.settings.theme.ActionBarBgColor)));

        // After a recreation the fragment manager has already restored the fragment, so it is
        // looked up first and only added when absent; adding it every time would stack a second
        // copy.
        accountFragment = (ForumAccountFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (accountFragment == null) {
            Bundle args = new Bundle();
            // The first module is used, so an empty forumModules list throws
            // IndexOutOfBoundsException here.
            args.putLong("ARG_MODULE_ID", context.settings.forumModules.get(0).id);
            accountFragment = new ForumAccountFragment();
            accountFragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, accountFragment).commit();
        }
    }

    /** Called by the account fragment once signing out has started: the account loads again. */
    public void onSignOut() {
        accountFragment.onActivityResult(111, RESULT_OK, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Sign in (3) and sign up (7) are started from this activity for the account fragment.
        if (requestCode == 3 || requestCode == 7) {
            // Other request codes are ignored; the result code and data pass through unchanged.
            accountFragment.onActivityResult(111, resultCode, data);
        }
    }
}
