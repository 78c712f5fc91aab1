/*
 * Robolectric tests for the section front's alert table and the actions its rows carry, against
 * the Backend stub server. Each test starts the server, which drops the previous test's overrides,
 * and empties the static AlertTable.alertTableList. It then builds the activity and waits for the
 * first section's items. Row actions are driven either by clicking rows or by calling
 * AlertTable.getSchemeDetails directly with an action string or an AlertTableItem. The started
 * intents, fragments, toasts and players that result are asserted. The helpers rely on
 * peek-then-consume intent checks and on Backend.run to let async work finish.
 */
package com.calvabex.alerttable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import com.calvabex.Backend;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.activity.StoryViewActivity;
import com.calvabex.database.ContentTable;
import com.calvabex.exoplayer.VideoPlayerActivity;
import com.calvabex.fragments.AboutFragment;
import com.calvabex.fragments.SettingsFragment;
import com.calvabex.mflib_common.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class AlertTableTest {
    /**
     * Matches the host and port Backend binds, so action URLs built from it resolve against the
     * stub files.
     */
    private static final String BASE = "http://127.0.0.1:8642/";
    private ActivityController<SectionFrontActivity> controller;
    private SectionFrontActivity activity;

    @Before
    public void setUp() throws Exception {
        Backend.start();
        // The list is static, so without this reset rows from one test would still be present in
        // the next.
        AlertTable.alertTableList = new ArrayList<>();
    }

    @After
    public void tearDown() {
        // Every test calls start(), so the controller is set by the time teardown drives the
        // activity down its lifecycle.
        controller.pause().stop().destroy();
    }

    /** Starts the section front and waits for its first section's items. */
    private ListView start() throws InterruptedException {
        controller = Robolectric.buildActivity(SectionFrontActivity.class).setup();
        activity = controller.get();
        ListView items = activity.findViewById(R.id.sectionItemsList);
        // Only the item list is awaited here. The alert rows may still be loading, so tests that
        // need them wait for their own count.
        Backend.run(5000, () -> items.getCount() > 0);
        return activity.findViewById(R.id.alert_table_list);
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private Intent nextStartedActivity() throws InterruptedException {
        // Peeking leaves the intent queued while waiting; the following get then consumes it, so a
        // later call sees the next intent.
        Backend.run(5000, () -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    private Intent tap(String action) throws InterruptedException {
        // Uses the overload that takes a bare action string, with no title, description or ad tag.
        AlertTable.getSchemeDetails(activity, action);
        return nextStartedActivity();
    }

    @Test
    public void feedRowsShowAndFourOrMoreAreCapped() throws Exception {
        ListView list = start();
        // The stub feed holds eight alerts.
        Backend.run(5000, () -> list.getCount() == 8);
        assertEquals(View.VISIBLE, visibility(R.id.alertTable));
        assertEquals("LIVE: City council budget vote",
                ((TextView) list.getChildAt(0).findViewById(R.id.alertTitle)).getText().toString());
        assertEquals(View.VISIBLE, visibility(R.id.moreVertical));
        View row = list.getAdapter().getView(0, null, list);
        // Measuring with zero specs (UNSPECIFIED) gives the row's natural height. With eight rows
        // the list is held at four of them: a 48-pixel row makes the list 192 pixels tall.
        row.measure(0, 0);
        assertEquals(4 * row.getMeasuredHeight(), list.getLayoutParams().height);
    }

    @Test
    public void fewerThanFourRowsShowWithoutMore() throws Exception {
        // Two rows, one with an action and one without, is under the four at which the More
        // indicator appears.
        Backend.answer("/alerts.json", "[{\"title\": \"One\", \"action\": \"mf://about\"}, {\"title\": \"Two\"}]");
        ListView list = start();
        Backend.run(5000, () -> list.getCount() == 2);
        assertEquals(View.VISIBLE, visibility(R.id.alertTable));
        assertEquals(View.GONE, visibility(R.id.moreVertical));
    }

    @Test
    public void emptyFeedHidesTheTableAndPollingGoesOnAfterAPause() throws Exception {
        // A row left over from before the fetch, so the check is that an empty reply hides the
        // table even when a list already exists.
        AlertTableItem earlier = new AlertTableItem();
        earlier.setAlertTitle("Earlier alert");
        AlertTable.alertTableList.add(earlier);
        Backend.answer("/alerts.json", "[]");
        start();
        // The divider going away marks that the empty reply has been applied.
        Backend.run(5000, () -> visibility(R.id.abDivider1) == View.GONE);
        assertEquals(View.GONE, visibility(R.id.abDivider1));
        assertEquals(View.GONE, visibility(R.id.alertTable));

        int fetches = Backend.requests("/alerts.json");
        // Pausing and resuming should restart polling with exactly one new fetch, not several and
        // not none.
        controller.pause().resume();
        Backend.run(5000, () -> Backend.requests("/alerts.json") > fetches);
        assertEquals(fetches + 1, Backend.requests("/alerts.json"));
    }

    @Test
    public void closingHidesTheTableForGood() throws Exception {
        ListView list = start();
        Backend.run(5000, () -> list.getCount() == 8);
        // Close both hides the table and stops the AlertTable poller.
        activity.findViewById(R.id.btnCloseAlertTable).performClick();
        assertEquals(View.GONE, visibility(R.id.alertTable));
        assertTrue(AlertTable.getAlertTable().isStopped());

        int fetches = Backend.requests("/alerts.json");
        controller.pause().resume();
        // A whole second with no condition, long enough for a poll that was wrongly restarted to
        // show up as a new request.
        Backend.run(1000, () -> false);
        assertEquals(View.GONE, visibility(R.id.alertTable));
        assertEquals(fetches, Backend.requests("/alerts.json"));
    }

    @Test
    public void tappingRowsOpensAboutAndSettings() throws Exception {
        ListView list = start();
        Backend.run(5000, () -> list.getCount() == 8);
        // In the stub feed, row 6 carries the About action and row 5 the Settings action. Each
        // opens its fragment in the activity's fragment container.
        list.performItemClick(list.getChildAt(6), 6, 6);
        Backend.run(500, () -> false);
        AboutFragment about = (AboutFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        assertEquals("Version 1.0", ((TextView) about.requireView().findViewById(R.id.aboutVersion)).getText().toString());

        list.performItemClick(list.getChildAt(5), 5, 5);
        Backend.run(500, () -> false);
        SettingsFragment settings = (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        assertEquals("The Morning Ledger",
                ((TextView) settings.requireView().findViewById(R.id.settingsPaperName)).getText().toString());
        // The expected action and package extra are the ones Utils.openSystemNotificationSettings
        // puts on its intent.
        settings.requireView().findViewById(R.id.btnManageNotifications).performClick();
        Intent intent = nextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, intent.getAction());
        assertEquals(activity.getPackageName(), intent.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void webkitOpensTheBrowserWithTheDescriptionAsTitle() throws Exception {
        start();
        AlertTableItem item = new AlertTableItem();
        item.setAlertTitle("Storm");
        item.setAlertDescriptionText("Storm warning issued");
        // The url parameter is percent-encoded and must come out decoded. The browser's title
        // extra comes from the description text, not from the alert title.
        item.setAction("mf://webkit?url=https%3A%2F%2Fwww.example.org%2Fstorm");
        AlertTable.getSchemeDetails(activity, item);
        Intent intent = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://www.example.org/storm", intent.getDataString());
        assertEquals("Storm warning issued", intent.getStringExtra("title"));
    }

    @Test
    public void audioPlaysTheStationInTheStrip() throws Exception {
        start();
        // The station is found by id among the configured stations and plays in the strip. Its ad
        // tag comes from the station settings, not from the action.
        AlertTable.getSchemeDetails(activity, "mf://audio?stationId=wmfr");
        assertEquals(View.VISIBLE, visibility(R.id.videoPlayerStripFragment));
        Player player = ((PlayerView) activity.findViewById(R.id.stripPlayerView)).getPlayer();
        assertEquals(BASE + "ads/preroll.xml",
                player.getCurrentMediaItem().localConfiguration.adsConfiguration.adTagUri.toString());
    }

    @Test
    public void sectionListsItsItemsAndAnUnknownOneShowsAnError() throws Exception {
        start();
        ListView items = activity.findViewById(R.id.sectionItemsList);
        // The section is found by name. Its feed supplies two items, and the first item's text is
        // the adapter's item.
        AlertTable.getSchemeDetails(activity, "mf://section?name=Local");
        Backend.run(5000, () -> items.getCount() == 2);
        assertEquals("Library extends weekend hours", items.getAdapter().getItem(0));

        // No section has id 99, so the action ends in the generic error toast instead of a list.
        AlertTable.getSchemeDetails(activity, "mf://section?id=99");
        Backend.run(5000, () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Unknown error occurred!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contentOpensTheStoryFromTheCacheOrTheFeed() throws Exception {
        start();
        int feedFetches = Backend.requests("/sections/top.json");
        // Index 2 is the article's position in section 1's cached list. The fetch count staying
        // the same shows that the cache answered without another request.
        Intent story = tap("mf://content?sectionId=1&url=" + BASE + "articles/bridge.html");
        assertEquals(2, story.getIntExtra("index", -1));
        assertEquals(feedFetches, Backend.requests("/sections/top.json"));
        ProgressBar progressBar = activity.findViewById(R.id.progressBar);
        // The progress bar is tinted with the app colour while the story loads.
        Backend.run(1000, () -> progressBar.getIndeterminateTintList() != null);
        assertEquals(activity.getColor(R.color.app_color), progressBar.getIndeterminateTintList().getDefaultColor());
        StoryViewActivity storyView = Robolectric.buildActivity(StoryViewActivity.class, story).setup().get();
        assertEquals("Bridge repairs start Monday", ((TextView) storyView.findViewById(R.id.storyTitle)).getText().toString());

        // With the cached list for section 2 emptied, the Local lookup must fetch local.json once,
        // and the market article is found at index 1.
        ContentTable.getInstance().saveContentList(2, new ArrayList<>());
        story = tap("mf://content?sectionName=Local&url=" + BASE + "articles/market.html");
        assertEquals(1, story.getIntExtra("index", -1));
        assertEquals(1, Backend.requests("/sections/local.json"));
    }

    @Test
    public void contentFollowsShortLinksAndFallsBackToTheBrowser() throws Exception {
        start();
        // The short link only answers with a redirect, so matching it to the bridge article at
        // index 2 means the redirect target was used.
        Backend.redirect("/s/bridge", BASE + "articles/bridge.html");
        assertEquals(2, tap("mf://content?sectionId=1&url=" + BASE + "s/bridge").getIntExtra("index", -1));

        // An article not in the section's feed falls back to a browser VIEW of the same URL.
        Intent browser = tap("mf://content?sectionId=1&url=" + BASE + "articles/elsewhere.html");
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(BASE + "articles/elsewhere.html", browser.getDataString());
    }

    @Test
    public void playableContentPlaysInTheStrip() throws Exception {
        start();
        // A playlist URL counts as playable, so it plays in the strip instead of opening a story.
        AlertTable.getSchemeDetails(activity, "mf://content?sectionId=1&url=" + BASE + "hls/stream.m3u8");
        Backend.run(5000, () -> visibility(R.id.videoPlayerStripFragment) == View.VISIBLE);
        Player player = ((PlayerView) activity.findViewById(R.id.stripPlayerView)).getPlayer();
        assertEquals(BASE + "hls/stream.m3u8", player.getCurrentMediaItem().localConfiguration.uri.toString());
    }

    @Test
    public void videoStartsTheFullScreenPlayerWithItsAdTag() throws Exception {
        start();
        AlertTableItem item = new AlertTableItem();
        item.setAction("mf://video?url=" + BASE + "hls/stream.m3u8");
        item.setVideoVastUrl(BASE + "ads/preroll.xml");
        AlertTable.getSchemeDetails(activity, item);
        Intent intent = nextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), intent.getComponent().getClassName());
        // The item's ad tag is appended to the stream URL as a percent-encoded videoVastUrl
        // parameter.
        assertEquals(BASE + "hls/stream.m3u8?videoVastUrl=http%3A%2F%2F127.0.0.1%3A8642%2Fads%2Fpreroll.xml",
                intent.getStringExtra("url"));

        // Given as a bare string, the action carries no ad tag, so the url keeps only its own
        // nopreroll parameter.
        assertEquals(BASE + "hls/stream.m3u8?nopreroll=1",
                tap("mf://video?nopreroll=1&url=" + BASE + "hls/stream.m3u8").getStringExtra("url"));
    }

    @Test
    public void anActionWithNoUrlOrSectionShowsAnError() throws Exception {
        start();
        // A content action with neither a url nor a section reaches the same generic error toast.
        AlertTable.getSchemeDetails(activity, "mf://content");
        Backend.run(1000, () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Unknown error occurred!", ShadowToast.getTextOfLatestToast());
    }
}
