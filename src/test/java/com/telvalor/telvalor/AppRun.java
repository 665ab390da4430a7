package com.telvalor.telvalor;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.telvalor.standin.AppHost;
import com.telvalor.standin.StandinServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What the tests share: the stand-in server, the app's start, waiting for its calls, and the login
 * page's part of a login.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppRun {
    /** The page the tests read and comment on; the app sends its own query encoded. */
    static final String PAGE = "https://news.example/story?id=1&page=2";
    /**
     * Hosts that get a copy of the login page's session cookie, so every site host sees the same
     * session.
     */
    static final String[] SITE_HOSTS = {"https://www.discussapp.example", "https://www.remarkly.example", "https://www.webforum.example"};

    @BeforeClass
    public static void server() {
        // Started once for the class; reset clears its data before each test.
        StandinServer.start();
    }

    @Before
    public void cleanServer() {
        StandinServer.reset();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static MainActivity start(Intent intent) {
        // setup() runs the activity through to resumed; settle then lets its start-up calls come
        // back.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        settle();
        return activity;
    }

    static MainActivity open(String url) {
        return start(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** Runs the main thread until the condition holds, while the app's calls come back. */
    static void waitFor(BooleanSupplier condition) {
        // Gives up after eight seconds; each round idles the main looper 50 ms and sleeps 20 ms so
        // calls on other threads can finish.
        long end = System.currentTimeMillis() + 8000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
    }

    /** Lets the calls under way come back. */
    static void settle() {
        // Fifteen rounds of 50 ms idle plus 30 ms sleep: about 1.2 seconds of real time, with no
        // condition checked.
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * One call to the stand-in outside the app (the app's cookie handler is set aside for it): auth
     * is a "session=…" cookie, a JWT, or "". Gives the status line's code, then the body.
     */
    static String[] call(String method, String url, String auth, String body) throws Exception {
        // With no default handler this call neither sends nor stores the app's cookies; finally
        // restores it even when the call throws.
        CookieHandler appCookies = CookieHandler.getDefault();
        CookieHandler.setDefault(null);
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            // Redirects are not followed, so the login response's own Set-Cookie is read.
            c.setInstanceFollowRedirects(false);
            c.setRequestMethod(method);
            // A value starting with "session=" goes as a cookie, any other non-empty value as a
            // bearer token.
            if (auth.startsWith("session=")) c.setRequestProperty("Cookie", auth);
            else if (!auth.isEmpty()) c.setRequestProperty("Authorization", "Bearer " + auth);
            if (body != null) {
                c.setDoOutput(true);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = c.getResponseCode();
            String session = c.getHeaderField("Set-Cookie");
            // For 4xx and 5xx getInputStream throws, so the error stream is read; it can be null,
            // giving "".
            InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
            String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // The third element is the new cookie's name=value part: "session=abc; Path=/" gives
            // "session=abc", no cookie gives "".
            return new String[]{code + "", text, session == null ? "" : session.split(";")[0]};
        } finally {
            CookieHandler.setDefault(appCookies);
        }
    }

    /** What the login web page does: posts its form, adding the account to the session if one is given. */
    static String loginForm(String session, String type, String name) throws Exception {
        String[] answer = call("POST", "https://www.webforum.example/Account/Login", session, "type=" + type + "&name=" + name);
        // With no new cookie in the answer, the given session stays in use.
        return answer[2].isEmpty() ? session : answer[2];
    }

    /** A JWT of another person, logged in on a session of their own (not the app's). */
    static String tokenOf(String type, String name) throws Exception {
        String tokens = call("GET", "https://www.discussapp.example/api/token", loginForm("", type, name), null)[1];
        // A session of its own holds one account, so its first token is that person's.
        return new JSONArray(tokens).getJSONObject(0).getString("token");
    }

    /** Posts a comment (a reply where replyTo is given) through the stand-in's API as the token's person; gives its id. */
    static String comment(String token, String url, String body, String replyTo) throws Exception {
        // putOpt leaves replyTo out when it is null, so the post is a top-level comment.
        String json = new JSONObject().put("url", url).put("body", body).putOpt("replyTo", replyTo).toString();
        return new JSONObject(call("POST", "https://api.discussapp.example/api/comments", token, json)[1]).getString("id");
    }

    /** The login page's part of the app's login: its session cookie is kept for the site's hosts. */
    static String loginPage(String type, String name) throws Exception {
        String old = CookieManager.getInstance().getCookie("https://www.webforum.example");
        // Reuses the WebView's current cookie, so a second login adds its account to the same
        // session.
        String session = loginForm(old == null ? "" : old, type, name);
        for (String host : SITE_HOSTS) CookieManager.getInstance().setCookie(host, session);
        return session;
    }

    /** Ends the app's session on the server, as a log-out elsewhere does; the app still holds its account. */
    static void endSession() throws Exception {
        call("GET", "https://www.webforum.example/Account/Logout", CookieManager.getInstance().getCookie("https://www.webforum.example"), null);
    }

    /** Logs in through the login screen: the page's part, then the screen sees the login page finish. */
    static AccountLogin login(String type, String name) throws Exception {
        loginPage(type, name);
        AccountLogin screen = Robolectric.buildActivity(AccountLogin.class).setup().get();
        WebView web = screen.findViewById(R.id.loginView);
        // Waits for auth_cookie to change, so a login that stores the same token list as before
        // times out.
        String before = prefs().getString("auth_cookie", "");
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://www.webforum.example/Account/Login");
        waitFor(() -> !prefs().getString("auth_cookie", "").equals(before));
        return screen;
    }

    /** A list of the screen (the results list, the drawer), laid out so that its rows exist. */
    static RecyclerView laidOut(MainActivity activity, int id) {
        RecyclerView list = activity.findViewById(id);
        // An exact 480 by 4000 size makes the list create a row for each item that fits that
        // height.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list;
    }

    /** The visible text of each row of the results list, icon characters left out. */
    static List<String> rows(MainActivity activity) {
        RecyclerView list = laidOut(activity, R.id.resultList);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(AppHost.texts(list.getChildAt(i)).trim());
        return rows;
    }

    /** Row i of the results list. */
    static View row(MainActivity activity, int i) {
        return laidOut(activity, R.id.resultList).getChildAt(i);
    }

    /** A single tap on row i of a list, as a finger gives it. */
    static void tap(RecyclerView list, int i) {
        View row = list.getChildAt(i);
        // Touches the row's centre, so the event lands on that row.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Down and up 50 ms apart at one point make a single tap, well short of a long press.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    static String title(MainActivity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString();
    }

    static String nameid(String jwt) throws Exception {
        // The nameid claim of the JWT payload is the user id the follower call needs.
        return new JSONObject(AppUtils.decodeJwtPayload(jwt)).getString("nameid");
    }
}
