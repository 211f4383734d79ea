/*
 * Runs the list screens' common path. onCreate shows forum_list and starts a LoadListTask whose
 * load calls the subclass's load(ForumStorage) off the main thread. The task always produces a
 * ServiceResult: a thrown exception becomes a failed one. onPostExecute then fills the list with
 * one simple_list_item_1 row per string, or toasts the message. ForumThreadListFragment reuses
 * LoadListTask with its own view.
 */
package com.wellaren.activity.forum;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.admob.account.R;
import com.wellaren.activity.BaseActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.helper.ErrorLogger;
import com.wellaren.manager.ForumStorage;
import com.wellaren.service.forum.ServiceResult;
import com.wellaren.util.BackgroundTask;

import java.util.List;

/** The list screens: one line a row from the forum, an empty text when it returns none. */
public abstract class ForumListActivity extends BaseActivity {

    /** Asks the forum for the rows; runs in the background. */
    protected abstract ServiceResult<List<String>> load(ForumStorage forum) throws Exception;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_list);
        // The shared ForumStorage from the application, so rows come with whatever sign-in token
        // and cookie it holds.
        final ForumStorage forum = ((ApplicationContext) getApplication()).forumStorage;
        // The activity's content view is the root; forum_list must hold views with
        // android.R.id.list and android.R.id.empty for onPostExecute to find.
        new LoadListTask(this, findViewById(android.R.id.content)) {
            @Override
            protected ServiceResult<List<String>> load() throws Exception {
                return ForumListActivity.this.load(forum);
            }
        }.execute();
    }

    /** Loads the rows, then shows them in the root's list, or a toast with the forum's message. */
    public abstract static class LoadListTask extends BackgroundTask {
        /**
         * Used for the adapter and the toast.
         */
        private final Context context;
        /**
         * Searched for the list and its empty view.
         */
        private final View root;

        public LoadListTask(Context context, View root) {
            this.context = context;
            this.root = root;
        }

        protected abstract ServiceResult<List<String>> load() throws Exception;

        @Override
        protected final Object doInBackground() {
            // Any exception from load is caught so onPostExecute always receives a ServiceResult
            // to cast.
            try {
                return load();
            } catch (Exception ex) {
                ErrorLogger.log(ex);
                ServiceResult<List<String>> failure = new ServiceResult<List<String>>();
                // The toast then shows the exception's class and message, for example a
                // SocketTimeoutException from ForumStorage.request.
                failure.message = ex.toString();
                return failure;
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        protected final void onPostExecute(Object result) {
            ServiceResult<List<String>> rows = (ServiceResult<List<String>>) result;
            ListView list = (ListView) root.findViewById(android.R.id.list);
            // When the adapter is empty, or none is set as after a failure, the empty view shows
            // instead of the list.
            list.setEmptyView(root.findViewById(android.R.id.empty));
            if (rows.success) {
                list.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, rows.data));
            } else {
                Toast.makeText(context, rows.message, Toast.LENGTH_LONG).show();
            }
        }
    }
}
