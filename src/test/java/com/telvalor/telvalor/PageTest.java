/*
 * Robolectric tests of the main screen's page view. They cover how a link, shared text or the
 * saved last_used page opens with its comments and rating, the first-run launcher, the
 * comment/page toggle, back-key handling, pull-to-refresh, tablet layout, and the WebView client's
 * error, scheme and title handling. The WebView loads nothing under Robolectric, so the tests call
 * the app's WebViewClient callbacks by hand, in the order an engine would (onPageStarted,
 * onReceivedError, onPageFinished, shouldOverrideUrlLoading). They then read back the shadow's
 * last loaded URL or HTML. Comments are seeded through the local server, and waitFor or idle let
 * the main looper run before asserting.
 */
package com.telvalor.telvalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.telvalor.standin.StandinServer;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

public class PageTest extends AppRun {
    /**
     * A second page, used as the one whose load fails.
     */
    static final String NEXT = "https://news.example/next";

    /** Ann, another person, comments on the page through the stand-in; gives her token. */
    private static String annComments(String page) throws Exception {
        String ann = tokenOf("Facebook", "Ann");
        comment(ann, page, "Ann was here", null);
        return ann;
    }

    private static boolean shows(MainActivity a, String text) {
        // Searches the whole list joined as one string, so a match can fall in any row.
        return rows(a).toString().contains(text);
    }

    private static WebView web(MainActivity a) {
        return a.findViewById(R.id.webview);
    }

    private static WebViewClient client(MainActivity a) {
        // The app's own client, taken from the shadow so tests can invoke its callbacks directly.
        return shadowOf(web(a)).getWebViewClient();
    }

    private static void idle() {
        // Advances the main looper by 400 ms of fake time, which the fade and drawer tests rely on
        // for their animations.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    @Test
    public void aLinkSharedTextOrTheLastPageOpensWithCommentsAndRating() throws Exception {
        String ann = annComments(PAGE);
        // Ann rates the page 4, so every launch must show 4.0 beside it.
        call("POST", "https://api.discussapp.example/api/pages/rate?url=" + Uri.encode(PAGE) + "&rating=4", ann, null);
        Intent shared = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, PAGE);
        Intent plain = new Intent(Intent.ACTION_MAIN);
        // Three launches in turn: a VIEW intent with the link, a shared plain-text intent carrying
        // it, and a plain MAIN launch.
        for (Intent intent : new Intent[]{new Intent(Intent.ACTION_VIEW, Uri.parse(PAGE)), shared, plain}) {
            // Only the plain launch needs last_used set, since it carries no link of its own.
            if (intent == plain) prefs().edit().putString("last_used", PAGE).apply();
            MainActivity a = start(intent);
            waitFor(() -> shows(a, "Ann was here"));
            assertEquals(PAGE, shadowOf(web(a)).getLastLoadedUrl());
            waitFor(() -> ((TextView) a.findViewById(R.id.ratevalue)).getText().toString().equals("4.0"));
        }
    }

    @Test
    public void withNoLastPageTheTopPagesAndTheDrawerMenuShow() {
        MainActivity a = start(new Intent(Intent.ACTION_MAIN));
        // With no last_used page, the app falls back to the ranked pages list.
        assertEquals("Most discussed pages", title(a));
        // Seven entries are expected in the drawer's menu list.
        assertEquals(7, ((RecyclerView) a.findViewById(R.id.RecyclerView)).getAdapter().getItemCount());
        waitFor(() -> shows(a, "No pages"));
        // With no page, nothing is loaded in the WebView.
        assertNull(shadowOf(web(a)).getLastLoadedUrl());
    }

    @Test
    public void theLauncherShowsOnFirstRunUntilItsLinkIsFollowed() {
        WebView launch = start(new Intent(Intent.ACTION_MAIN)).findViewById(R.id.web_launch);
        assertEquals(View.VISIBLE, launch.getVisibility());
        assertEquals("https://www.remarkly.example/extension/Mobile/index-android.html", shadowOf(launch).getLastLoadedUrl());
        WebViewClient launcher = shadowOf(launch).getWebViewClient();
        // An ordinary link is taken over by the launcher's client (true), and the launcher stays
        // up.
        assertTrue(launcher.shouldOverrideUrlLoading(launch, "https://www.remarkly.example/more"));
        assertEquals(View.VISIBLE, launch.getVisibility());
        // Only the telvalor:done link hides the launcher. The next start leaves it hidden and
        // loads nothing in it, so the choice outlives the activity.
        launcher.shouldOverrideUrlLoading(launch, "telvalor:done");
        assertEquals(View.GONE, launch.getVisibility());
        WebView next = start(new Intent(Intent.ACTION_MAIN)).findViewById(R.id.web_launch);
        assertEquals(View.GONE, next.getVisibility());
        assertNull(shadowOf(next).getLastLoadedUrl());
    }

    @Test
    public void theToolbarToggleFadesTheCommentsOutAndIn() {
        MainActivity a = open(PAGE);
        View layer = a.findViewById(R.id.commentLayer);
        // On a phone the comments cover the page, so the WebView starts hidden.
        assertEquals(View.GONE, web(a).getVisibility());
        shadowOf(a).clickMenuItem(R.id.action_toggle);
        // idle lets the fade finish before visibility is checked.
        idle();
        assertEquals(View.GONE, layer.getVisibility());
        assertEquals(View.VISIBLE, web(a).getVisibility());
        shadowOf(a).clickMenuItem(R.id.action_toggle);
        idle();
        assertEquals(View.VISIBLE, layer.getVisibility());
        // Fading back in must end at full opacity rather than leave the layer partly transparent.
        assertEquals(1.0f, layer.getAlpha(), 0.01f);
        assertEquals(View.GONE, web(a).getVisibility());
    }

    @Test
    public void backClosesTheDrawerLeavesAListForThePageThenLeavesOnASecondPress() throws Exception {
        annComments(PAGE);
        MainActivity a = open(PAGE);
        // The page start is reported as the engine would, so the app has PAGE as its current page.
        client(a).onPageStarted(web(a), PAGE, null);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        DrawerLayout drawer = a.findViewById(R.id.drawer_layout);
        // The drawer is opened without animation, so the first back press finds it fully open.
        drawer.openDrawer(GravityCompat.START, false);
        a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        idle();
        drawer.computeScroll(); // the closing slide's next frame
        // A second idle runs what the extra frame posted before the drawer state is read.
        idle();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        // Closing the drawer takes that back press, so no exit toast appears yet.
        assertNull(ShadowToast.getTextOfLatestToast());
        waitFor(() -> shows(a, "Ann was here"));
        ((RecyclerView) a.findViewById(R.id.resultList)).getChildAt(0).findViewById(R.id.comImage).performClick();
        assertEquals("User comments", title(a));
        View follow = a.findViewById(R.id.followField), field = a.findViewById(R.id.commentField);
        waitFor(() -> follow.getVisibility() == View.VISIBLE && field.getVisibility() == View.GONE);
        // Back from a user's comments hides the follow panel, restores the comment field and shows
        // the page's comments again, without leaving.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(View.GONE, follow.getVisibility());
        assertEquals(View.VISIBLE, field.getVisibility());
        waitFor(() -> shows(a, "Ann was here"));
        // At the page's list, back through onKeyDown returns false and only shows the press-again
        // toast; the activity stays open.
        assertFalse(a.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(a.getString(R.string.press_back), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        // A full down-and-up pair sent after the toast finishes the activity.
        a.dispatchKeyEvent(back);
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(a.isFinishing());
    }

    @Test
    public void pullingFromTheTopReloadsTheLastPagesComments() throws Exception {
        MainActivity a = open(PAGE);
        client(a).onPageStarted(web(a), PAGE, null);
        // The list starts empty and Ann comments only afterwards, so only a reload can show her
        // comment.
        waitFor(() -> shows(a, "No comments yet"));
        annComments(PAGE);
        SwipyRefreshLayout swiper = a.findViewById(R.id.swiper);
        // The refresh listener is a private field of SwipyRefreshLayout, so reflection reads it to
        // trigger a refresh without a drag gesture.
        Field field = SwipyRefreshLayout.class.getDeclaredField("mListener");
        field.setAccessible(true);
        SwipyRefreshLayout.OnRefreshListener listener = (SwipyRefreshLayout.OnRefreshListener) field.get(swiper);
        // A pull from the bottom does not reload this page's comments, as the check after settle
        // confirms.
        listener.onRefresh(SwipyRefreshLayoutDirection.BOTTOM);
        settle();
        assertFalse(shows(a, "Ann was here"));
        // Refreshing is switched on first, so the test can check that the top pull's reload turns
        // the spinner off.
        swiper.setRefreshing(true);
        listener.onRefresh(SwipyRefreshLayoutDirection.TOP);
        waitFor(() -> shows(a, "Ann was here"));
        assertFalse(swiper.isRefreshing());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void aTabletShowsThePageBesideTheComments() {
        MainActivity a = open(PAGE);
        // The sw600dp qualifier puts the app on its tablet path.
        assertTrue(MainActivity.isTablet);
        int width = a.getResources().getDisplayMetrics().widthPixels;
        // The comment layer starts halfway across, with the page visible beside it. For example,
        // 1200 px wide gives a left margin of 600.
        assertEquals(width / 2, ((ViewGroup.MarginLayoutParams) a.findViewById(R.id.commentLayer).getLayoutParams()).leftMargin);
        assertEquals(View.VISIBLE, web(a).getVisibility());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void aTabletWithNoLastPageShowsTheTopPagesFullWidth() throws Exception {
        annComments(PAGE);
        MainActivity a = start(new Intent(Intent.ACTION_MAIN));
        waitFor(() -> rows(a).toString().contains("news.example/story"));
        // With no page to show, the list takes the full width, a margin of 0.
        assertEquals(0, ((ViewGroup.MarginLayoutParams) a.findViewById(R.id.commentLayer).getLayoutParams()).leftMargin);
    }

    @Test
    public void aLoadErrorShowsTheErrorPageWhoseLinkRetriesTheLastPage() {
        MainActivity a = open(PAGE);
        // NEXT starts loading and then fails, so the app puts its own error HTML into the WebView
        // through loadDataWithBaseURL.
        client(a).onPageStarted(web(a), NEXT, null);
        client(a).onReceivedError(web(a), -2, "failed", NEXT);
        String html = shadowOf(web(a)).getLastLoadDataWithBaseURL().data;
        // The error page links to reload:page, which the app's shouldOverrideUrlLoading catches.
        assertTrue(html, html.contains(a.getString(R.string.load_error)) && html.contains("href=\"reload:page\""));
        // a link of a scheme the web engine can't open fails too: its error page is stored as no page
        assertFalse(client(a).shouldOverrideUrlLoading(web(a), "market://details"));
        client(a).onPageStarted(web(a), "market://details", null);
        client(a).onReceivedError(web(a), -10, "unsupported", "market://details");
        client(a).onPageFinished(web(a), "about:blank");
        assertTrue(client(a).shouldOverrideUrlLoading(web(a), "reload:page"));
        assertEquals(NEXT, shadowOf(web(a)).getLastLoadedUrl());
    }

    @Test
    public void browserLinksOpenOverHttpAndLoadThatPagesComments() throws Exception {
        annComments("http://x.example/a");
        MainActivity a = open(PAGE);
        assertTrue(client(a).shouldOverrideUrlLoading(web(a), "browser://x.example/a"));
        assertEquals("http://x.example/a", shadowOf(web(a)).getLastLoadedUrl());
        client(a).onPageStarted(web(a), "http://x.example/a", null);
        // onPageStarted stores the page as last_used.
        assertEquals("http://x.example/a", prefs().getString("last_used", ""));
        waitFor(() -> shows(a, "Ann was here"));
        client(a).shouldOverrideUrlLoading(web(a), "browsers://y.example/b");
        assertEquals("https://y.example/b", shadowOf(web(a)).getLastLoadedUrl());
        // onPageFinished also updates last_used.
        client(a).onPageFinished(web(a), "https://y.example/b");
        assertEquals("https://y.example/b", prefs().getString("last_used", ""));
        // The new page's comments are requested with its encoded URL as the Url parameter.
        waitFor(() -> StandinServer.requests.toString().contains("GET /api/comments?Url=" + Uri.encode("https://y.example/b") + "&"));
    }

    @Test
    public void thePageTitleShowsInTheToolbarAndAnErrorPageGetsTheErrorTitle() {
        MainActivity a = open(PAGE);
        client(a).onPageFinished(web(a), PAGE);
        // After onPageFinished the app evaluates a title script, and its callback receives a JSON
        // string. Here the string is percent-encoded, and the toolbar must show it decoded.
        shadowOf(web(a)).getLastEvaluatedJavascriptCallback().onReceiveValue("\"Big%20news\"");
        assertEquals("Big news", title(a));
        // After a load error, an empty title result gives the error-page title instead.
        client(a).onReceivedError(web(a), -2, "failed", PAGE);
        client(a).onPageFinished(web(a), "about:blank");
        shadowOf(web(a)).getLastEvaluatedJavascriptCallback().onReceiveValue("\"\"");
        assertEquals(a.getString(R.string.error_page), title(a));
    }
}
