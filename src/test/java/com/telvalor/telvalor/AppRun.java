package com.telvalor.telvalor;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telvalor.standin.StandinServer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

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
    static final String PAGE = "https://news.example/story";
    static final String[] SITE_HOSTS = {"https://www.discussapp.example", "https://www.remarkly.example", "https://www.webforum.example"};

    @BeforeClass
    public static void server() {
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
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        settle();
        return activity;
    }

    static MainActivity open(String url) {
        return start(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** Runs the main thread until the condition holds, while the app's calls come back. */
    static void waitFor(BooleanSupplier condition) {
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
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** What the login web page does: posts its form and keeps the session cookie for the site's hosts. */
    static String loginPage(String type, String name) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("https://www.webforum.example/Account/Login").openConnection();
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        String cookie = CookieManager.getInstance().getCookie("https://www.webforum.example");
        if (cookie != null) c.setRequestProperty("Cookie", cookie);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("type=" + type + "&name=" + name).getBytes(StandardCharsets.UTF_8));
        }
        c.getResponseCode();
        String session = c.getHeaderField("Set-Cookie").split(";")[0];
        for (String host : SITE_HOSTS) CookieManager.getInstance().setCookie(host, session);
        return session;
    }

    /** Logs in through the login screen: the page's part, then the screen sees the login page finish. */
    static AccountLogin login(String type, String name) throws Exception {
        loginPage(type, name);
        AccountLogin screen = Robolectric.buildActivity(AccountLogin.class).setup().get();
        WebView web = screen.findViewById(R.id.loginView);
        String before = prefs().getString("auth_cookie", "");
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://www.webforum.example/Account/Login");
        waitFor(() -> !prefs().getString("auth_cookie", "").equals(before));
        return screen;
    }

    /** The visible text of each row of the results list, icon characters left out. */
    static List<String> rows(MainActivity activity) {
        RecyclerView list = activity.findViewById(R.id.resultList);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(texts(list.getChildAt(i)).trim());
        return rows;
    }

    static String texts(View v) {
        if (v.getVisibility() != View.VISIBLE || v instanceof IconView) return "";
        if (v instanceof TextView) return ((TextView) v).getText() + " ";
        StringBuilder s = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return s.toString();
    }
}
