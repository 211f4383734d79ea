/*
 * Searches with the intent's ARG_SEARCH_QUERY. A missing extra gives null, which
 * ForumStorage.request leaves out of the body.
 */
package com.wellaren.activity.forum;

import com.wellaren.manager.ForumStorage;
import com.wellaren.service.forum.ServiceResult;

import java.util.List;

/** The titles of the threads that match ARG_SEARCH_QUERY. */
public class ForumSearchActivity extends ForumListActivity {

    @Override
    protected ServiceResult<List<String>> load(ForumStorage forum) throws Exception {
        return forum.search(getIntent().getStringExtra("ARG_SEARCH_QUERY"));
    }
}
