/*
 * Produces the JSONObject rows that DrawerAdapter binds, using the keys it reads: icon, title and
 * link, plus the optional disabled, count, extra and subtitle. addMenuItems builds the regular
 * menu, createHeader builds the header row, and buildSwitchMenu builds the stored accounts
 * followed by two login rows. Both list builders record which kind they produced, which
 * isShowingAccounts reports. Being signed in is judged only by a non-empty "auth_user" preference.
 */
package com.telvalor.telvalor;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the JSON item arrays consumed by DrawerAdapter. Items are appended to the array passed
 * in, so the caller controls what precedes them, such as the header from createHeader.
 */
public class NavMenuBuilder {

    private Resources resources;
    private final SharedPreferences prefs;
    /**
     * Maps an account type read from a stored cookie to the icon string of its switch row; looking
     * up an unlisted type returns null.
     */
    private HashMap<String, String> iconCodes;

    /**
     * True after buildSwitchMenu and false after addMenuItems; createHeader leaves it unchanged.
     */
    private boolean switchMode = false;

    /**
     * Shared scratch field reused for every item; createHeader returns it, so a later build call
     * replaces but does not mutate the returned object.
     */
    private JSONObject currentItem;

    NavMenuBuilder(Context context) {
        resources = context.getResources();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        iconCodes = new HashMap<String, String>();
        iconCodes.put("Telvalor", "O");
        iconCodes.put("Twitter", "x");
        iconCodes.put("Google", "i");
        iconCodes.put("Facebook", "h");
        iconCodes.put("Reddit", "A");
        iconCodes.put("LinkedIn", "5");
        iconCodes.put("Disqus", "S");
    }

    private String loadString(int res) {
        return resources.getString(res);
    }

    /**
     * Appends six rows. The first two always have a link. The other four get their link only when
     * signed in; otherwise they keep an empty link plus a "disabled" key, which DrawerAdapter
     * tests with has(), so its empty value does not matter.
     */
    public JSONArray addMenuItems(JSONArray nav) {

        try {

            currentItem = new JSONObject();
            currentItem.put("icon", "f");
            currentItem.put("title", loadString(R.string.nav_most));
            currentItem.put("link", "toppages");
            nav.put(currentItem);

            currentItem = new JSONObject();
            currentItem.put("icon", "n");
            currentItem.put("title", loadString(R.string.nav_popular));
            currentItem.put("link", "topcomments");
            nav.put(currentItem);

            currentItem = new JSONObject();
            currentItem.put("icon", "H");
            currentItem.put("title", loadString(R.string.nav_mycomments));
            currentItem.put("link", "");

            if (!prefs.getString("auth_user", "").equals("")) {
                currentItem.put("link", "comments");
            } else {
                currentItem.put("disabled", "");
            }

            nav.put(currentItem);

            currentItem = new JSONObject();
            currentItem.put("icon", "c");
            currentItem.put("title", loadString(R.string.nav_notif));
            // The badge count comes from "auth_count" and defaults to "0", which DrawerAdapter
            // hides in the same way as an empty string.
            currentItem.put("count", prefs.getString("auth_count", "0"));

            if (!prefs.getString("auth_user", "").equals("")) {
                currentItem.put("link", "notifications");
            } else {
                currentItem.put("disabled", "");
            }

            nav.put(currentItem);

            currentItem = new JSONObject();
            currentItem.put("icon", "2");
            currentItem.put("title", loadString(R.string.nav_follow));
            currentItem.put("link", "");

            if (!prefs.getString("auth_user", "").equals("")) {
                currentItem.put("link", "following");
            } else {
                currentItem.put("disabled", "");
            }

            nav.put(currentItem);

            currentItem = new JSONObject();
            currentItem.put("icon", "7");
            currentItem.put("title", loadString(R.string.nav_settings));
            currentItem.put("link", "");

            if (!prefs.getString("auth_user", "").equals("")) {
                currentItem.put("link", "settings");
            } else {
                currentItem.put("disabled", "");
            }

            nav.put(currentItem);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Set after the catch, so it changes even when building a row failed; in that case only
        // the rows built before the failure were appended.
        switchMode = false;

        return nav;

    }

    /**
     * Starts from the signed-out header, whose "login" link makes DrawerAdapter hide the
     * indicator. A stored user overrides icon, title and subtitle, and sets the link to
     * "userlist". If parsing fails part way, the keys already set keep their new values and the
     * rest keep the defaults.
     */
    public JSONObject createHeader() {
        String authUser = prefs.getString("auth_user", "");

        currentItem = new JSONObject();

        try {
            currentItem.put("icon", "");
            currentItem.put("title", loadString(R.string.nav_usernot));
            currentItem.put("subtitle", "-");
            currentItem.put("link", "login");

            if (!authUser.equals("")) {
                JSONObject auth_user = new JSONObject(authUser);
                currentItem.put("icon", auth_user.getString("authAvatar"));
                currentItem.put("title", auth_user.getString("given_name"));

                // The "Telvalor" account type is shown as "ChimeIn"; other types are shown as
                // stored.
                if (auth_user.getString("authType").equals("Telvalor")) {
                    currentItem.put("subtitle", "ChimeIn");
                } else {
                    currentItem.put("subtitle", auth_user.getString("authType"));
                }

                currentItem.put("link", "userlist");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return currentItem;
    }

    /**
     * Expects "auth_cookie" to hold a JSON array of objects with type and token. Two stored
     * accounts give four rows: two switch rows, then the login row and the suggestion row. With
     * the default empty string the parse throws, no row is appended, and the mode still becomes
     * switch.
     */
    public JSONArray buildSwitchMenu(JSONArray nav) {

        try {

            JSONArray cookies = new JSONArray(prefs.getString("auth_cookie", ""));

            for (int i = 0; i < cookies.length(); i++) {

                JSONObject cookie = cookies.getJSONObject(i);

                currentItem = new JSONObject();
                currentItem.put("icon", iconCodes.get(cookie.getString("type")));

                if (cookie.getString("type").equals("Telvalor")) {
                    currentItem.put("title", "ChimeIn");
                } else {
                    currentItem.put("title", cookie.getString("type"));
                }

                // Stores what AppUtils.decodeJwtPayload returns for the token under "userstr".
                currentItem.put("userstr", AppUtils.decodeJwtPayload(cookie.getString("token")));
                currentItem.put("link", "switchuser");
                nav.put(currentItem);
            }

            currentItem = new JSONObject();
            currentItem.put("icon", "E");
            currentItem.put("title", loadString(R.string.loginout));
            currentItem.put("link", "login");
            nav.put(currentItem);

            currentItem = new JSONObject();
            currentItem.put("icon", "E");
            currentItem.put("title", loadString(R.string.login_suggest));
            // The "extra" key makes DrawerAdapter hide this row's icon and use the accent text
            // color; its link is empty.
            currentItem.put("extra", "1");
            currentItem.put("link", "");
            nav.put(currentItem);

        } catch (Exception e) {
            e.printStackTrace();
        }

        switchMode = true;
        return nav;
    }

    public boolean isShowingAccounts() {
        return switchMode;
    }

}
