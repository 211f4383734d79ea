/*
 * Lists member user names, one row each, through ForumListActivity.
 */
package com.wellaren.activity.forum;

import com.wellaren.manager.ForumStorage;
import com.wellaren.service.forum.ServiceResult;

import java.util.List;

/** The names of the forum's members. */
public class ForumPeopleActivity extends ForumListActivity {

    @Override
    protected ServiceResult<List<String>> load(ForumStorage forum) throws Exception {
        return forum.getMembers();
    }
}
