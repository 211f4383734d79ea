package com.wellaren;

import static com.wellaren.AppLauncher.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.wellaren.activity.MainActivity;
import com.wellaren.forum.account.ForumAccountFragment;
import com.wellaren.manager.ForumStorage;

import org.junit.Test;

import java.util.List;

public class AccountScreenTest extends WithStandIn {

    @Test
    public void theAppStartsOnTheAccountScreenEvenWithoutTheForum() throws Exception {
        forum.stop();
        MainActivity main = startApp();
        assertTrue(main.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof ForumAccountFragment);
        assertEquals(List.of("Account", "Sign in", "Forum", "Statistics", "Forum account"), texts(main));
    }

    @Test
    public void aGuestIsOfferedSignInSignUpPeopleAndStatistics() throws Exception {
        assertEquals(List.of("Account", "Sign in", "Sign up", "Forum", "People", "Statistics", "Forum account"),
                texts(startApp()));
    }

    @Test
    public void storedCredentialsSignTheMemberIn() throws Exception {
        storeCredentials("alice", "wonderland");
        assertEquals(List.of("alice", "Messages", "Conversations", "Profile", "Sign out", "Forum", "People",
                "Statistics", "Forum account"), texts(startApp()));
    }

    @Test
    public void theForumRefusesWrongPasswordsTakenNamesAndGuests() throws Exception {
        ForumStorage storage = app.forumStorage;
        assertFalse(storage.signIn("alice", "wrong"));
        assertEquals("Wrong user name or password", storage.lastMessage);
        assertFalse(storage.isLoggedIn());
        assertEquals("The name bob is taken", storage.signUp("bob", "secret", "bob@example.org").message);
        assertEquals("Sign in to read your messages", storage.getMessages().message);
        assertFalse(storage.signOut(1));
    }
}
