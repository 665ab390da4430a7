/*
 * Tests of smaller rules: AppUtils' relative-time words, choice of the account's token and JWT
 * payload decoding; the send button's length limits; and the toasts that report whether a post
 * succeeded. Also covered are the empty message shown when an HttpGetTask fails, and the
 * empty-list messages of MainActivity's static show methods.
 */
package com.telvalor.telvalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.telvalor.standin.StandinServer;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class RulesTest extends AppRun {

    /**
     * Builds an ISO-8601 UTC timestamp with milliseconds, fromNow ms away from the current time,
     * in the form timeAgo reads.
     */
    private static String iso(long fromNow) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(System.currentTimeMillis() + fromNow));
    }

    @Test
    public void timeAgoWords() {
        long min = 60000, hour = 60 * min;
        assertEquals("just now", AppUtils.timeAgo(iso(-10000)));
        // A time an hour in the future still reads just now.
        assertEquals("just now", AppUtils.timeAgo(iso(hour)));
        assertEquals("5 mins ago", AppUtils.timeAgo(iso(-5 * min - 1000)));
        assertEquals("3 hours ago", AppUtils.timeAgo(iso(-3 * hour - min)));
        // 30 hours back reads yesterday, and 73 hours, just over three days, reads 3 days ago.
        assertEquals("yesterday", AppUtils.timeAgo(iso(-30 * hour)));
        assertEquals("3 days ago", AppUtils.timeAgo(iso(-73 * hour)));
        // An unparseable string is expected to read as the epoch, so the expected day count is
        // days since 1970. That count is taken one second before now.
        assertEquals((System.currentTimeMillis() - 1000) / (24 * hour) + " days ago", AppUtils.timeAgo("soon"));
        // A +09:00 offset in place of Z still gives 5 mins ago, so the offset is not applied.
        assertEquals("5 mins ago", AppUtils.timeAgo(iso(-5 * min - 1000).replace("Z", "+09:00")));
    }

    @Test
    public void tokensOfTheAccountInUse() {
        String list = "[{\"type\":\"Twitter\",\"token\":\"t\"},{\"type\":\"Facebook\",\"token\":\"f\"}]";
        // A prefixed authType still picks the Facebook entry's token.
        assertEquals("f", AppUtils.getAuthToken("{\"authType\":\"ChimeinApp.Facebook\"}", list));
        // No entry of that type, or a list that is not JSON, gives an empty token.
        assertEquals("", AppUtils.getAuthToken("{\"authType\":\"Google\"}", list));
        assertEquals("", AppUtils.getAuthToken("{\"authType\":\"Twitter\"}", "<html>"));
        // The middle dot-separated part is decoded as URL-safe base64; a string with no dots gives
        // null.
        assertEquals("{\"n\":\"~~~???>>>\"}", AppUtils.decodeJwtPayload("h.eyJuIjoifn5-Pz8_Pj4-In0.s"));
        assertNull(AppUtils.decodeJwtPayload("nodots"));
    }

    @Test
    public void sendButtonRefusesTooLongAndEmptyText() throws Exception {
        login("Twitter", "Ann");
        MainActivity a = open(PAGE);
        EditText input = a.findViewById(R.id.usertext);
        // 512 characters are refused with a toast, and 511 is the longest text that is sent.
        input.setText("x".repeat(512));
        a.findViewById(R.id.usersend).performClick();
        assertEquals(a.getString(R.string.msg_toolong), ShadowToast.getTextOfLatestToast());
        input.setText("");
        a.findViewById(R.id.usersend).performClick();
        settle();
        // After the wait, no comment POST has reached the server, so empty text is never sent.
        assertFalse(StandinServer.requests.toString().contains("POST /api/comments "));
        input.setText("x".repeat(511));
        a.findViewById(R.id.usersend).performClick();
        waitFor(() -> StandinServer.requests.toString().contains("POST /api/comments "));
    }

    @Test
    public void postResultsGiveDoneOrFailureToast() throws Exception {
        comment(tokenOf("Google", "Bob"), PAGE, "Hi", null);
        login("Twitter", "Ann");
        MainActivity a = open(PAGE);
        waitFor(() -> rows(a).get(0).contains("Hi"));
        View report = ((RecyclerView) a.findViewById(R.id.resultList)).getChildAt(0).findViewById(R.id.butReport);
        // Reporting a comment succeeds and shows the done toast.
        report.performClick();
        waitFor(() -> a.getString(R.string.operation).equals(ShadowToast.getTextOfLatestToast()));
        EditText input = a.findViewById(R.id.usertext);
        input.setText("   "); // a comment the server refuses
        a.findViewById(R.id.usersend).performClick();
        waitFor(() -> a.getString(R.string.wrong_operation).equals(ShadowToast.getTextOfLatestToast()));
        // After the failed send, the text stays in the field.
        assertEquals("   ", input.getText().toString());
        // A second successful report shows the done toast again after the failure toast, so the
        // next check is not met by a leftover toast.
        report.performClick();
        waitFor(() -> a.getString(R.string.operation).equals(ShadowToast.getTextOfLatestToast()));
        CookieHandler cookies = CookieHandler.getDefault();
        // A cookie handler that throws makes the next request fail with an I/O error, to check the
        // failure toast for that case.
        CookieHandler.setDefault(new CookieHandler() {
            @Override public Map<String, List<String>> get(URI uri, Map<String, List<String>> headers) throws IOException {
                throw new IOException("offline");
            }
            @Override public void put(URI uri, Map<String, List<String>> headers) { }
        });
        try {
            report.performClick();
            waitFor(() -> a.getString(R.string.wrong_operation).equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            // The default handler is restored even when the wait fails, so later tests are not
            // affected.
            CookieHandler.setDefault(cookies);
        }
    }

    @Test
    public void aFailedGetWithATokenGivesNoTokenData() throws Exception {
        login("Google", "Ann");
        MainActivity a = start(new Intent(Intent.ACTION_MAIN));
        // A GET of the following kind, sent with Ann's token, is aimed at a path that gives no
        // following data. The following screen must then show its empty message.
        new HttpGetTask("following", prefs().getString("auth_user", "")).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                "https://www.discussapp.example/api/user/nothing");
        waitFor(() -> rows(a).equals(List.of(a.getString(R.string.no_following))));
    }

    @Test
    public void emptyListsShowTheirMessage() {
        MainActivity a = start(new Intent(Intent.ACTION_MAIN));
        waitFor(() -> rows(a).equals(List.of(a.getString(R.string.no_page_display))));
        // Each static show method, given null or an empty JSON value, replaces the list with its
        // own empty message.
        MainActivity.showTopComments(null);
        assertEquals(List.of(a.getString(R.string.no_comment_display)), rows(a));
        MainActivity.showFollowingList(new JSONArray());
        assertEquals(List.of(a.getString(R.string.no_following)), rows(a));
        MainActivity.showNotificationList(new JSONObject());
        assertEquals(List.of(a.getString(R.string.no_notification)), rows(a));
        MainActivity.showUserCommentList(null);
        assertEquals(List.of(a.getString(R.string.no_user_comment)), rows(a));
        MainActivity.showPageComments(null);
        assertEquals(List.of(a.getString(R.string.no_comment)), rows(a));
    }
}
