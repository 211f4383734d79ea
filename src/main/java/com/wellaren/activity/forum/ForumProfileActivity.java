/*
 * Shows ForumProfileTabFragment with the starting intent's extras as its arguments. The fragment
 * is only set up on first creation; after recreation the restored one stays.
 */
package com.wellaren.activity.forum;

import android.os.Bundle;

import com.wellaren.activity.BaseActivity;
import com.wellaren.forum.account.ForumProfileTabFragment;

/** The member profile tabs; ARG_USER_NAME and ARG_USER_ID are passed on. */
public class ForumProfileActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showFragment(savedInstanceState, new ForumProfileTabFragment(), getIntent().getExtras());
    }
}
