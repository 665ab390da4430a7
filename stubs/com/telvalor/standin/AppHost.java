/*
 * The start command's host: Robolectric plays the Android device. It starts the stand-in server
 * (StandinServer), launches MainActivity with the link given in -Dlink as its VIEW intent (none:
 * a plain launch), plays the web engine's part for that page (its load callbacks, and the title
 * script answered with the page's <title> where the page can be fetched), lets the calls settle and
 * prints what the screen shows: the toolbar title and the rows of the visible list.
 */
package com.telvalor.standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.telvalor.telvalor.IconView;
import com.telvalor.telvalor.MainActivity;
import com.telvalor.telvalor.R;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class AppHost {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(AppHost.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        StandinServer.start();
        String link = System.getProperty("link", "");
        Intent intent = link.isEmpty() ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        settle();
        WebView web = activity.findViewById(R.id.webview);
        ShadowWebView page = shadowOf(web);
        String url = page.getLastLoadedUrl();
        if (url != null) {
            page.getWebViewClient().onPageStarted(web, url, null);
            page.getWebViewClient().onPageFinished(web, url);
            ValueCallback<String> titleScript = page.getLastEvaluatedJavascriptCallback();
            if (titleScript != null) {
                titleScript.onReceiveValue(fetchTitle(url));
            }
            settle();
        }
        System.out.println("Title: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        RecyclerView list = activity.findViewById(R.id.resultList);
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("- " + texts(list.getChildAt(i)).trim());
        }
    }

    /** The page's title as the title script would give it, or "" when the page can't be had. */
    private static String fetchTitle(String url) {
        try (InputStream in = new URL(url).openStream()) {
            Matcher m = Pattern.compile("<title>(.*?)</title>", Pattern.DOTALL).matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            return m.find() ? m.group(1) : "";
        } catch (Exception e) {
            return "";
        }
    }

    /** The visible text of a view, icon characters left out. */
    public static String texts(View v) {
        if (v.getVisibility() != View.VISIBLE || v instanceof IconView) return "";
        if (v instanceof TextView) return ((TextView) v).getText() + " ";
        StringBuilder s = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return s.toString();
    }

    /** Runs the main thread's tasks while the app's background calls come back. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }
}
