/*
 * Robolectric tests of the account flows: login through the avatar and the login screen, the
 * drawer's account list and switching, a session ended on the server, push notifications and
 * device registration. Each test starts MainActivity and acts through clicks, AppRun's helpers and
 * direct HTTP calls to StandinServer. It then polls with waitFor until the app's background calls
 * have changed the screen or the preferences.
 */
package com.telvalor.telvalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;
import com.telvalor.standin.AppHost;
import com.telvalor.standin.StandinServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppRun {

    /**
     * Gives the text of drawer row i with its icon characters left out; row 0 is the account
     * header, and the account rows follow it once the header is tapped.
     */
    private static String navRow(MainActivity a, int i) {
        return AppHost.texts(laidOut(a, R.id.RecyclerView).getChildAt(i)).trim();
    }

    @Test
    public void logInShowsTheAccountAndItsUnreadCount() throws Exception {
        MainActivity a = start(new Intent(Intent.ACTION_MAIN));
        a.findViewById(R.id.useravatar).performClick();
        // Logged out, tapping the avatar starts AccountLogin.
        assertEquals(AccountLogin.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // Back before the login page has started loading goes to it; there Back closes, and a repeat finds it closed
        AccountLogin early = Robolectric.buildActivity(AccountLogin.class).create().get();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        early.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals("https://www.webforum.example/Account/Login", shadowOf((WebView) early.findViewById(R.id.loginView)).getLastLoadedUrl());
        early.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        early.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(early.isFinishing());
        // Ann and Bob log in on sessions of their own, and Bob then follows Ann with his JWT, so
        // Ann has one unread notification before the app logs her in.
        String ann = tokenOf("Twitter", "Ann"), bob = tokenOf("Facebook", "Bob");
        call("POST", "https://www.discussapp.example/api/User/addfollower", bob,
                "{\"nameid\":\"" + nameid(ann) + "\",\"followerUserId\":\"" + nameid(bob) + "\"}");
        login("Twitter", "Ann");
        // The app's token for Ann must equal the one her own session got, so the server gives the
        // same token to the same type and name.
        assertEquals(ann, prefs().getString("auth_token", ""));
        // The drawer's fifth row, the notification entry, shows the unread count after its label.
        waitFor(() -> navRow(a, 4).equals(a.getString(R.string.nav_notif) + " 1"));
        assertEquals("Ann", ((TextView) laidOut(a, R.id.RecyclerView).getChildAt(0).findViewById(R.id.nav_name)).getText().toString());
    }

    @Test
    public void accountListSwitchesAccountsAndEndedSessionLogsOut() throws Exception {
        MainActivity a = start(new Intent(Intent.ACTION_MAIN));
        login("Twitter", "Ann");
        // The second login adds Facebook to the same session, because loginPage reuses the app's
        // cookie, so the token list now holds two accounts.
        login("Facebook", "Ann");
        tap(laidOut(a, R.id.RecyclerView), 0);
        assertEquals("Twitter", navRow(a, 1));
        assertEquals("Facebook", navRow(a, 2));
        tap(laidOut(a, R.id.RecyclerView), 2);
        assertEquals(a.getString(R.string.profile_switch) + " Facebook", ShadowToast.getTextOfLatestToast());
        assertEquals("ChimeinApp.Facebook", new JSONObject(prefs().getString("auth_user", "")).getString("authType"));
        // The app keeps its stored account; a fresh start must find the token list empty and show
        // the logged-out header.
        endSession();
        MainActivity b = start(new Intent(Intent.ACTION_MAIN));
        waitFor(() -> navRow(b, 0).startsWith(b.getString(R.string.nav_usernot)));
    }

    @Test
    public void pushMessagePostsTheNotificationThatOpensTheList() throws Exception {
        MainActivity a = start(new Intent(Intent.ACTION_MAIN));
        login("Twitter", "Ann");
        XimBroadcastReceiver push = Robolectric.setupService(XimBroadcastReceiver.class);
        RemoteMessage msg = new RemoteMessage.Builder("x").addData("userName", "Ann").addData("type", "FollowOnMe").build();
        NotificationManager nm = a.getSystemService(NotificationManager.class);
        push.onMessageReceived(msg);
        // Both messages are read back under the same notification id, so the second replaces the
        // first and shows the combined text with a count of 2.
        Notification n = shadowOf(nm).getNotification(9001);
        assertEquals("Ann " + a.getString(R.string.not_type_1), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        push.onMessageReceived(msg);
        n = shadowOf(nm).getNotification(9001);
        assertEquals(a.getString(R.string.combined_notification, "2"), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Opening the notification's saved intent switches to the notification list, which shows
        // the empty-list row, and clears the posted notification.
        a.onNewIntent(shadowOf(n.contentIntent).getSavedIntent());
        assertEquals(a.getString(R.string.nav_notif), ((Toolbar) a.findViewById(R.id.toolbar)).getTitle());
        waitFor(() -> rows(a).contains(a.getString(R.string.no_notification)));
        assertNull(shadowOf(nm).getNotification(9001));
    }

    @Test
    public void newPushTokenRegistersTheDevice() throws Exception {
        // The push token is stored before any screen exists. Starting the app then registers the
        // device with it and stores the returned installId, and refreshAccount sends that id in a
        // further request.
        Robolectric.setupService(XimBroadcastReceiver.class).onNewToken("tok-1");
        assertEquals("tok-1", prefs().getString("iid_token", ""));
        MainActivity a = start(new Intent(Intent.ACTION_MAIN));
        waitFor(() -> !prefs().getString("installId", "").isEmpty());
        assertTrue(StandinServer.requests.toString().contains("POST /api/DeviceInstallation {\"Platform\":\"GoogleCloudMessage\",\"Handle\":\"tok-1\"}"));
        a.refreshAccount();
        waitFor(() -> StandinServer.requests.toString().contains("\"InstallationId\":\"" + prefs().getString("installId", "") + "\""));
    }
}
