/*
 * A click reads the three text fields on the main thread and hands their values to SubmitTask.
 * SubmitTask calls submit in the background. A null result means accepted: the user name and
 * password are written to the credential store for ARG_MODULE_ID's account and the screen
 * finishes. Any other result is toasted. ForumSignUpActivity reuses the screen and overrides
 * submit.
 */
package com.wellaren.activity.forum;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.admob.account.R;
import com.wellaren.activity.BaseActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.helper.ErrorLogger;
import com.wellaren.model.forum.ForumAccount;
import com.wellaren.util.BackgroundTask;

/**
 * Signs in at the forum. On success the credentials go to the credential store and the screen
 * finishes with RESULT_OK; a refusal shows the forum's message and the screen stays.
 */
public class ForumSignInActivity extends BaseActivity {
    /**
     * Protected so ForumSignUpActivity can reach the storage and show the email field.
     */
    protected ApplicationContext appContext;
    protected EditText userName, password, email;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_sign_in);
        appContext = (ApplicationContext) getApplication();
        userName = (EditText) findViewById(R.id.user_name);
        password = (EditText) findViewById(R.id.password);
        email = (EditText) findViewById(R.id.email);
        findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The views are read here on the main thread; the task receives plain strings.
                new SubmitTask(userName.getText().toString(), password.getText().toString(),
                        email.getText().toString()).execute();
            }
        });
    }

    /** Runs in the background; returns null when the forum accepted, else its message. */
    protected String submit(String userName, String password, String email) throws Exception {
        // email is not sent here. On a refusal, signIn has just set lastMessage, which becomes the
        // toast text; it is an empty string when the forum gave no message.
        return appContext.forumStorage.signIn(userName, password) ? null : appContext.forumStorage.lastMessage;
    }

    private final class SubmitTask extends BackgroundTask {
        private final String name, secret, mail;

        SubmitTask(String name, String secret, String mail) {
            this.name = name;
            this.secret = secret;
            this.mail = mail;
        }

        @Override
        protected Object doInBackground() {
            try {
                return submit(name, secret, mail);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
                // An exception comes back as its toString, so a network failure is toasted like a
                // refusal and the screen stays open.
                return ex.toString();
            }
        }

        @Override
        protected void onPostExecute(Object message) {
            if (message != null) {
                Toast.makeText(ForumSignInActivity.this, (String) message, Toast.LENGTH_LONG).show();
                return;
            }
            // A missing ARG_MODULE_ID gives 0, so the credentials are stored under module 0.
            // getAccount creates the account if none exists.
            ForumAccount account = appContext.forumStorage.getAccount(getIntent().getLongExtra("ARG_MODULE_ID", 0));
            appContext.credentialStore.setUserName(account, name);
            appContext.credentialStore.setPassword(account, secret);
            // The starter's onActivityResult receives RESULT_OK. In MainActivity request codes 3
            // and 7 then refresh the navigation.
            setResult(RESULT_OK);
            finish();
        }
    }
}
