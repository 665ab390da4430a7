package com.telvalor.telvalor;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;

/**
 * Fetches the session's token list, [{"type":…, "token": JWT}], from the token URL (the session
 * cookie goes with it through the default CookieHandler) and stores the session in the default
 * SharedPreferences. No tokens, or a failed call, stores an empty session, which logs out.
 */
public class LoginTask extends AsyncTask<String, Void, String> {
    private SharedPreferences prefs;

    public LoginTask(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    protected String doInBackground(String... urls) {
        String result = "";
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(urls[0]);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Three-second limits: a slow token URL yields "" and so an empty session, which logs
            // out.
            urlConnection.setReadTimeout(3000);
            urlConnection.setConnectTimeout(3000);
            urlConnection.setUseCaches(false);
            urlConnection.setDefaultUseCaches(false);

            // Any status but 200 leaves the result "", handled the same as a failed call.
            int code = urlConnection.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                InputStream in = urlConnection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                StringBuilder buf = new StringBuilder();
                for (String line; (line = reader.readLine()) != null; ) {
                    // readLine drops line breaks, which JSON does not need.
                    buf.append(line);
                }
                result = buf.toString();
                in.close();
            } else {
                System.out.println("token call code: " + code);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (urlConnection != null) urlConnection.disconnect();
        }
        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        // Empty defaults mean every failure path below writes an empty session rather than leaving
        // the old one.
        String authCookie = "";
        String authToken = "";
        String authUser = "";
        try {
            // An empty result does not parse and lands in the catch, keeping the empty defaults.
            JSONArray tokens = new JSONArray(result.trim());
            if (tokens.length() > 0) {
                // The account in use is kept while its type is still in the list; otherwise the
                // first account is taken.
                String token = AppUtils.getAuthToken(prefs.getString("auth_user", ""), result.trim());
                if (token.equals("")) {
                    token = tokens.getJSONObject(0).getString("token");
                }
                // A token whose payload cannot be decoded stores an empty session even though the
                // list had tokens.
                String payload = AppUtils.decodeJwtPayload(token);
                if (payload != null) {
                    // The whole trimmed list is stored, so a later account switch can pick another
                    // token from it.
                    authCookie = result.trim();
                    authToken = token;
                    authUser = payload;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // auth_user goes last: writing it fires MainActivity's listener, which reads the other two.
        prefs.edit().putString("auth_cookie", authCookie).apply();
        prefs.edit().putString("auth_token", authToken).apply();
        prefs.edit().putString("auth_user", authUser).apply();
    }
}
