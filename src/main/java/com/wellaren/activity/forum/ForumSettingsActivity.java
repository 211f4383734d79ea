/*
 * Lists each forum config flag as a "name: value" row, in the order the JSON object yields its
 * keys.
 */
package com.wellaren.activity.forum;

import com.wellaren.manager.ForumStorage;
import com.wellaren.service.forum.ServiceResult;

import java.util.List;

/** The forum's settings, as the forum reports them. */
public class ForumSettingsActivity extends ForumListActivity {

    @Override
    protected ServiceResult<List<String>> load(ForumStorage forum) throws Exception {
        return forum.getSettings();
    }
}
