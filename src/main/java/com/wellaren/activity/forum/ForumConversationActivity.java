/*
 * Lists conversation titles, one row each, through ForumListActivity's background load and
 * display.
 */
package com.wellaren.activity.forum;

import com.wellaren.manager.ForumStorage;
import com.wellaren.service.forum.ServiceResult;

import java.util.List;

/** The titles of the signed-in member's conversations. */
public class ForumConversationActivity extends ForumListActivity {

    @Override
    protected ServiceResult<List<String>> load(ForumStorage forum) throws Exception {
        return forum.getConversations();
    }
}
