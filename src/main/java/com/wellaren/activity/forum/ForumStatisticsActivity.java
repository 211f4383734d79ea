/*
 * Shows ForumStatisticsFragment with the starting intent's extras as arguments, on first creation
 * only.
 */
package com.wellaren.activity.forum;

import android.os.Bundle;

import com.wellaren.activity.BaseActivity;
import com.wellaren.forum.account.ForumStatisticsFragment;

public class ForumStatisticsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showFragment(savedInstanceState, new ForumStatisticsFragment(), getIntent().getExtras());
    }
}
