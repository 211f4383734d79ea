package com.wellaren;

import static com.wellaren.AppLauncher.texts;
import static com.wellaren.AppLauncher.waitForLoad;
import static com.wellaren.AppLauncher.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.wellaren.activity.forum.ForumProfileActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class ProfileAndStatisticsTest extends WithStandIn {

    @Test
    public void theProfileShowsTheMembersCountsFieldsAndThreads() throws Exception {
        storeCredentials("alice", "wonderland");
        tap(startApp(), "Profile");
        Activity profile = startedScreen();
        waitForLoad(profile);
        List<String> rows = texts(profile);
        assertEquals(List.of("Posts", "3", "Following", "2", "Followers", "2", "Location", "Lisbon"),
                rows.subList(rows.indexOf("Posts"), rows.indexOf("Lisbon") + 1));
        tap(profile, "Started by");
        waitUntil(() -> texts(profile).contains("Chess openings for beginners"));
        assertTrue(texts(profile).contains("Welcome to the forum"));
        tap(profile, "Replies");
        waitUntil(() -> texts(profile).contains("Fjord hiking routes"));
    }

    @Test
    public void anUnknownMemberGetsTheForumsMessage() throws Exception {
        Intent intent = new Intent(app, ForumProfileActivity.class).putExtra("ARG_MODULE_ID", 1L)
                .putExtra("ARG_USER_NAME", "nobody");
        Activity profile = start(intent);
        waitForLoad(profile);
        assertEquals("No member named nobody", ShadowToast.getTextOfLatestToast());
        assertTrue(texts(profile).contains("Nothing here"));
    }

    @Test
    public void statisticsShowTheForumsSixCounts() throws Exception {
        tap(startApp(), "Statistics");
        Activity statistics = startedScreen();
        waitForLoad(statistics);
        List<String> rows = texts(statistics);
        // 4 threads with 5 replies; alice and bob were active in the last 30 days; this app's visit
        // is the one online, as a guest
        assertEquals(List.of("Statistics", "Total threads", "4", "Total posts", "9", "Total members", "4",
                "Active members", "2", "Online now", "1", "Guests online", "1"), rows.subList(0, 13));
    }
}
