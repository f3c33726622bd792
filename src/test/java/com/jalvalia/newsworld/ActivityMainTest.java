/*
 * Drives ActivityMain in Robolectric against a local NewsServer that reads its articles from a
 * JSON file on each request. A test writes that file, launches the activity, steps the main looper
 * until the loading dialog closes, then checks list titles, the toolbar and other views. Because
 * the file is read anew on each request, a test can rewrite or delete it between a launch and a
 * refresh or pull. Before each test the AppRate singleton is cleared, the server starts on a free
 * port, the JVM proxy settings send the app's HTTP to it and Picasso's provider is registered.
 */
package com.jalvalia.newsworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.ads.AdView;
import com.google.android.material.navigation.NavigationView;
import com.squareup.picasso.PicassoProvider;
import com.vorlonsoft.android.rate.AppRate;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import newsserver.NewsServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The jobs of ActivityMain, run against the news server stand-in as the start runs them. */
@RunWith(RobolectricTestRunner.class)
public class ActivityMainTest {
    /**
     * The 29 source ids that a launch asks for; the first test expects articles from each of these
     * and from no other, and the drawer test expects one menu item per id.
     */
    private static final String[] SOURCES = {"abc-news", "abc-news-au", "al-jazeera-english",
            "associated-press", "bbc-news", "breitbart-news", "cbc-news", "cbs-news", "cnn",
            "fox-news", "google-news", "independent", "mirror", "msnbc", "nbc-news", "news24",
            "newsweek", "politico", "reuters", "rte", "the-hill", "the-irish-times",
            "the-jerusalem-post", "the-new-york-times", "the-telegraph", "the-washington-post",
            "time", "usa-today", "vice-news"};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * The data file lives in the test's temporary folder, whose other files the server also
     * serves, so an image copied there can be fetched by URL.
     */
    private Path data;
    private NewsServer server;
    private ActivityController<ActivityMain> controller;
    private ActivityMain activity;
    private ListView list;

    @Before
    public void startServer() throws Exception {
        // AppRate keeps the first context it is given; each test is a new install of the app.
        Field appRate = AppRate.class.getDeclaredField("singleton");
        appRate.setAccessible(true);
        appRate.set(null, null);
        data = folder.getRoot().toPath().resolve("articles.json");
        server = new NewsServer(data);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        // Picasso takes its context from this provider, so it has to exist before the app loads
        // any image.
        Robolectric.setupContentProvider(PicassoProvider.class,
                "com.jalvalia.newsworld.com.squareup.picasso");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Each text field becomes "<field> of <title>", urlToImage is emptied and name is the id in
     * upper case, e.g. id "vice-news" gives name "VICE-NEWS", which the tests read back as the
     * row's source and the article screen's title.
     */
    private static JSONObject article(String id, String title, String time) throws Exception {
        JSONObject article = new JSONObject();
        for (String field : new String[] {"author", "content", "description", "news_category",
                "news_country", "news_language", "publishedAt", "sn", "url", "urlToImage"}) {
            article.put(field, field + " of " + title);
        }
        return article.put("urlToImage", "").put("id", id).put("name", id.toUpperCase())
                .put("title", title).put("news_publish_datetime", time);
    }

    /**
     * Replaces the whole data file; serve() with no arguments writes an empty array.
     */
    private void serve(JSONObject... articles) throws Exception {
        Files.write(data, new JSONArray(Arrays.asList(articles)).toString()
                .getBytes(StandardCharsets.UTF_8));
    }

    /** Runs the main looper, drawing the screen so that animations move, until done or 10 s. */
    private void await(BooleanSupplier done) throws Exception {
        // Each round moves Robolectric's looper clock 20 ms and also sleeps 20 ms of real time so
        // OkHttp's background threads can answer; 500 rounds make the 10 s limit, and the loop
        // ends early once done is true.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            View screen = activity.getWindow().getDecorView();
            screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
                    Bitmap.Config.ARGB_8888)));
            Thread.sleep(20);
        }
    }

    private void awaitLoaded() throws Exception {
        // Loading counts as finished once the most recently shown dialog, the one opened while
        // articles are fetched, is no longer showing.
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    private void launch() throws Exception {
        // setup() takes the activity through create, start, resume and visible, so the first fetch
        // is already under way when this returns.
        controller = Robolectric.buildActivity(ActivityMain.class).setup();
        activity = controller.get();
        list = activity.findViewById(R.id.new_list);
        awaitLoaded();
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            titles.add(((APIUtil.ArticleDto) list.getItemAtPosition(i)).title);
        }
        return titles;
    }

    /** The swipe layout's refreshing indicator, which it adds after the list. */
    private View spinner() {
        return ((ViewGroup) activity.findViewById(R.id.swipe_refresh)).getChildAt(1);
    }

    /**
     * Drags down from 10% to 90% of the layout's height for a top pull, or the reverse for a
     * bottom pull. With a 1000 px layout and down true: DOWN at 100, MOVEs at 300, 500, 700 and
     * 900, 10 ms apart, then UP at 900 after 50 ms, 800 px in all, far past the touch slop and the
     * 64 dp refresh threshold.
     */
    private void pull(boolean down) {
        View swipe = activity.findViewById(R.id.swipe_refresh);
        float x = swipe.getWidth() / 2f;
        float top = swipe.getHeight() * 0.1f;
        float bottom = swipe.getHeight() * 0.9f;
        float from = down ? top : bottom;
        float to = down ? bottom : top;
        long t = SystemClock.uptimeMillis();
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, from, 0));
        for (int step = 1; step <= 4; step++) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 10,
                    MotionEvent.ACTION_MOVE, x, from + (to - from) * step / 4, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, to, 0));
    }

    @Test
    public void launchShowsNewestArticlesOfEverySource() throws Exception {
        List<JSONObject> articles = new ArrayList<>();
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < SOURCES.length; i++) {
            // Source i publishes at 10:i, so times rise from 10:00 for abc-news to 10:28 for
            // vice-news; inserting each title at the front makes the expected list newest first,
            // t28 down to t0.
            articles.add(article(SOURCES[i], "t" + i, String.format("2026-01-01 10:%02d:00", i)));
            expected.add(0, "t" + i);
        }
        // This article is newer than all the others but must not appear, because its source is not
        // among those asked for.
        articles.add(article("espn", "not asked for", "2026-01-02 10:00:00"));
        serve(articles.toArray(new JSONObject[0]));
        launch();

        assertEquals("NEWS FLASH", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        assertEquals(expected, titles());
        // The top row is vice-news's t28, whose time 2026-01-01 10:28:00 shows as 01-01-2026 and
        // whose name shows as VICE-NEWS.
        View row = list.getChildAt(0);
        assertEquals("01-01-2026", ((TextView) row.findViewById(R.id.news_datetime)).getText());
        assertEquals("VICE-NEWS", ((TextView) row.findViewById(R.id.news_source)).getText());
    }

    @Test
    public void drawerItemShowsOneSource() throws Exception {
        serve(article("abc-news", "us", "2026-01-01 10:00:00"),
                article("cnn", "cnn", "2026-01-01 11:00:00"),
                article("abc-news-au", "au", "2026-01-01 09:00:00"));
        launch();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        NavigationView nav = activity.findViewById(R.id.nav_view);
        assertEquals(29, nav.getMenu().size());

        // Choosing the item runs the activity's selection code; idle() runs whatever it posted,
        // and the list is looked up again because choosing a source may put a new list view in
        // place.
        nav.getMenu().performIdentifierAction(R.id.abc_news, 0);
        shadowOf(Looper.getMainLooper()).idle();
        list = activity.findViewById(R.id.new_list);
        awaitLoaded();
        await(() -> !drawer.isDrawerOpen(GravityCompat.START));

        assertEquals("ABC News", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        // The ABC News item takes both abc-news and abc-news-au, newest first (us at 10:00 before
        // au at 09:00), and drops the cnn article even though it is the newest.
        assertEquals(Arrays.asList("us", "au"), titles());
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream()
                .anyMatch(log -> log.msg.startsWith("logEvent select_content")));

        // After the activity is recreated, the chosen source, its title and its articles must all
        // still be in place.
        activity = controller.recreate().get();
        list = activity.findViewById(R.id.new_list);
        awaitLoaded();
        assertEquals("ABC News", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        assertEquals(Arrays.asList("us", "au"), titles());
    }

    @Test
    public void refreshAndTopPullReplaceTheList() throws Exception {
        serve(article("cnn", "first", "2026-01-01 10:00:00"));
        launch();
        serve(article("cnn", "second", "2026-01-01 11:00:00"),
                article("cnn", "first", "2026-01-01 10:00:00"));
        // A refresh replaces the list with what the server now holds: two articles, newest first.
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        awaitLoaded();
        assertEquals(Arrays.asList("second", "first"), titles());

        serve(article("cnn", "third", "2026-01-01 12:00:00"));
        // A pull from the top likewise replaces the list, here with one article, and leaves it
        // scrolled to its first row.
        pull(true);
        awaitLoaded();
        assertEquals(Arrays.asList("third"), titles());
        assertEquals(0, list.getFirstVisiblePosition());
    }

    @Test
    public void bottomPullAppendsOlderArticles() throws Exception {
        JSONObject[] articles = new JSONObject[60];
        for (int i = 0; i < 60; i++) {
            // Titles run newest first: t0 at 10:59 down to t59 at 10:00. A launch shows only the
            // first 50, so t49 at 10:10 is the oldest shown and a bottom pull must add t50 to t59.
            articles[i] = article("cnn", "t" + i, String.format("2026-01-01 10:%02d:00", 59 - i));
        }
        serve(articles);
        launch();
        assertEquals(50, list.getCount());
        // Scrolling to the last row matters: the pull layout only starts a bottom pull once its
        // list can no longer scroll down.
        list.setSelection(49);
        await(() -> list.getLastVisiblePosition() == 49);

        pull(false);
        await(() -> list.getCount() > 50);
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < 60; i++) {
            expected.add("t" + i);
        }
        assertEquals(expected, titles());
        assertEquals("Updated", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, spinner().getVisibility());

        // After a refresh the list is back to the newest 50, and a second bottom pull must again
        // fetch the 10 older ones, so whatever the paging remembers is reset by the refresh.
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        awaitLoaded();
        assertEquals(expected.subList(0, 50), titles());
        list.setSelection(49);
        await(() -> list.getLastVisiblePosition() == 49);
        pull(false);
        await(() -> list.getCount() > 50);
        assertEquals(expected, titles());
    }

    @Test
    public void recycledRowShowsItsOwnImage() throws Exception {
        // Copies a picture into the data folder so that the server can serve it as /a.png.
        Files.copy(Paths.get("stubs/news/breaking.png"), folder.getRoot().toPath().resolve("a.png"));
        serve(article("cnn", "plain", "2026-01-01 10:00:00"),
                article("cnn", "pictured", "2026-01-01 09:00:00"));
        launch();
        ListAdapter adapter = list.getAdapter();
        // Row 1 is made to need a picture from the server; its view is then rebound at once to row
        // 0, whose article has no image URL, while that fetch is still pending.
        APIUtil.ArticleDto loading = (APIUtil.ArticleDto) adapter.getItem(1);
        loading.urlToImage = "http://news.example/a.png";
        loading.bitmap = null;
        View row = adapter.getView(1, null, list);
        adapter.getView(0, row, list);
        // SystemClock here is Robolectric's clock, which idleFor moves, so this waits about one
        // second of looper time, roughly 50 rounds, for the pending fetch to settle.
        long end = SystemClock.uptimeMillis() + 1000;
        await(() -> SystemClock.uptimeMillis() > end);

        ImageView image = row.findViewById(R.id.news_image);
        assertEquals(BitmapDrawable.class, image.getDrawable().getClass());
    }

    @Test
    public void tappingARowOpensTheArticle() throws Exception {
        serve(article("cnn", "first", "2026-03-02 10:00:00"),
                article("bbc-news", "second", "2026-03-02 09:00:00"));
        launch();
        // Taps the second row, the bbc-news article, whose record the app hands over before
        // starting the article screen.
        list.performItemClick(list.getChildAt(1), 1, 0);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityArticle.class.getName(), intent.getComponent().getClassName());
        ActivityArticle article = Robolectric.buildActivity(ActivityArticle.class, intent).setup()
                .get();
        // The title is the record's name, the upper-cased id, and 2026-03-02 10:00:00 shows as
        // 02-03-2026.
        assertEquals("BBC-NEWS", article.getTitle());
        assertEquals("second", ((TextView) article.findViewById(R.id.article_title)).getText());
        assertEquals("02-03-2026",
                ((TextView) article.findViewById(R.id.article_datetime)).getText());
        assertEquals("content of second",
                ((TextView) article.findViewById(R.id.article_content)).getText());
    }

    @Test
    public void shareOffersTheAppText() throws Exception {
        // An empty array is enough for tests whose checks do not need any articles.
        serve();
        launch();
        shadowOf(activity).clickMenuItem(R.id.action_share);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("http://app.example/news"));
    }

    @Test
    public void backClosesTheDrawerFirst() throws Exception {
        serve();
        launch();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);

        // The first back only closes the open drawer and keeps the activity; the second finishes
        // it.
        activity.onBackPressed();
        await(() -> !drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void ratingDialogShowsFromTheTenthLaunch() throws Exception {
        serve();
        // Launches one to nine build new activities but keep the app's stored state within the
        // test, since the AppRate singleton is cleared only before each test; the dialog must
        // first show on the tenth launch.
        for (int i = 1; i < 10; i++) {
            launch();
            assertFalse(AppRate.with(activity).isShowingRateDialog());
        }
        launch();
        assertTrue(AppRate.with(activity).isShowingRateDialog());
    }

    @Test
    public void bannerAndScreenReachTheirServices() throws Exception {
        serve();
        launch();
        RelativeLayout banner = activity.findViewById(R.id.admob_layout);
        // The banner is the first child that createAdmob added to the ad layout.
        assertTrue(banner.getChildAt(0) instanceof AdView);
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream()
                .anyMatch(log -> log.msg.equals("setCurrentScreen ActivityMain")));
    }

    @Test
    public void errorsLeaveTheListAsItWas() throws Exception {
        serve(article("cnn", "kept", "2026-01-01 10:00:00"));
        launch();

        // With no data file the server answers with an error status, and the list keeps its
        // article.
        Files.delete(data);
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        awaitLoaded();
        assertEquals(Arrays.asList("kept"), titles());

        // One article in the answer lacks author; the whole answer is turned away, so even the
        // complete "newer" article does not show.
        JSONObject incomplete = article("cnn", "new", "2026-01-01 11:00:00");
        incomplete.remove("author");
        serve(article("cnn", "newer", "2026-01-01 12:00:00"), incomplete);
        pull(true);
        awaitLoaded();
        assertEquals(Arrays.asList("kept"), titles());

        // Text that is not JSON makes the server fail with HTTP 500. The spinner shows as soon as
        // the pull ends and must be hidden again once the error arrives, with the list unchanged.
        Files.write(data, "not json".getBytes(StandardCharsets.UTF_8));
        pull(false);
        assertEquals(View.VISIBLE, spinner().getVisibility());
        await(() -> spinner().getVisibility() != View.VISIBLE);
        assertEquals(View.GONE, spinner().getVisibility());
        assertEquals(Arrays.asList("kept"), titles());
    }
}
