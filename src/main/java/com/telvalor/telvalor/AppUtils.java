/*
 * Static helpers for the app's screens: turning an ISO-8601 UTC timestamp into a relative phrase
 * such as "5 mins ago", picking the token that matches the login type out of a JSON list, fading a
 * panel in or out with a short slide, and reading the payload segment of a JWT. The methods share
 * no state and can be called in any order. The parsing methods catch their own errors and return a
 * fallback value instead of throwing.
 */
package com.telvalor.telvalor;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.util.Base64;
import android.view.View;
import android.widget.RelativeLayout;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppUtils {

    public static String timeAgo(String timeIso) {
        long time;
        try {
            // Only the millisecond form with a literal trailing Z is accepted, and the zone is
            // forced to UTC because the pattern treats Z as text rather than as an offset.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Input without a Z loses everything from the first '+' and gets a Z appended, so any
            // offset is dropped and the clock time is read as UTC.
            time = sdf.parse(timeIso.contains("Z") ? timeIso : (timeIso.split("\\+")[0] + "Z")).getTime();
        } catch (Exception e) {
            e.printStackTrace();
            time = 1;
        }

        // Values below 10^12 are taken as seconds since the epoch.
        if (time < 1000000000000L) {
            // if timestamp given in seconds, convert to millis
            time *= 1000;
        }

        long currentTime = System.currentTimeMillis();
        // Future times and non-positive values both give "just now" rather than a negative age.
        if (time > currentTime || time <= 0) {
            return "just now";
        }

        // Buckets use integer division, so a diff of 3 h 59 min gives "3 hours ago". Diffs from 50
        // to 89 minutes give "an hour ago", and diffs from 24 to 47 hours give "yesterday".
        final long diff = currentTime - time;
        if (diff < 60 * 1000) {
            return "just now";
        } else if (diff < 2 * 60 * 1000) {
            return "a min ago";
        } else if (diff < 50 * 60 * 1000) {
            return diff / (60 * 1000) + " mins ago";
        } else if (diff < 90 * 60 * 1000) {
            return "an hour ago";
        } else if (diff < 24 * 60 * 60 * 1000) {
            return diff / (60 * 60 * 1000) + " hours ago";
        } else if (diff < 48 * 60 * 60 * 1000) {
            return "yesterday";
        } else {
            return diff / (24 * 60 * 60 * 1000) + " days ago";
        }
    }

    /**
     * Reads "authType" from the login JSON object and strips a fixed prefix from it. It then scans
     * the auth JSON array for entries whose "type" equals the result. If several entries match,
     * the last token wins; with no match or malformed JSON the result is an empty string.
     */
    public static String getAuthToken(String loginInfo, String authInfo) {
        String authToken = "";
        try {
            String authType = (new JSONObject(loginInfo).getString("authType")).replace("ChimeinApp.", "");
            JSONArray arr = new JSONArray(authInfo);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.getJSONObject(i);
                if (obj.getString("type").equals(authType)) {
                    authToken = obj.getString("token");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return authToken;
    }

    /**
     * A visible view fades to 0.1 alpha while sliding 20 px down over 150 ms, then is set GONE
     * when the animation ends. A hidden view is made visible first so the reverse fade and slide
     * can be seen, and webView is hidden at the end unless keepWebView is true.
     */
    public static void toggleFade(boolean keepWebView, final RelativeLayout view, final CustomWebView webView) {
        AnimatorSet animation = new AnimatorSet();
        view.clearAnimation();
        animation.cancel();

        if (view.getVisibility() == View.VISIBLE) {
            animation.playTogether(
                    ObjectAnimator.ofFloat(view, "alpha", 1.0f, 0.1f).setDuration(150),
                    ObjectAnimator.ofFloat(view, "translationY", 0, 20).setDuration(150));

            animation.start();

            animation.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    view.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }


                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            });

        } else {
            view.setVisibility(View.VISIBLE);
            animation.playTogether(
                    ObjectAnimator.ofFloat(view, "alpha", 0.1f, 1.0f).setDuration(150),
                    ObjectAnimator.ofFloat(view, "translationY", 20, 0).setDuration(150));

            animation.start();

            animation.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    if (!keepWebView) {
                        webView.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }


                @Override
                public void onAnimationRepeat(Animator animator) {
                }

            });
        }
    }

    /**
     * Only the second dot-separated segment is decoded; the header and signature are not used. The
     * URL-safe characters - and _ are mapped back to + and / for the standard decoder. Returns
     * null when there are fewer than two segments or decoding fails.
     */
    public static String decodeJwtPayload(String jwt) {
        try {
            String[] parts = jwt.split("\\.");
            String base64UrlEncodedJson = parts[1];
            String base64EncodedJson = base64UrlEncodedJson.replace("-", "+");
            base64EncodedJson = base64EncodedJson.replace("_", "/");

            byte[] decodedBytes = Base64.decode(base64EncodedJson, Base64.DEFAULT);
            return new String(decodedBytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
