/*
 * Starts the app on ForumAccountFragment for the settings' forum.moduleId, passed as
 * ARG_MODULE_ID. When sign-in or sign-up returns, it rebuilds the options menu and hands the
 * content fragment a result.
 */
package com.wellaren.activity;

import android.content.Intent;
import android.os.Bundle;

import com.wellaren.context.ApplicationContext;
import com.wellaren.forum.account.ForumAccountFragment;

/** The app's start: the account screen of the forum module the settings name. */
public class MainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = new Bundle();
        arguments.putLong("ARG_MODULE_ID", ((ApplicationContext) getApplication()).appConfig.forum.moduleId);
        showFragment(savedInstanceState, new ForumAccountFragment(), arguments);
    }

    /** Rebuilds what depends on the sign-in: the options menu and the account screen. */
    public void refreshNavigation() {
        invalidateOptionsMenu();
        // Hands request code 111 with RESULT_OK and no data to whatever fragment fills the content
        // area. That is the one showFragment put there in onCreate.
        getSupportFragmentManager().findFragmentById(android.R.id.content).onActivityResult(111, RESULT_OK, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 3: sign-in, 7: sign-up, both started by the account screen
        if (requestCode == 3 || requestCode == 7) {
            // This runs for any result code from 3 or 7, including a cancelled screen.
            refreshNavigation();
        }
    }
}
