/*
 * Lists the thread titles for one member. It inflates forum_list and runs
 * ForumListActivity.LoadListTask on that view, so rows, empty view and error toasts behave as on
 * the list screens. The arguments must carry ARG_DISPLAY_MODE as a DisplayMode and may carry
 * ARG_USER_NAME and ARG_USER_ID.
 */
package com.wellaren.forum.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.admob.account.R;
import com.wellaren.activity.forum.ForumListActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.context.ForumDisplayModes.DisplayMode;
import com.wellaren.forum.BaseFragment;
import com.wellaren.service.forum.ServiceResult;

import java.util.List;

/**
 * The titles of the threads the member (ARG_USER_NAME / ARG_USER_ID) started or replied to, by
 * ARG_DISPLAY_MODE.
 */
public final class ForumThreadListFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.forum_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final Bundle arguments = getArguments();
        // The application context serves both as the task's Context and as the source of
        // forumStorage.
        final ApplicationContext appContext = (ApplicationContext) getActivity().getApplicationContext();
        new ForumListActivity.LoadListTask(appContext, view) {
            @Override
            protected ServiceResult<List<String>> load() throws Exception {
                // A missing ARG_DISPLAY_MODE gives null, and mode.name() then throws
                // NullPointerException. LoadListTask logs it and toasts it. Null user name or id
                // are left out of the request.
                return appContext.forumStorage.getThreads((DisplayMode) arguments.getSerializable("ARG_DISPLAY_MODE"),
                        arguments.getString("ARG_USER_NAME"), arguments.getString("ARG_USER_ID"));
            }
        }.execute();
    }
}
