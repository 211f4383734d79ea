/*
 * Reuses the sign-in screen with the email field shown and a sign-up label. submit registers first
 * and signs in only when registration succeeds, so SubmitTask's result handling is unchanged.
 */
package com.wellaren.activity.forum;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.admob.account.R;
import com.wellaren.service.forum.ServiceResult;

/** Registers at the forum, then signs in as ForumSignInActivity does. */
public class ForumSignUpActivity extends ForumSignInActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        email.setVisibility(View.VISIBLE);
        ((Button) findViewById(R.id.submit)).setText(R.string.sign_up);
    }

    @Override
    protected String submit(String userName, String password, String email) throws Exception {
        ServiceResult<Void> registration = appContext.forumStorage.signUp(userName, password, email);
        // A refused registration returns the forum's message, which may be null, and skips
        // sign-in. After success, sign-in can still refuse with its own message.
        return registration.success ? super.submit(userName, password, email) : registration.message;
    }
}
