package com.wellaren;

import static com.wellaren.AppLauncher.texts;
import static com.wellaren.AppLauncher.views;
import static com.wellaren.AppLauncher.waitForLoad;
import static com.wellaren.AppLauncher.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.EditText;

import com.admob.account.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumSearchActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

public class AccountActionsTest extends WithStandIn {

    /** Taps the account card's row, fills the screen it opens and sends it; returns that screen. */
    private static Activity fillIn(MainActivity main, String row, String... fields) throws Exception {
        tap(main, row);
        Activity screen = start(shadowOf(main).peekNextStartedActivityForResult().intent);
        int[] ids = {R.id.user_name, R.id.password, R.id.email};
        for (int i = 0; i < fields.length; i++) {
            ((EditText) screen.findViewById(ids[i])).setText(fields[i]);
        }
        screen.findViewById(R.id.submit).performClick();
        return screen;
    }

    /** Hands the finished screen's result to the app's start, as Android does. */
    private static void returnTo(MainActivity main, Activity screen) throws Exception {
        waitUntil(screen::isFinishing);
        IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(request.intent, shadowOf(screen).getResultCode(), null);
    }

    @Test
    public void signInRefusesAWrongPasswordThenShowsTheMember() throws Exception {
        MainActivity main = startApp();
        Activity signIn = fillIn(main, "Sign in", "alice", "wrong");
        waitUntil(() -> "Wrong user name or password".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!signIn.isFinishing());
        ((EditText) signIn.findViewById(R.id.password)).setText("wonderland");
        signIn.findViewById(R.id.submit).performClick();
        returnTo(main, signIn);
        assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
        assertEquals("alice", app.credentialStore.getUserName(account()));
        waitUntil(() -> texts(main).contains("Sign out"));
        assertEquals("alice", texts(main).get(0));
    }

    @Test
    public void signUpRegistersAndSignsTheNewMemberIn() throws Exception {
        MainActivity main = startApp();
        returnTo(main, fillIn(main, "Sign up", "erin", "puzzles", "erin@example.org"));
        waitUntil(() -> texts(main).contains("Sign out"));
        assertEquals("erin", texts(main).get(0));
        assertEquals("puzzles", app.credentialStore.getPassword(account()));
    }

    @Test
    public void signOutAfterYesShowsAGuestAgain() throws Exception {
        storeCredentials("alice", "wonderland");
        MainActivity main = startApp();
        tap(main, "Sign out");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> texts(main).contains("Sign in"));
        assertEquals("Account", texts(main).get(0));
        assertNull(app.credentialStore.getUserName(account()));
        assertNull(app.forumStorage.sessionToken);
    }

    @Test
    public void aQuerySubmittedInTheActionBarOpensTheMatchingThreads() throws Exception {
        MainActivity main;
        synchronized (forum) { // the forum answers once the menu is built, as on a device
            main = Robolectric.buildActivity(MainActivity.class).setup().get();
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        waitForLoad(main);
        for (View view : views(main.getWindow().getDecorView())) {
            if ("Search".contentEquals(String.valueOf(view.getContentDescription()))) {
                view.performClick();
            }
        }
        for (View view : views(main.getWindow().getDecorView())) {
            if (view instanceof SearchView) {
                ((SearchView) view).setQuery("TEA", true);
            }
        }
        Activity results = startedScreen();
        assertTrue(results instanceof ForumSearchActivity);
        waitUntil(() -> texts(results).contains("Tea brewing tips"));
    }

    @Test
    public void messagesListTheMembersMessagesWithTheirSenders() throws Exception {
        storeCredentials("alice", "wonderland");
        tap(startApp(), "Messages");
        Activity messages = startedScreen();
        waitUntil(() -> texts(messages).contains("Your tea recipe - carol"));
        assertEquals("Chess club on Friday - bob", texts(messages).get(0));
    }

    @Test
    public void peopleListTheForumsMembers() throws Exception {
        tap(startApp(), "People");
        Activity people = startedScreen();
        waitUntil(() -> texts(people).contains("dave"));
        assertEquals("alice", texts(people).get(0));
    }
}
