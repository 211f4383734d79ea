/*
 * Lists messages as "subject - sender" rows through ForumListActivity.
 */
package com.wellaren.activity.forum;

import com.wellaren.manager.ForumStorage;
import com.wellaren.service.forum.ServiceResult;

import java.util.List;

/** The signed-in member's messages: subject and sender. */
public class ForumMessageActivity extends ForumListActivity {

    @Override
    protected ServiceResult<List<String>> load(ForumStorage forum) throws Exception {
        return forum.getMessages();
    }
}
