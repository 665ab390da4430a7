/*
 * Robolectric tests of the comment features on PAGE: sending from the input, showing replies, the
 * reply and edit dialogs, the edit time limit, like, dislike and report, the share chooser and the
 * star rating. page() opens PAGE and waits for its comments and rating, and seed() puts other
 * people's comments on it through the API. The assertions read the screen's rows, the latest toast
 * and dialog, and the activities started, and also either the requests StandinServer recorded or
 * its data read back with call().
 */
package com.telvalor.telvalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.telvalor.standin.StandinServer;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class CommentTest extends AppRun {
    /**
     * Base of the API that the tests read back directly, outside the app.
     */
    static final String API = "https://api.discussapp.example/api/";

    /** Opens PAGE; the web engine's page start stores it as the page in use. Waits for its comments and rating. */
    private static MainActivity page() {
        MainActivity a = open(PAGE);
        WebView web = a.findViewById(R.id.webview);
        // The shadow WebView runs no page, so the page-start callback is fired by hand.
        shadowOf(web).getWebViewClient().onPageStarted(web, PAGE, null);
        RecyclerView list = a.findViewById(R.id.resultList);
        // An attached CommentAdapter and a tag on the rating view mean the comment and rating
        // calls have both come back.
        waitFor(() -> list.getAdapter() instanceof CommentAdapter && a.findViewById(R.id.ratevalue).getTag() != null);
        return a;
    }

    /** Posts a comment on PAGE as name (Twitter) through the stand-in's API; gives its id. */
    private static String seed(String name, String body, String replyTo) throws Exception {
        // Each seed logs name in afresh on a session of its own, so the app's session is left as
        // it was.
        return comment(tokenOf("Twitter", name), PAGE, body, replyTo);
    }

    /**
     * Clicks a button by id inside row i, unlike AppRun.tap, which touches a whole row.
     */
    private static void tap(MainActivity a, int i, int id) {
        row(a, i).findViewById(id).performClick();
    }

    /** Whether the stand-in received a request that starts with start and holds part. */
    private static boolean sent(String start, String part) {
        // Requests may be recorded while this reads, so the stream runs under the list's lock. An
        // empty part matches any request with that start.
        synchronized (StandinServer.requests) {
            return StandinServer.requests.stream().anyMatch(r -> r.startsWith(start) && r.contains(part));
        }
    }

    /**
     * Compares only the most recent toast with the string resource.
     */
    private static boolean toast(MainActivity a, int id) {
        return a.getString(id).equals(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sendPostsTheTypedCommentOrOpensTheLogin() throws Exception {
        MainActivity a = page();
        EditText input = a.findViewById(R.id.usertext);
        input.setText("Hello all");
        // Logged out, send opens AccountLogin and posts nothing, and the typed text stays in the
        // input.
        a.findViewById(R.id.usersend).performClick();
        assertEquals(AccountLogin.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertFalse(sent("POST /api/comments", ""));
        login("Twitter", "ann");
        // After login the same text is sent. It appears first, under ann, and is stored on the
        // server, and the input goes back to the placeholder.
        a.findViewById(R.id.usersend).performClick();
        waitFor(() -> rows(a).get(0).contains("Hello all"));
        assertTrue(rows(a).get(0).startsWith("ann"));
        assertTrue(call("GET", API + "comments?url=" + Uri.encode(PAGE), "", null)[1].contains("\"body\":\"Hello all\""));
        assertEquals(a.getString(R.string.type_comment), input.getText().toString());
    }

    @Test
    public void showRepliesRowSplicesTheRepliesUnderTheirParent() throws Exception {
        String id = seed("bob", "Parent", null);
        seed("cy", "Child", id);
        MainActivity a = page();
        // Bob's comment is row 0, and row 1 offers to load its one reply.
        assertEquals(a.getString(R.string.load_replies), rows(a).get(1));
        // The click fetches the replies by page and parent id and puts them in place of that row,
        // so two rows remain.
        row(a, 1).performClick();
        waitFor(() -> rows(a).get(1).contains("Child"));
        assertEquals(2, rows(a).size());
        assertTrue(rows(a).get(0).contains("Parent"));
        assertTrue(sent("GET /api/comments?Url=" + Uri.encode(PAGE) + "&ReplyTo=" + id, ""));
        // a message row above the thread stays when the replies come in
        JSONArray thread = new JSONArray(call("GET", API + "comments?url=" + Uri.encode(PAGE), "", null)[1]);
        // A message row now comes first, which moves the load-replies row to index 2; the splice
        // must keep the message row at index 0.
        MainActivity.showPageComments(new JSONArray().put(new JSONObject().put("message", "Note")).put(thread.get(0)));
        row(a, 2).performClick();
        waitFor(() -> rows(a).size() == 3 && rows(a).get(2).contains("Child"));
        assertEquals("Note", rows(a).get(0));
    }

    @Test
    public void replyDialogPostsAReplyAndReloadsTheThread() throws Exception {
        String id = seed("bob", "Parent", null);
        login("Twitter", "ann");
        MainActivity a = page();
        // Bob's comment is not ann's, so its edit button is hidden.
        assertEquals(View.GONE, row(a, 0).findViewById(R.id.butEdit).getVisibility());
        tap(a, 0, R.id.butReply);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.reply_title), shadowOf(d).getTitle());
        ((EditText) shadowOf(d).getView()).setText("Me too");
        // OK posts the text as a reply to row 0's id, and the thread is reloaded with the reply
        // under its parent.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> rows(a).size() == 2 && rows(a).get(1).contains("Me too"));
        assertTrue(call("GET", API + "comments?replyto=" + id, "", null)[1].contains("\"body\":\"Me too\""));
    }

    @Test
    public void editButtonPutsTheChangedBodyOfOnesRecentComment() throws Exception {
        login("Twitter", "ann");
        seed("ann", "First take", null);
        MainActivity a = page();
        // A comment of ann's own, just posted, shows the edit button and a dialog prefilled with
        // its body.
        assertEquals(View.VISIBLE, row(a, 0).findViewById(R.id.butEdit).getVisibility());
        tap(a, 0, R.id.butEdit);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        EditText text = (EditText) shadowOf(d).getView();
        assertEquals("First take", text.getText().toString());
        text.setText("Second take");
        // OK sends the new body with a PUT, and the row then shows it.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> rows(a).get(0).contains("Second take"));
        assertTrue(sent("PUT /api/comments", "Second take"));
    }

    @Test
    public void editIsRefusedTenMinutesAfterPosting() throws Exception {
        login("Twitter", "ann");
        MainActivity a = page();
        // The crafted comment carries the logged-in nameid so that it counts as ann's. That leaves
        // its old created time as the only reason edit is refused, both for the row's button and
        // for openComment.
        String nameid = new JSONObject(prefs().getString("auth_user", "")).getString("nameid");
        String old = "{\"id\":\"7\",\"body\":\"Old\",\"created\":\"2020-01-01T00:00:00.000Z\",\"replyTo\":\"\",\"replyCount\":0,"
                + "\"likeCount\":0,\"dislikeCount\":0,\"User\":{\"id\":\"1\",\"type\":\"Twitter\",\"name\":\"ann\",\"avatar\":\"\",\"nameid\":\"" + nameid + "\"}}";
        MainActivity.showPageComments(new JSONArray("[" + old + "]"));
        assertEquals(View.GONE, row(a, 0).findViewById(R.id.butEdit).getVisibility());
        MainActivity.openComment(old, true);
        assertTrue(toast(a, R.string.notedit));
    }

    @Test
    public void likeDislikeShowTheServersCountsAndReportIsSent() throws Exception {
        String id = seed("bob", "Parent", null);
        login("Twitter", "ann");
        MainActivity a = page();
        tap(a, 0, R.id.butLike); // the row's counts: replies, likes, dislikes, shares
        // Liking makes the server count one like. The dislike that follows replaces it, so likes
        // go back to 0 and dislikes to 1.
        waitFor(() -> rows(a).get(0).endsWith("Parent 0 1 0 0"));
        tap(a, 0, R.id.butDislike);
        waitFor(() -> rows(a).get(0).endsWith("Parent 0 0 1 0"));
        tap(a, 0, R.id.butReport);
        waitFor(() -> toast(a, R.string.operation));
        // The report names both the page and the comment's id.
        assertTrue(sent("POST /api/comments/report?url=" + Uri.encode(PAGE) + "&commentId=" + id, ""));
    }

    @Test
    public void shareOffersSharingAccountsEmailAndReddit() throws Exception {
        String id = seed("bob", "Parent", null);
        login("Twitter", "ann");
        // Google joins the same session but has no share call, so the chooser lists Twitter and
        // then only the fixed e-mail and Reddit entries.
        login("Google", "ann");
        MainActivity a = page();
        tap(a, 0, R.id.butShare);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("[Twitter, E-mail, Reddit]", Arrays.toString(shadowOf(d).getItems()));
        // Item 0 is Twitter: the server's share call carries the comment's id, and a shared toast
        // follows.
        shadowOf(d).clickOnItem(0);
        waitFor(() -> toast(a, R.string.shared));
        assertTrue(sent("POST /api/twitter/share", "\"commentId\":\"" + id + "\""));
        tap(a, 0, R.id.butShare);
        // Item 2 is Reddit: RedditShare starts with the comment's url, which is PAGE, and loads
        // the Reddit submit page pointing at the preview page for it.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        Intent reddit = shadowOf(a).getNextStartedActivity();
        assertEquals(RedditShare.class.getName(), reddit.getComponent().getClassName());
        assertEquals(PAGE, reddit.getStringExtra("url"));
        RedditShare share = Robolectric.buildActivity(RedditShare.class, reddit).setup().get();
        String submit = shadowOf((WebView) share.findViewById(R.id.loginView)).getLastLoadedUrl();
        assertTrue(submit, submit.startsWith("https://www.reddit.com/submit?url="));
        assertEquals("https://www.webforum.example/Preview?url=" + Uri.encode(PAGE), Uri.parse(submit).getQueryParameter("url"));
        // only Back closes it, and a repeated Back finds it closed
        share.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        assertFalse(share.isFinishing());
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        share.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        share.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(share.isFinishing());
        // With the session ended the app still holds its account, and the failed share shows
        // wrong_operation.
        endSession();
        tap(a, 0, R.id.butShare);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitFor(() -> toast(a, R.string.wrong_operation));
    }

    @Test
    public void starRatesThePageOnceLoggedIn() throws Exception {
        MainActivity a = page();
        a.findViewById(R.id.ratestar).performClick();
        // Logged out, the star shows the notlogged toast.
        assertTrue(toast(a, R.string.notlogged));
        login("Twitter", "ann");
        a.findViewById(R.id.ratestar).performClick();
        // Item 3 of the single-choice list is rating 4, since RatingDialog sends which plus one.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        waitFor(() -> toast(a, R.string.operation));
        assertTrue(sent("POST /api/pages/rate?url=" + Uri.encode(PAGE) + "&rating=4", ""));
        // The rating is stored for the user and read back with the app's token.
        assertTrue(call("GET", API + "pages/getrating?url=" + Uri.encode(PAGE), prefs().getString("auth_token", ""), null)[1].contains("\"userrate\":\"4\""));
        endSession();
        a.findViewById(R.id.ratestar).performClick();
        // After the session ends, a new rating fails with wrong_operation.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        waitFor(() -> toast(a, R.string.wrong_operation));
    }
}
