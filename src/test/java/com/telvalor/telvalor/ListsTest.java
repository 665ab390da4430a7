/*
 * Robolectric tests of the drawer's list screens: most discussed pages, popular comments, a user's
 * comments with its follow panel, my comments, notifications, the following list and notification
 * settings. Each test first seeds data by calling the local server directly with tokens from
 * tokenOf, then starts MainActivity, and most pick a screen with menu. Since the lists fill from
 * background calls, waitFor polls until the expected rows appear before anything is asserted.
 * Follow and settings changes are checked twice: on screen, and by reading the server's state back
 * with get.
 */
package com.telvalor.telvalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telvalor.standin.StandinServer;

import java.util.List;

import org.junit.Test;

public class ListsTest extends AppRun {
    static final String API = "https://api.discussapp.example/api/", WWW = "https://www.discussapp.example/api/";
    static final String BLOG = "https://blog.example/post";

    /** A single tap on the drawer row with that title. */
    private static void menu(MainActivity a, int title) {
        RecyclerView nav = laidOut(a, R.id.RecyclerView);
        // Only children currently laid out in the RecyclerView are searched, so a drawer row
        // scrolled out of view would not be found.
        for (int i = 0; i < nav.getChildCount(); i++) {
            TextView text = nav.getChildAt(i).findViewById(R.id.rowText);
            if (text != null && text.getText().toString().equals(a.getString(title))) {
                tap(nav, i);
                return;
            }
        }
        // Failing here names the missing drawer entry at once, instead of letting a later waitFor
        // time out.
        throw new AssertionError("no drawer row " + a.getString(title));
    }

    /**
     * Makes token's account a follower of other's account: nameid(other) is the followed user and
     * nameid(token) the follower, so follow(bob, ann) means Bob follows Ann.
     */
    private static void follow(String token, String other) throws Exception {
        call("POST", WWW + "User/addfollower", token, "{\"nameid\":\"" + nameid(other) + "\",\"followerUserId\":\"" + nameid(token) + "\"}");
    }

    /** The stand-in's answer to a GET, for waitFor. */
    private static String get(String url, String auth) {
        try {
            // Element 1 of call's result is compared as the response body in these tests. The
            // checked exception is wrapped so get can be used inside lambdas that may not throw
            // one.
            return call("GET", url, auth, null)[1];
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Logs in as Ann (Google) through the login screen and starts the main screen. */
    private static MainActivity ann() throws Exception {
        login("Google", "Ann");
        return start(new Intent(Intent.ACTION_MAIN));
    }

    @Test
    public void topPagesShowRankedPagesAndOpenTheTappedOne() throws Exception {
        String bob = tokenOf("Twitter", "Bob");
        // One comment on BLOG and two on PAGE give the ranking a clear order.
        comment(bob, BLOG, "One", null);
        comment(bob, PAGE, "Two", null);
        comment(bob, PAGE, "Three", null);
        MainActivity a = open(PAGE);
        menu(a, R.string.nav_most);
        // Waiting on both the row count and the second row's text avoids asserting while the list
        // still shows an earlier state.
        waitFor(() -> rows(a).size() == 2 && rows(a).get(1).contains("blog"));
        // The expected rows put PAGE first with a count of 2, above BLOG with 1.
        assertEquals(List.of("1 news.example 2 news.example/story", "2 blog.example 1 blog.example/post"), rows(a));
        assertEquals("Most discussed pages", title(a));
        assertEquals(View.GONE, row(a, 0).findViewById(R.id.comOgImage).getVisibility()); // no image for the page
        // Tapping a page row loads that page's own URL in the WebView.
        row(a, 1).performClick();
        WebView web = a.findViewById(R.id.webview);
        assertEquals(BLOG, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void topCommentsShowNameOnTitle() throws Exception {
        comment(tokenOf("Twitter", "Bob"), PAGE, "Nice", null);
        comment(tokenOf("Reddit", "Cy"), BLOG, "Meh", null);
        MainActivity a = start(new Intent(Intent.ACTION_MAIN));
        menu(a, R.string.nav_popular);
        waitFor(() -> rows(a).size() == 2);
        // Cy's comment, made second, is expected above Bob's, and each row heading joins the
        // commenter's name with the page link. The row text is the assertion message, so a failure
        // shows what the row held.
        assertTrue(rows(a).get(0), rows(a).get(0).contains("Cy on blog.example/post") && rows(a).get(0).contains("Meh"));
        assertTrue(rows(a).get(1), rows(a).get(1).contains("Bob on news.example/story") && rows(a).get(1).contains("Nice"));
        assertEquals("Popular comments", title(a));
    }

    @Test
    public void avatarOpensUserCommentsWithFollowPanel() throws Exception {
        String bob = tokenOf("Twitter", "Bob");
        comment(bob, PAGE, "Bob here", null);
        // Ann logs in so the follow button has an account to act for; her nameid is needed later
        // to read her following list back.
        login("Google", "Ann");
        String annId = nameid(tokenOf("Google", "Ann"));
        MainActivity a = open(PAGE);
        waitFor(() -> rows(a).get(0).contains("Bob here"));
        // Tapping the commenter's avatar switches the list to that user's comments and opens the
        // follow panel.
        row(a, 0).findViewById(R.id.comImage).performClick();
        TextView button = a.findViewById(R.id.butFollowPerson);
        // The panel and its button are polled rather than asserted at once.
        waitFor(() -> a.findViewById(R.id.followField).getVisibility() == View.VISIBLE && button.getVisibility() == View.VISIBLE);
        assertEquals("User comments", title(a));
        assertTrue(rows(a).toString(), rows(a).get(0).contains("Bob here"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.followField).getVisibility());
        assertEquals("Bob", ((TextView) a.findViewById(R.id.followPerson)).getText().toString());
        assertEquals("Follow", button.getText().toString());
        // Each click toggles both the follow on the server and the button label. After the first
        // click Ann's following list holds Bob's id; after the second it is empty.
        button.performClick();
        waitFor(() -> button.getText().toString().equals("Unfollow"));
        assertTrue(get(WWW + "user/following?userId=" + annId, "").contains("\"Id\":\"" + nameid(bob) + "\""));
        button.performClick();
        waitFor(() -> button.getText().toString().equals("Follow"));
        assertEquals("[]", get(WWW + "user/following?userId=" + annId, ""));
    }

    @Test
    public void myCommentsListOnlyTheAccountsOwn() throws Exception {
        comment(tokenOf("Twitter", "Bob"), PAGE, "Not mine", null);
        comment(tokenOf("Google", "Ann"), PAGE, "Mine", null);
        // Bob's comment on the same page is seeded too, so a list that showed every comment on the
        // page would fail the size check.
        MainActivity a = ann();
        menu(a, R.string.nav_mycomments);
        waitFor(() -> rows(a).get(0).contains("Mine"));
        assertEquals(1, rows(a).size());
        assertEquals("My comments", title(a));
    }

    @Test
    public void notificationsShowRowsAndResetTheCount() throws Exception {
        String bob = tokenOf("Twitter", "Bob"), ann = tokenOf("Google", "Ann");
        follow(bob, ann);
        // comment returns the new comment's id, which is used here as the like target, giving Ann
        // a like and a follow to be notified of.
        call("POST", API + "comments/like?commentId=" + comment(ann, PAGE, "Hi", null), bob, null);
        MainActivity a = ann();
        // A count of 2 is stored first, so the test can show that opening the screen resets it.
        prefs().edit().putInt("notification_number", 2).apply();
        menu(a, R.string.nav_notif);
        waitFor(() -> rows(a).size() == 2);
        // The like, made after the follow, is expected first.
        assertEquals(List.of("Bob liked your comment just now", "Bob started following you just now"), rows(a));
        // Opening the list clears the count both in local preferences and on the server.
        assertEquals(0, prefs().getInt("notification_number", -1));
        assertEquals("{\"count\":0}", get(API + "notifications/count", ann));
    }

    @Test
    public void followingListUnfollowsAndFollowsAgain() throws Exception {
        String bob = tokenOf("Twitter", "Bob"), ann = tokenOf("Google", "Ann");
        // Ann already follows Bob, so the list opens with Bob and an Unfollow button.
        follow(ann, bob);
        MainActivity a = ann();
        menu(a, R.string.nav_follow);
        waitFor(() -> rows(a).get(0).startsWith("Bob"));
        assertEquals(List.of("Bob Unfollow"), rows(a));
        String following = WWW + "user/following?userId=" + nameid(ann);
        // The row's button toggles, and after each click the server's following list is checked
        // against the label.
        row(a, 0).findViewById(R.id.follow).performClick();
        waitFor(() -> rows(a).get(0).equals("Bob Follow"));
        assertEquals("[]", get(following, ""));
        row(a, 0).findViewById(R.id.follow).performClick();
        waitFor(() -> rows(a).get(0).equals("Bob Unfollow"));
        assertTrue(get(following, "").contains("\"name\":\"Bob\""));
    }

    @Test
    public void settingsToggleMailAndSaveTheWholeMap() throws Exception {
        String ann = tokenOf("Google", "Ann"), url = WWW + "User/getNotificationSettings?userId=" + nameid(ann);
        // Only newsLetter is set beforehand.
        call("POST", WWW + "User/setNotificationSettings?userId=" + nameid(ann), ann, "{\"newsLetter\":true}");
        MainActivity a = ann();
        menu(a, R.string.nav_settings);
        // Six rows: five kinds of event plus the newsletter.
        waitFor(() -> rows(a).size() == 6);
        assertEquals(List.of("Someone follows me", "Comments by people I follow", "Replies to my comments", "Likes on my comments",
                "Likes by people I follow", "Newsletter"), rows(a));
        // Clicking the first row's mail toggle changes only followMeEmail to false. All eleven
        // keys are still expected in what the server stores.
        row(a, 0).findViewById(R.id.set_mail).performClick();
        String want = "{\"followMe\":true,\"followMeEmail\":false,\"commentByFollowed\":true,\"commentByFollowedEmail\":true,"
                + "\"repliedMyComment\":true,\"repliedMyCommentEmail\":true,\"likedMyComment\":true,\"likedMyCommentEmail\":true,"
                + "\"likeByFollowed\":true,\"likeByFollowedEmail\":true,\"newsLetter\":true}";
        waitFor(() -> get(url, ann).equals(want));
        // The recorded POST to setNotificationSettings must end with the full map as its body, not
        // just the changed key.
        assertTrue(StandinServer.requests.stream().anyMatch(r -> r.startsWith("POST /api/User/setNotificationSettings") && r.endsWith(" " + want)));
        // The toggle's text colour after the click is compared as a raw ARGB int.
        assertEquals(0x5550d2ca, ((TextView) row(a, 0).findViewById(R.id.set_mail)).getCurrentTextColor());
    }
}
