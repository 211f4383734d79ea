package com.wellaren;

import static com.wellaren.AppLauncher.texts;
import static com.wellaren.AppLauncher.views;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.wellaren.activity.MainActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.model.forum.ForumAccount;

import forum.ForumServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the forum stand-in on a free port for each test and points the app's settings at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class WithStandIn {
    protected ForumServer forum;
    protected ApplicationContext app;

    @Before
    public void startForum() throws Exception {
        forum = ForumServer.start(0);
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        app.appConfig.forum.url = "http://localhost:" + forum.port();
    }

    @After
    public void stopForum() {
        forum.stop();
    }

    protected ForumAccount account() {
        return app.forumStorage.getAccount(app.appConfig.forum.moduleId);
    }

    /** Credentials as a sign-in stores them. */
    protected void storeCredentials(String userName, String password) {
        app.credentialStore.setUserName(account(), userName);
        app.credentialStore.setPassword(account(), password);
    }

    /** The app's start, once its first load has ended. */
    protected MainActivity startApp() throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppLauncher.waitForLoad(main);
        return main;
    }

    /** Taps what shows the text: a card's row, a tab or a button. */
    protected static void tap(Activity activity, String text) {
        for (View view : views(activity.getWindow().getDecorView())) {
            if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
                while (!view.isClickable()) {
                    view = (View) view.getParent();
                }
                view.performClick();
                return;
            }
        }
        throw new AssertionError("Nothing shows " + text + " in " + texts(activity));
    }

    /** Starts the activity that the intent names, as Android would. */
    protected static Activity start(Intent intent) throws ClassNotFoundException {
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
    }

    /** The screen that the app started last. */
    protected Activity startedScreen() throws ClassNotFoundException {
        return start(shadowOf(app).getNextStartedActivity());
    }
}
