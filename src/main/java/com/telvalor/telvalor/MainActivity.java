/*
 * Hosts a web page view next to a comment panel, a navigation drawer and a results list, and keeps
 * all of them in static fields so that static entry points can update the screen from anywhere. A
 * drawer tap, an incoming intent or a back press calls a show method. That method switches the
 * layout into list (detail) mode or page mode and starts an ApiClient request. Public static
 * methods such as showTopPages, showPageComments or onFollowResult then hand results to
 * resultsView and hide the progress bar. Login state is the JSON string in the "auth_user"
 * preference, and a preference listener reacts to it. onCreate must run before any static method,
 * because they all rely on the fields it assigns.
 */
package com.telvalor.telvalor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import de.hdodenhof.circleimageview.CircleImageView;

import java.net.CookieHandler;
import java.net.CookiePolicy;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * Read from a boolean resource in onCreate. It decides whether the web view stays visible
     * beside the panel (tablet) or is hidden behind it (phone).
     */
    public static boolean isTablet;
    /**
     * Null until onCreateOptionsMenu runs, so setMenuVisible and setCommentIcon check it before
     * use.
     */
    private static Menu optionsMenu;
    private static ProgressBar progressBar;
    private static CustomWebView webView;
    /**
     * Copy of the "last_used" preference, refreshed at the start of handleIntent.
     */
    private static String lastUsedUrl = "";
    private static ActionBar actionBar;
    /**
     * resultsView and webController are only assigned near the end of onCreate; every static show
     * method depends on them.
     */
    private static ResultListController resultsView = null;
    private static MainWebController webController = null;
    private static RelativeLayout commentLayer;
    private static LinearLayout ratingField;
    private static LinearLayout followField;
    private static CircleImageView followAvatar;
    private static TextView followPersonName;
    private static TextView followPersonButton;
    private static TextView personFollowers;
    private static LinearLayout commentField;
    private static SwipyRefreshLayout swipeRefresh;
    private static CommentSender commentSender;
    private static EditText commentInput;
    private static IconView sendButton;
    private static TextView followButton;
    private static IconView rateStar;
    private static TextView rateValue;
    private static NavMenuBuilder navItems;
    private static SharedPreferences prefs;
    private static Display display;
    private static DrawerAdapter navAdapter;
    private static WebView launchWebView;
    private static Context appContext;
    private static JSONArray navArray;
    /**
     * User id for the profile strip shown above a user's comments, or the last user followed from
     * a list row. followCurrentUser and updateFollowState read it.
     */
    private static String followedUserId = "";
    /**
     * List row whose follow state a pending follow or unfollow result should toggle; -1 when no
     * row is involved.
     */
    private static int selectedIndex = -1;
    /**
     * True while a list (top pages, notifications, settings and so on) is shown instead of page
     * comments. It hides the toggle menu item and changes the back and menu keys.
     */
    private static boolean detailMode;
    static RecyclerView navList;
    RecyclerView.LayoutManager layoutManager;
    private DrawerLayout drawer;
    private ActionBarDrawerToggle drawerToggle;
    private Toolbar toolbar;
    private CircleImageView userAvatar;
    /**
     * Set after the launch intent has been handled once, or when onNewIntent has run, so onResume
     * does not handle getIntent() again.
     */
    private boolean hasNewIntent = false;
    private SharedPreferences.OnSharedPreferenceChangeListener prefListener;
    /**
     * Time in milliseconds of the last back press that showed the "press again" toast; 0 means
     * none yet.
     */
    private long lastBackPress = 0;

    /**
     * Parses the stored user JSON for "nameid" and requests that user's following list under the
     * "following_local" tag, unlike the "following" tag in showFollowing. When nobody is logged in
     * the empty string fails to parse, the exception is printed, and no request is made.
     */
    public static void loadLocalFollowing(){
        try {
            JSONObject userObj = new JSONObject(prefs.getString("auth_user", ""));
            ApiClient.loadFollowing(prefs.getString("auth_user", ""), userObj.getString("nameid"), "following_local");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Switches to the loading list view, titles it, and asks for the logged-in user's following
     * list; the response is expected in showFollowingList.
     */
    private static void showFollowing(){
        showLoadingView();
        actionBar.setTitle(R.string.nav_follow);
        try {
            JSONObject userObj = new JSONObject(prefs.getString("auth_user", ""));
            ApiClient.loadFollowing(prefs.getString("auth_user", ""), userObj.getString("nameid"), "following");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Uses the "authType" and "authKey" fields of the stored user object, not the whole auth
     * string, to request the user's own comments.
     */
    private static void showMyComments() {
        showLoadingView();
        actionBar.setTitle(R.string.nav_mycomments);
        try {
            JSONObject userObj = new JSONObject(prefs.getString("auth_user", ""));
            ApiClient.loadUserComments(userObj.getString("authType"), userObj.getString("authKey"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static void showNotifications() {
        // Resets the stored unread count and cancels the notification posted with id 9001 before
        // the list loads, since the user is about to see them.
        prefs.edit().putInt("notification_number", 0).apply();
        ((NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(9001);
        showLoadingView();
        actionBar.setTitle(R.string.nav_notif);
        ApiClient.loadNotifications(prefs.getString("auth_user", ""));
    }

    /**
     * The progress bar is shown again only after the request started; if the user JSON fails to
     * parse, the loading view stays without a request.
     */
    public static void showSettings() {
        showLoadingView();
        actionBar.setTitle(R.string.nav_settings);
        try {
            JSONObject userObj = new JSONObject(prefs.getString("auth_user", ""));
            ApiClient.loadNotificationSettings(prefs.getString("auth_user", ""), userObj.getString("nameid"));
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Tablet variant of the loading view: the web view stays visible and pauses, and the comment
     * layer spans the full width. Unlike showLoadingView it does not show the progress bar or
     * reset the layer's alpha and offset.
     */
    private static void showTabletHome() {
        System.out.println("main tablet");
        webView.onPause();
        webView.stopLoading();
        commentField.setVisibility(View.GONE);
        followField.setVisibility(View.GONE);
        ratingField.setVisibility(View.GONE);
        commentLayer.setVisibility(View.VISIBLE);
        resultsView.showMessage(messageArray(R.string.loading));
        detailMode = true;
        setMenuVisible(false);
        swipeRefresh.setEnabled(false);
        webView.setVisibility(View.VISIBLE);
        setSidebarLayout(true);
    }

    /**
     * Puts the screen into list mode: the input, follow and rating strips are hidden, a one-item
     * "loading" placeholder is shown, and swipe refresh and the toggle item are disabled until
     * showWebView is called.
     */
    private static void showLoadingView() {
        // On phones the panel covers the screen, so the page view is hidden. On tablets it stays
        // next to the panel, but it is still stopped and paused.
        if (!isTablet) {
            webView.setVisibility(View.GONE);
        }
        webView.stopLoading();
        webView.onPause();
        progressBar.setVisibility(View.VISIBLE);
        commentField.setVisibility(View.GONE);
        followField.setVisibility(View.GONE);
        ratingField.setVisibility(View.GONE);
        commentLayer.setVisibility(View.VISIBLE);
        // Resets alpha and offset in case AppUtils.toggleFade left the layer faded or moved off screen.
        commentLayer.setAlpha(1.0f);
        commentLayer.setTranslationY(0);
        resultsView.showMessage(messageArray(R.string.loading));
        detailMode = true;
        setMenuVisible(false);
        swipeRefresh.setEnabled(false);
    }

    /**
     * Returns true whenever the system reports any active network entry; no further connection
     * state is checked.
     */
    public static boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }

    /**
     * Shared success path for actions that only need a toast and the progress bar hidden.
     */
    public static void onOperationDone() {
        Toast.makeText(appContext, appContext.getResources().getString(R.string.operation), Toast.LENGTH_SHORT).show();
        progressBar.setVisibility(View.GONE);
    }

    public static void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Returns to page mode. The comment input and rating strips are shown and the follow strip
     * hidden, and the panel shows a loading placeholder until page comments arrive. On phones the
     * web view is hidden so the comments fill the screen and the toggle menu item switches between
     * them; on tablets the panel moves back to the side column.
     */
    public static void showWebView() {
        if (!isTablet) {
            webView.setVisibility(View.GONE);
        } else {
            setSidebarLayout(false);
        }
        commentField.setVisibility(View.VISIBLE);
        ratingField.setVisibility(View.VISIBLE);
        followField.setVisibility(View.GONE);
        commentLayer.setAlpha(1.0f);
        commentLayer.setTranslationY(0);
        commentLayer.setVisibility(View.VISIBLE);
        resultsView.showMessage(messageArray(R.string.loading));
        // Restores the title saved by setPageTitle, since list views overwrite the action bar
        // title.
        actionBar.setTitle(prefs.getString("last_title",""));
        setMenuVisible(true);
        setCommentIcon(true);
        detailMode = false;
        swipeRefresh.setEnabled(true);
    }

    /**
     * Sizes the comment layer with its left margin. Full screen gives it no margin. Otherwise the
     * panel starts at half the width in portrait or two thirds in landscape. For example, with
     * 1280x800 pixels the offset is 1280 / 3 * 2 = 426 * 2 = 852 in integer arithmetic, and with
     * 800x1280 it is 400.
     */
    private static void setSidebarLayout(boolean fullscreen) {
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        int viewWidth = outMetrics.widthPixels;
        int viewHeight = outMetrics.heightPixels;
        int displayOffset = viewWidth / 2;
        if(viewWidth > viewHeight){
            displayOffset = viewWidth / 3 * 2;
        }

        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) commentLayer.getLayoutParams();
        if(fullscreen){
            mlp.leftMargin = 0;
        } else{
            mlp.leftMargin = displayOffset;
        }
        commentLayer.setLayoutParams(mlp);
        if(fullscreen){
            commentLayer.setPadding(0,0,0,0);
        }else{
            // Side mode adds a 2 dp left padding so the background color shows as a divider. At
            // density 2.0 this gives (int)(4 + 0.5) = 4 pixels.
            float dpi = appContext.getResources().getDisplayMetrics().density;
            int dpValue = (int) ((2 * dpi) + 0.5f);
            commentLayer.setPadding(dpValue,0,0,0);
            commentLayer.setBackgroundColor(0xFF50D2CA);
        }

    }

    /**
     * An empty "auth_cookie" means the session is gone, so the account is cleared; otherwise the
     * drawer, avatar and counts are refreshed. It runs on every resume and whenever "auth_user"
     * changes.
     */
    private void updateAccountState() {
        String authCookie = prefs.getString("auth_cookie", "");
        if (authCookie.equals("")) {
            logout();
        } else {
            refreshAccount();
        }
    }

    /**
     * The rate value's tag holds the user's own rating as a string, set by showRating or
     * rateCurrentPage, and it is passed to the dialog as its starting value.
     */
    private void openRatingDialog() {
        if (prefs.getString("auth_user", "").equals("")) {
            Toast.makeText(appContext, appContext.getResources().getString(R.string.notlogged), Toast.LENGTH_SHORT).show();
        }else {
            new RatingDialog(appContext, Integer.parseInt((String) rateValue.getTag()));
        }
    }

    public static String getAuthUser() {
        return prefs.getString("auth_user", "");
    }

    /**
     * Does nothing when no view has focus, because the window token comes from the focused view.
     */
    private void hideKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Builds the drawer list with the header at index 0 followed by the menu items, so adapter
     * positions map directly to indexes in navArray.
     */
    private void setupDrawer() {
        navArray = new JSONArray();
        navArray.put(navItems.createHeader());
        navItems.addMenuItems(navArray);
        drawer = findViewById(R.id.drawer_layout);
        navList = findViewById(R.id.RecyclerView);
        navAdapter = new DrawerAdapter(navArray);
        navList.setAdapter(navAdapter);
        layoutManager = new LinearLayoutManager(this);
        navList.setLayoutManager(layoutManager);

        // The detector reports true only for a single tap-up, so the item listener reacts to taps
        // and lets scrolls and flings through.
        final GestureDetector gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {

            @Override public boolean onSingleTapUp(MotionEvent e) { return true; }
        });


        navList.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {

            @Override public void onRequestDisallowInterceptTouchEvent(boolean b) { }

            // Maps the tapped row back to its navArray entry and dispatches on its "link". The
            // header and items without a link leave navLink empty and are ignored. Returning true
            // consumes the tap so the row does not also receive it.
            @Override public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                View childView = rv.findChildViewUnder(e.getX(), e.getY());
                if(childView != null && gestureDetector.onTouchEvent(e)) {
                    RecyclerView.ViewHolder vh = navList.getChildViewHolder(childView);
                    String navLink = "";
                    String navTitle = "";
                    try {
                        JSONObject itemObj = navArray.getJSONObject(vh.getAdapterPosition());
                        navLink = itemObj.getString("link");
                        navTitle = itemObj.getString("title");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    if(!navLink.equals("")){
                        switch (navLink){
                            case "switchuser":
                                switchUser(vh.getAdapterPosition());
                                break;
                            case "login":
                                startActivity(new Intent(getApplicationContext(), AccountLogin.class));
                                ((Activity)appContext).overridePendingTransition(R.anim.detail_fade_in, R.anim.detail_fade_out);
                                break;
                            case "userlist":
                                // Swaps between the account list and the normal menu without
                                // closing the drawer, so the user can pick an account next.
                                reloadNavItems(false);
                                return true;
                            case "topcomments":
                                // On tablets the top comments list sits in the side column beside
                                // the page, while other lists take the full width through
                                // showTabletHome.
                                if(isTablet){
                                    setSidebarLayout(false);
                                    showLoadingView();
                                    ApiClient.loadList(navLink);
                                    actionBar.setTitle(navTitle);
                                } else {
                                    showLoadingView();
                                    ApiClient.loadList(navLink);
                                    actionBar.setTitle(navTitle);
                                }
                                break;
                            case "comments":
                                showMyComments();
                                break;
                            case "notifications":
                                showNotifications();
                                break;
                            case "following":
                                showFollowing();
                                break;
                            case "settings":
                                showSettings();
                                break;
                            default:
                                // Any other link is treated as a list name for ApiClient.loadList,
                                // with the item title used as the screen title.
                                if(isTablet){
                                    showTabletHome();
                                    ApiClient.loadList(navLink);
                                    actionBar.setTitle(navTitle);
                                } else {
                                    showLoadingView();
                                    ApiClient.loadList(navLink);
                                    actionBar.setTitle(navTitle);
                                }
                                break;
                        }
                        drawer.closeDrawers();
                        return true;
                    }
                }
                return false;
            }


            @Override public void onTouchEvent(RecyclerView rv, MotionEvent e) { }
        });
    }

    /**
     * Completion path for a share sent through CommentSender.
     */
    public static void onShareDone() {
        Toast.makeText(appContext, appContext.getResources().getString(R.string.shared), Toast.LENGTH_SHORT).show();
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Replies are requested for the parent comment on the page stored as "last_used"; they arrive
     * in showReplies.
     */
    public static void requestReplies(String parentId) {
        progressBar.setVisibility(View.VISIBLE);
        ApiClient.loadReplies(prefs.getString("last_used", ""), parentId);
    }

    /**
     * Follow from a list row: the row index and user id are kept for the result handler, and the
     * request is tagged "followuser_local".
     */
    public static void followUser(String userId, int index) {
        try {
            selectedIndex = index;
            followedUserId = userId;
            JSONObject userObj = new JSONObject(prefs.getString("auth_user", ""));
            String followerId = userObj.getString("nameid");
            JSONObject postData = new JSONObject();
            postData.put("nameid", followedUserId);
            postData.put("followerUserId", followerId);
            progressBar.setVisibility(View.VISIBLE);
            ApiClient.follow(prefs.getString("auth_user", ""), postData, "followuser_local");
            System.out.println("fuid: " + followedUserId);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Follows the user shown in the profile strip (followedUserId). Logged-out users only get a
     * toast.
     */
    public static void followCurrentUser(boolean isLocal) {
        if (!prefs.getString("auth_user", "").isEmpty()) {
            try {
                JSONObject userObj = new JSONObject(prefs.getString("auth_user", ""));
                String followerId = userObj.getString("nameid");
                JSONObject postData = new JSONObject();
                postData.put("nameid", followedUserId);
                postData.put("followerUserId", followerId);
                progressBar.setVisibility(View.VISIBLE);
                ApiClient.follow(prefs.getString("auth_user", ""), postData, "followuser");
                System.out.println("fuid: " + followedUserId);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }else{
            Toast.makeText(appContext, appContext.getResources().getString(R.string.notlogged), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Keeps the row index for onUnfollowResult; isLocal picks the request tag so the response can
     * be told apart from a list-row unfollow.
     */
    public static void unfollowUser(String userId, int index, boolean isLocal) {
        try {
            JSONObject userObj = new JSONObject(prefs.getString("auth_user", ""));
            String followerId = userObj.getString("nameid");
            JSONObject targetData = new JSONObject();
            selectedIndex = index;
            targetData.put("nameid", userId);
            targetData.put("followerUserId", followerId);
            progressBar.setVisibility(View.VISIBLE);
            if(isLocal){
                ApiClient.unfollow(prefs.getString("auth_user", ""), targetData, "unfollowuser_local");
            }else{
                ApiClient.unfollow(prefs.getString("auth_user", ""), targetData, "unfollowuser");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sets the title to the user-comments string; showUserCommentList checks that exact title
     * before filling the profile strip.
     */
    public static void requestComments(String userType, String userId) {
        showLoadingView();
        actionBar.setTitle(R.string.user_comments);
        ApiClient.loadUserComments(userType, userId);
    }

    /**
     * Builds one of three bodies. A new comment is {url, body}. A reply is {url, replyTo, body}.
     * An edit is {id, body}. The page URL comes from "last_used".
     */
    public static void postComment(String commentText, String replyTo, String commentId) {
        progressBar.setVisibility(View.VISIBLE);
        JSONObject commentObj = new JSONObject();
        try {
            if(commentId.isEmpty()) {
                commentObj.put("url", prefs.getString("last_used", ""));
                if (!replyTo.equals("")){
                    commentObj.put("replyTo", replyTo);
                }
            } else {
                commentObj.put("id", commentId);
            }
            commentObj.put("body", commentText);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String postAction = "POST";
        String controller;
        // replyTo is checked before commentId, so a non-empty replyTo always picks the "reply"
        // controller with POST. Only an edit without replyTo uses PUT on "edit".
        if (!replyTo.equals("")){
            controller = "reply";
        }else if(!commentId.isEmpty()){
            controller = "edit";
            postAction = "PUT";
        }else{
            controller = "comment";
        }
        ApiClient.postComment(controller, prefs.getString("auth_user", ""), commentObj, postAction);
    }

    /**
     * An empty or missing list becomes a single message item, so the panel shows text instead of
     * staying blank; the swipe spinner is stopped either way.
     */
    public static void showPageComments(JSONArray commentArray){
        if(commentArray==null || commentArray.length() == 0) {
            commentArray = messageArray(R.string.no_comment);
        }
        resultsView.showList("comment", commentArray);
        swipeRefresh.setRefreshing(false);
    }

    public static void selectResult(int pos) {
        resultsView.scrollToPosition(pos);
    }

    /**
     * On success the input is reset to the placeholder text in grey, and the page's comments are
     * reloaded so the new one appears.
     */
    public static void onCommentPosted(boolean isSuccess){
        progressBar.setVisibility(View.GONE);
        if(isSuccess) {
            commentInput.setText(R.string.type_comment);
            commentInput.setTextColor(0xFFBBBBBB);
            showWebView();
            ApiClient.loadComments(prefs.getString("last_used", ""));
        } else{
            Toast.makeText(appContext, appContext.getResources().getString(R.string.wrong_operation), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A non-empty type other than "error" is handed to resultsView.updateVotes to update counts.
     * "error" shows a failure toast, and an empty type shows the generic success toast.
     */
    public static void onOperationResult(String msgType){
        if(!msgType.equals("")){
            if(!msgType.equals("error")) {
                resultsView.updateVotes(msgType);
            } else{
                Toast.makeText(appContext, appContext.getResources().getString(R.string.wrong_operation), Toast.LENGTH_SHORT).show();
            }
        } else{
            Toast.makeText(appContext, appContext.getResources().getString(R.string.operation), Toast.LENGTH_SHORT).show();
        }
        progressBar.setVisibility(View.GONE);
    }

    /**
     * An empty result resets the button to "follow". A JSON object with "followers" counts as a
     * successful follow and flips it to "unfollow". Anything else, including text that is not
     * JSON, shows the failure toast.
     */
    public static void onFollowResult(String result){
        progressBar.setVisibility(View.GONE);
        try {
            if(result.isEmpty()){
                followPersonButton.setText(R.string.follow_person);
            } else{
                JSONObject userObj = new JSONObject(result);
                if(userObj.has("followers")){
                    followPersonButton.setText(R.string.unfollow_person);
                    Toast.makeText(appContext, appContext.getResources().getString(R.string.operation), Toast.LENGTH_SHORT).show();
                } else{
                    Toast.makeText(appContext, appContext.getResources().getString(R.string.wrong_operation), Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception ex){
            Toast.makeText(appContext, appContext.getResources().getString(R.string.wrong_operation), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * An empty response means success. The row at selectedIndex is then toggled in the list.
     */
    public static void onUnfollowResult(String result){
        progressBar.setVisibility(View.GONE);
        if(result.isEmpty()){
            Toast.makeText(appContext, appContext.getResources().getString(R.string.operation), Toast.LENGTH_SHORT).show();
            try {
                // selectedIndex can be -1 or stale, so a failed toggle is caught and only logged.
                resultsView.toggleFollowing(selectedIndex);
            } catch (Exception ex){
                ex.printStackTrace();
            }
        } else{
            Toast.makeText(appContext, appContext.getResources().getString(R.string.wrong_operation), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds {commentId, comment, url, userId} from the comment JSON and the logged-in user. The
     * URL comes from the argument or, when that is empty, from "last_used".
     */
    public static void shareComment(String comment, String url){
        if (prefs.getString("auth_user", "").equals("")) {
            Toast.makeText(appContext, appContext.getResources().getString(R.string.notlogged), Toast.LENGTH_SHORT).show();
        } else {
            JSONObject comData = new JSONObject();
            try {
                JSONObject commentObj = new JSONObject(comment);
                comData.put("commentId", commentObj.getString("id"));
                comData.put("comment", commentObj.getString("body"));
                if (url.isEmpty()) {
                    comData.put("url", prefs.getString("last_used", ""));
                } else {
                    comData.put("url", url);
                }
                comData.put("url", comData.getString("url").split("#")[0]);
                JSONObject userObj = new JSONObject(prefs.getString("auth_user", ""));
                comData.put("userId", userObj.getString("nameid"));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            System.out.println(comData);
            // One CommentSender is created on first use and reused for later shares.
            if(commentSender==null)
                commentSender = new CommentSender(appContext);
            commentSender.send(prefs.getString("auth_user", ""), prefs.getString("auth_cookie", ""), comData);
        }
    }

    private static void setMenuVisible(boolean isVisible){
        if(optionsMenu!=null) {
            // Item 0 of the inflated main_top menu is the page/comments toggle handled in
            // onOptionsItemSelected.
            optionsMenu.getItem(0).setVisible(isVisible);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // appContext and prefs are set first because every static helper called later in onCreate
        // reads them.
        appContext = this;

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        isTablet = getResources().getBoolean(R.bool.isTablet);

        setContentView(R.layout.activity_main);

        launchWebView = findViewById(R.id.web_launch);

        commentField = findViewById(R.id.commentField);
        ratingField = findViewById(R.id.ratingField);

        progressBar = findViewById(R.id.bar);
        progressBar.getIndeterminateDrawable().setColorFilter(0xFF50D2CA, PorterDuff.Mode.SRC_IN);

        webView = findViewById(R.id.webview);

        commentLayer = findViewById(R.id.commentLayer);

        userAvatar = findViewById(R.id.useravatar);

        commentInput = findViewById(R.id.usertext);
        sendButton = findViewById(R.id.usersend);

        followButton = findViewById(R.id.butFollow);
        rateStar = findViewById(R.id.ratestar);
        rateValue = findViewById(R.id.ratevalue);

        followField = findViewById(R.id.followField);
        followPersonName = findViewById(R.id.followPerson);
        followAvatar = findViewById(R.id.followAvatar);
        followPersonButton = findViewById(R.id.butFollowPerson);
        personFollowers = findViewById(R.id.personFollowers);

        // WebView pages keep their cookies, and connections made through java.net use
        // WebViewCookieManager as the default cookie handler.
        CookieManager.getInstance().setAcceptCookie(true);

        CookieHandler.setDefault(new WebViewCookieManager(null, CookiePolicy.ACCEPT_ALL));

        display = getWindowManager().getDefaultDisplay();

        swipeRefresh = findViewById(R.id.swiper);
        swipeRefresh.setColorSchemeResources(R.color.primary);
        //Little trick, we use the top swipe event for refresh the page
        //but we only relaunch last page (if exist)
        swipeRefresh.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                // Only a pull from the top reloads; it re-enters page mode and fetches comments
                // for the last page.
                if(direction == SwipyRefreshLayoutDirection.TOP) {
                    showWebView();
                    ApiClient.loadComments(prefs.getString("last_used", ""));
                }
            }
        });

        userAvatar.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                // Logged-out users go to the login screen; logged-in users get the drawer opened
                // on the account switch list.
                if(prefs.getString("auth_user","").equals("")) {
                    startActivity(new Intent(getApplicationContext(), AccountLogin.class));
                    ((Activity)appContext).overridePendingTransition(R.anim.detail_fade_in, R.anim.detail_fade_out);
                } else{
                    reloadNavItems(true);
                    drawer.openDrawer(Gravity.LEFT);
                }
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                // Logged out: the keyboard is hidden first so it does not stay over the login
                // screen, and the drawer is closed.
                if (prefs.getString("auth_user", "").equals("")) {
                    hideKeyboard();
                    startActivity(new Intent(getApplicationContext(), AccountLogin.class));
                    ((Activity) appContext).overridePendingTransition(R.anim.detail_fade_in, R.anim.detail_fade_out);
                    drawer.closeDrawers();
                } else {
                    String publishText = commentInput.getText().toString();
                    // Texts of 512 characters or more are rejected with a toast, and empty text is
                    // ignored. Anything else is posted as a new top-level comment.
                    if(publishText.length() >= 512){
                        Toast.makeText(appContext, R.string.msg_toolong, Toast.LENGTH_SHORT).show();
                    } else{
                        if(!publishText.isEmpty()) {
                            hideKeyboard();
                            postComment(publishText, "", "");
                        }
                    }
                }
            }
        });

        followButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                Toast.makeText(appContext, "Coming soon...", Toast.LENGTH_SHORT).show();
            }
        });

        rateStar.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                openRatingDialog();
            }
        });

        rateValue.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                openRatingDialog();
            }
        });

        followPersonButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                // The button's current label decides the action; onFollowResult, updateFollowState
                // and showUserCommentList keep that label in step.
                if (followPersonButton.getText().equals(appContext.getResources().getString(R.string.follow_person))) {
                    followCurrentUser(true);
                } else {
                    // Index -1 means no list row belongs to this button. onUnfollowResult's
                    // toggleFollowing call is wrapped in a catch for that case.
                    unfollowUser(followedUserId, -1, true);
                }
            }
        });

        new ActivitySetup(this);

        // Preload the launcher page while it has not been set yet and a network is available
        if(!prefs.getBoolean("launcher_set",false) && isNetworkAvailable()) {
            launchWebView.setVisibility(View.VISIBLE);
            new LauncherWebController(MainActivity.this).loadUrl("https://www.remarkly.example/extension/Mobile/index-android.html");
        } else{
            launchWebView.setVisibility(View.GONE);
        }

        // Phones are locked to portrait, and tablets start with the panel at full width.
        if(!isTablet){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }else{
            setSidebarLayout(true);
        }

        lastUsedUrl = prefs.getString("last_used", "");

        // navItems must exist before setupDrawer, which builds the first menu from it.
        navItems = new NavMenuBuilder(this);

        setupDrawer();

        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setTitle(R.string.app_name);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu);
            // actionBar is only assigned when the layout has a toolbar; the static show methods
            // set titles through it.
            actionBar = getSupportActionBar();
        }

        //We launch drawer toggle (hamburger)
        drawerToggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.app_name, R.string.app_name) {
            @Override
            public void onDrawerOpened(View drawerView) {
                hideKeyboard();
            }
            @Override
            public void onDrawerClosed(View drawerView) {
            }
        };
        drawer.addDrawerListener(drawerToggle);

        //We define a listener to be notified when user log on & log off
        prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                if(key.equals("auth_user")){
                    updateAccountState();
                }
            }
        };
        prefs.registerOnSharedPreferenceChangeListener(prefListener);

        // The web controller and results list are created last, after all views they may use have
        // been looked up.
        webController = new MainWebController(this);

        resultsView = new ResultListController(this);

        new LoginTask(this).execute("https://www.remarkly.example/api/token");
    }

    @Override
    protected void onResume() {
        // Runs before super.onResume, so the drawer and avatar reflect any login done in another
        // activity.
        updateAccountState();
        super.onResume();
        hideKeyboard();
        overridePendingTransition(R.anim.detail_fade_in, R.anim.detail_fade_out);
        // The launch intent is handled on the first resume only, and not at all once onNewIntent
        // has set the flag, so a later resume keeps the page or list that is open.
        if (!hasNewIntent) {
            handleIntent(getIntent());
            hasNewIntent = true;
        }
    }

    /**
     * true shows the web icon (a tap reveals the page), false shows the comment icon (a tap
     * returns to comments).
     */
    public static void setCommentIcon(boolean isWeb){
        if(optionsMenu!=null) {
            optionsMenu.getItem(0).setIcon((isWeb ? R.drawable.ic_web_white_24dp : R.drawable.ic_insert_comment_white_24dp));
        }
    }

    /**
     * firstLoad always builds the account switch list. Otherwise the call flips between lists: if
     * accounts are showing it builds the normal menu, else the switch list.
     */
    private void reloadNavItems(boolean firstLoad) {
        navArray = new JSONArray();
        navArray.put(navItems.createHeader());
        if(navItems.isShowingAccounts() && !firstLoad) {
            navItems.addMenuItems(navArray);
        } else {
            navItems.buildSwitchMenu(navArray);
        }
        navAdapter.update(navArray, navItems.isShowingAccounts());
    }

    /**
     * Rebuilds the normal drawer menu, asks for the unread count and re-registers the push token
     * when one is stored.
     */
    public void refreshAccount() {
        navArray = new JSONArray();
        navArray.put(navItems.createHeader());
        navItems.addMenuItems(navArray);
        navAdapter.update(navArray, navItems.isShowingAccounts());
        ApiClient.loadNotificationCount(prefs.getString("auth_user", ""));
        if(!prefs.getString("iid_token","").isEmpty()){
            registerPushToken();
        }
        try {
            if(!prefs.getString("auth_user","").equals("")){
                // The avatar URL is the "icon" of the header entry at index 0; the placeholder
                // shows while loading and on error.
                RequestCreator requestCreator = Picasso.with(userAvatar.getContext()).load(navArray.getJSONObject(0).getString("icon"));
                requestCreator.placeholder(getResources().getDrawable(R.drawable.acc_circle_color));
                requestCreator.error(getResources().getDrawable(R.drawable.acc_circle_color));
                requestCreator.into(userAvatar);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The installation id is only sent after saveInstallId has stored one; before that the request
     * carries just platform and handle.
     */
    private void registerPushToken(){
        JSONObject pushData = new JSONObject();
        try {
            pushData.put("Platform", "GoogleCloudMessage");
            pushData.put("Handle", prefs.getString("iid_token", ""));
            if (!prefs.getString("installId", "").isEmpty()) {
                pushData.put("InstallationId", prefs.getString("installId", ""));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        ApiClient.registerPushToken(pushData);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cache clearing and stopping are left to MainWebController; this activity only decides
        // when they happen.
        webController.clearCache();
    }

    @Override
    protected void onStop() {
        super.onStop();
        webController.stop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the listener registered in onCreate.
        prefs.unregisterOnSharedPreferenceChangeListener(prefListener);
        webController.stop();
    }

    /**
     * The menu may be created after a show method already ran, so the stored detailMode is applied
     * to it here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_top, menu);
        optionsMenu = menu;
        setMenuVisible(!detailMode);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // When the comment layer is gone the page is showing, so the page is paused and the icon
        // offers the web view again. Otherwise the page is made visible and resumed before
        // AppUtils.toggleFade switches the two views.
        if (id == R.id.action_toggle) {
            if(commentLayer.getVisibility() == View.GONE){
                webView.onPause();
                setCommentIcon(true);
            }else{
                setCommentIcon(false);
                webView.setVisibility(View.VISIBLE);
                webView.onResume();
            }
            AppUtils.toggleFade(isTablet, commentLayer, webView);
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Wraps a string resource as a one-element array of {"message": text}, the placeholder item
     * that resultsView shows for loading and empty lists.
     */
    private static JSONArray messageArray(int msgId){
        JSONObject msgData = new JSONObject();
        Resources res = appContext.getResources();
        try {
            msgData.put("message", res.getString(msgId));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        JSONArray msgArray = new JSONArray();
        msgArray.put(msgData);
        return msgArray;
    }

    /**
     * "about:" titles show the error-page title and are not saved, so showWebView does not restore
     * them later.
     */
    public static void setPageTitle(String title){
        if (title.startsWith("about:")) {
            actionBar.setTitle(R.string.error_page);
            title = "";
        } else {
            try {
                // Titles may arrive percent-encoded; a plus sign stays a plus sign. If decoding
                // fails, the raw text is shown instead.
                actionBar.setTitle(URLDecoder.decode(title.replace("+", "%2B"), "UTF-8"));
            } catch (Exception ex) {
                actionBar.setTitle(title);
            }
        }
        if(!title.equals("")){
            prefs.edit().putString("last_title",title).apply();
        }
    }

    /**
     * Replies requested by requestReplies are added to the current list by resultsView.addReplies.
     */
    public static void showReplies(JSONArray replies){
        progressBar.setVisibility(View.GONE);
        resultsView.addReplies(replies);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes an open drawer first. In detail mode it returns to page mode, because an
        // empty Intent makes handleIntent fall back to "last_used", or to the top pages list when
        // there is none.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (drawer.isDrawerOpen(navList)) {
                drawer.closeDrawers();
                return false;
            }
            if(detailMode) {
                handleIntent(new Intent());
                return false;
            }
            //Show have to press again to close
            if (System.currentTimeMillis() - lastBackPress > 3000) {
                lastBackPress = System.currentTimeMillis();
                Toast.makeText(appContext, appContext.getResources().getString(R.string.press_back), Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        // The menu key is swallowed in detail mode, matching the hidden toggle item.
        if(keyCode == KeyEvent.KEYCODE_MENU && detailMode){
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Stores the count as a string in "auth_count", or "0" when the object is null or has no
     * "count". The drawer is rebuilt only while the normal menu shows, so an open account list is
     * not replaced.
     */
    public static void updateNotificationCount(JSONObject countObj){
        try {
            if(countObj!=null && countObj.has("count")) {
                prefs.edit().putString("auth_count", countObj.getString("count")).apply();
            } else{
                prefs.edit().putString("auth_count", "0").apply();
            }
            if(!navItems.isShowingAccounts()){
                //Update notification count
                navArray = new JSONArray();
                navArray.put(navItems.createHeader());
                navItems.addMenuItems(navArray);
                navAdapter.update(navArray, navItems.isShowingAccounts());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Keeps the server's "Id" as "installId" for registerPushToken. Data that fails to parse is
     * ignored without a log.
     */
    public static void saveInstallId(String data){
        try {
            JSONObject jsonObj = new JSONObject(data);
            prefs.edit().putString("installId", jsonObj.getString("Id")).apply();
            System.out.println(data);
        } catch (Exception ex) {
        }
    }

    /**
     * Takes the URL from the intent's data URI or, for shared "text/plain", from EXTRA_TEXT.
     */
    public static void handleIntent(Intent intent) {
        lastUsedUrl = prefs.getString("last_used", "");
        String intentUrl = "";
        if(intent.getData() != null){
            intentUrl = intent.getData().toString();
        } else if (intent.getType()!=null && "text/plain".equals(intent.getType())) {
            intentUrl = intent.getStringExtra(Intent.EXTRA_TEXT);
        }
        if (intentUrl.equals("") || intentUrl.indexOf("http") != 0) {
            if (!lastUsedUrl.equals("")) {
                intentUrl = lastUsedUrl;
                System.out.println("prev:" + intentUrl);
                webController.loadUrl(intentUrl);
                showWebView();
            }else{
                // With no last page, the top pages list opens and the method returns early, so no
                // page comments are requested.
                if(isTablet){
                    showTabletHome();
                    ApiClient.loadList("toppages");
                } else {
                    showLoadingView();
                    ApiClient.loadList("toppages");
                }
                actionBar.setTitle(R.string.nav_most);
                return;
            }
        } else {
            webController.loadUrl(intentUrl);
            showWebView();
        }
        // Comments are loaded for whichever URL was chosen: the intent's URL or the stored last
        // page.
        ApiClient.loadComments(intentUrl);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // onNewIntent does not call setIntent, so getIntent() still returns the launch intent; the
        // flag keeps onResume from replaying it over this one.
        hasNewIntent = true;
        Bundle extras = intent.getExtras();
        System.out.println("extrasMain: " + extras);
        // Intents with the "_msg" extra equal to "notification" open the notifications list, or
        // show a toast when nobody is logged in. Any other intent goes through handleIntent.
        if(extras != null && extras.getString("_msg") != null && extras.getString("_msg").equals("notification")){
            if(prefs.getString("auth_user", "").isEmpty()){
                Toast.makeText(appContext, appContext.getResources().getString(R.string.notif_notlogged), Toast.LENGTH_SHORT).show();
            } else{
                showNotifications();
            }
        } else {
            handleIntent(intent);
        }
    }

    public static void showFollowingList(JSONArray userArray){
        System.out.println(userArray);
        if(userArray==null || userArray.length() == 0) {
            userArray = messageArray(R.string.no_following);
        }
        // Every entry gets "setfollowing" = "1" before display, since this list holds only
        // followed users; the placeholder message entry gets it too.
        resultsView.setFieldOnAll(userArray, "setfollowing", "1");
        resultsView.showList("following", userArray);
        progressBar.setVisibility(View.GONE);

        actionBar.setTitle(R.string.nav_follow);
    }

    public static void showTopComments(JSONArray resultArray){
        if(resultArray==null || resultArray.length() == 0) {
            resultArray = messageArray(R.string.no_comment_display);
        }
        resultsView.showList("topcomment", resultArray);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * "rating" is shown as text, and "userrate" is kept in the view's tag for the rating dialog. A
     * missing field leaves the previous values in place.
     */
    public static void showRating(JSONObject rating){
        try {
            rateValue.setText(rating.getString("rating"));
            rateValue.setTag(rating.getString("userrate"));
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    public static void showTopPages(JSONArray resultArray){
        if(resultArray==null || resultArray.length() == 0) {
            resultArray = messageArray(R.string.no_page_display);
        }
        resultsView.showList("toppage", resultArray);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * The notification entries sit in the object's "Results" array; a null object, a missing key
     * or a parse error all lead to the empty-list message.
     */
    public static void showNotificationList(JSONObject notificationObj){
        JSONArray resultArray = new JSONArray();
        if(notificationObj!=null && notificationObj.has("Results")) {
            try {
                resultArray = notificationObj.getJSONArray("Results");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if(resultArray==null || resultArray.length() == 0) {
            resultArray = messageArray(R.string.no_notification);
        }
        resultsView.showList("notification", resultArray);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Turns the settings object into six rows. Five pair a push flag (key X) with an email flag
     * (key XEmail); the newsletter row is single, email only, with push fixed to "false". Any
     * missing key, or a null settings object, replaces the whole list with the error-page message.
     */
    public static void showNotificationSettings(JSONObject settings){
        System.out.println("sets: " + settings);
        JSONArray settingsArray = new JSONArray();
        progressBar.setVisibility(View.GONE);
        try {
            JSONObject settingObj1 = new JSONObject();
            settingObj1.put("title", appContext.getResources().getString(R.string.settings_followme));
            settingObj1.put("single", "false");
            settingObj1.put("mail", settings.getString("followMeEmail"));
            settingObj1.put("push", settings.getString("followMe"));
            settingObj1.put("name", "followMe");
            settingsArray.put(settingObj1);
            JSONObject settingObj2 = new JSONObject();
            settingObj2.put("title", appContext.getResources().getString(R.string.settings_commentbyfollowed));
            settingObj2.put("single", "false");
            settingObj2.put("mail", settings.getString("commentByFollowedEmail"));
            settingObj2.put("push", settings.getString("commentByFollowed"));
            settingObj2.put("name", "commentByFollowed");
            settingsArray.put(settingObj2);
            JSONObject settingObj3 = new JSONObject();
            settingObj3.put("title", appContext.getResources().getString(R.string.settings_repliedmycomment));
            settingObj3.put("single", "false");
            settingObj3.put("mail", settings.getString("repliedMyCommentEmail"));
            settingObj3.put("push", settings.getString("repliedMyComment"));
            settingObj3.put("name", "repliedMyComment");
            settingsArray.put(settingObj3);
            JSONObject settingObj4 = new JSONObject();
            settingObj4.put("title", appContext.getResources().getString(R.string.settings_likedmycomment));
            settingObj4.put("single", "false");
            settingObj4.put("mail", settings.getString("likedMyCommentEmail"));
            settingObj4.put("push", settings.getString("likedMyComment"));
            settingObj4.put("name", "likedMyComment");
            settingsArray.put(settingObj4);
            JSONObject settingObj5 = new JSONObject();
            settingObj5.put("title", appContext.getResources().getString(R.string.settings_likebyfollowed));
            settingObj5.put("single", "false");
            settingObj5.put("mail", settings.getString("likeByFollowedEmail"));
            settingObj5.put("push", settings.getString("likeByFollowed"));
            settingObj5.put("name", "likeByFollowed");
            settingsArray.put(settingObj5);
            JSONObject settingObj6 = new JSONObject();
            settingObj6.put("title", appContext.getResources().getString(R.string.settings_newsletter));
            settingObj6.put("single", "true");
            settingObj6.put("mail", settings.getString("newsLetter"));
            settingObj6.put("push", "false");
            settingObj6.put("name", "newsLetter");
            settingsArray.put(settingObj6);
        }catch(Exception e){
            settingsArray = messageArray(R.string.error_page);
        }
        resultsView.showList("settings", settingsArray);
    }

    public static void showUserCommentList(JSONArray resultArray){
        if(resultArray==null || resultArray.length() == 0) {
            resultArray = messageArray(R.string.no_user_comment);
        }
        resultsView.showList("user", resultArray);
        progressBar.setVisibility(View.GONE);
        // The profile strip is filled only when the title is the user-comments string that
        // requestComments sets. The user's own comment list uses a different title, so it returns
        // here.
        if(actionBar==null || !actionBar.getTitle().equals(appContext.getResources().getString(R.string.user_comments))) {
            return;
        }
        try {
            // The first entry's "comment.User" object gives the name, avatar and id of the person
            // whose comments are shown; the placeholder message entry has no "comment" key and is
            // skipped.
            JSONObject userObject = resultArray.getJSONObject(0);
            System.out.println("user: " + userObject);
            if(userObject.has("comment")) {
                JSONObject userObj = userObject.getJSONObject("comment").getJSONObject("User");
                followPersonName.setText(userObj.getString("name"));
                RequestCreator requestCreator = Picasso.with(followAvatar.getContext()).load(userObj.getString("avatar"));
                requestCreator.placeholder(appContext.getResources().getDrawable(R.drawable.acc_circle_color));
                requestCreator.error(appContext.getResources().getDrawable(R.drawable.acc_circle_color));
                requestCreator.into(followAvatar);
                followedUserId = userObj.getString("nameid");
                followField.setVisibility(View.VISIBLE);
                // The button stays hidden until the follow state is known. Logged-in users fetch
                // their following list first, while logged-out users see "follow" at once.
                followPersonButton.setVisibility(View.GONE);
                followPersonButton.setText(R.string.follow_person);
                System.out.println("user: " +userObj);
                if(!prefs.getString("auth_user", "").isEmpty()) {
                    loadLocalFollowing();
                } else{
                    followPersonButton.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @SuppressLint("StringFormatMatches")
    public static void updateFollowState(JSONArray userList) {
        try {
            for (int i = 0; i < userList.length(); i++) {
                JSONObject arrayObj = userList.getJSONObject(i);
                if (arrayObj.getString("Id").equals(followedUserId)) {
                    followPersonButton.setText(R.string.unfollow_person);
                    personFollowers.setText(appContext.getResources().getString(R.string.followers_more, arrayObj.getInt("followers")));
                    break;
                }
            }
            followPersonButton.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Logged-out users get a toast. Otherwise reportType is forwarded to
     * ApiClient.sendCommentAction with the logged-in user and the page and comment id.
     */
    public static void reportComment(String reportType, String commentId) {
        if (prefs.getString("auth_user", "").equals("")) {
            Toast.makeText(appContext, appContext.getResources().getString(R.string.notlogged), Toast.LENGTH_SHORT).show();
        } else {
            progressBar.setVisibility(View.VISIBLE);
            // Sent as a form-style query built from the encoded page URL and the comment id.
            ApiClient.sendCommentAction(reportType, prefs.getString("auth_user", ""), "url=" + Uri.encode(prefs.getString("last_used", "")) + "&commentId=" + commentId);
        }
    }

    public static void rateCurrentPage(int rating){
        progressBar.setVisibility(View.GONE);
        ApiClient.ratePage(prefs.getString("auth_user", ""), "url="+Uri.encode(prefs.getString("last_used", ""))+"&rating="+rating);
        rateValue.setTag(rating+"");
    }

    /**
     * The drawer entry at position carries the account's user JSON in "userstr". Saving it as
     * "auth_user" triggers the preference listener, which refreshes the account.
     */
    private void switchUser(int position) {
        try {
            JSONObject accObject = navArray.getJSONObject(position);
            prefs.edit().putString("auth_user", accObject.getString("userstr")).apply();
            JSONObject userObject = new JSONObject(accObject.getString("userstr"));
            // Removes the prefix from the auth type for the toast. "Telvalor" is shown as
            // "Remarkly".
            String authType = userObject.getString("authType").replace("ChimeinApp.","");
            if(authType.equals("Telvalor")){
                authType = "Remarkly";
            }
            Toast.makeText(this, getResources().getString(R.string.profile_switch)+" "+authType, Toast.LENGTH_SHORT).show();
            ApiClient.loadNotificationCount(prefs.getString("auth_user", ""));
            // The current title shows which list is open, so that list is reloaded for the new
            // account. Notifications reload without going through showNotifications, so the stored
            // count is not reset.
            if(actionBar.getTitle()!=null && actionBar.getTitle().equals(getResources().getString(R.string.nav_mycomments))) {
                showMyComments();
            }
            if(actionBar.getTitle()!=null && actionBar.getTitle().equals(getResources().getString(R.string.nav_follow))) {
                showFollowing();
            }
            if(actionBar.getTitle()!=null && actionBar.getTitle().equals(getResources().getString(R.string.nav_notif))) {
                ApiClient.loadNotifications(prefs.getString("auth_user", ""));
            }
            if(actionBar.getTitle()!=null && actionBar.getTitle().equals(getResources().getString(R.string.nav_settings))) {
                showSettings();
            }
            // The page rating is reloaded for the new account whenever a title is set.
            if(actionBar.getTitle()!=null) {
                ApiClient.loadRating(prefs.getString("last_used", ""), prefs.getString("auth_user",""));
            }
            //Update notification count
            navArray = new JSONArray();
            navArray.put(navItems.createHeader());
            navItems.addMenuItems(navArray);
            navAdapter.update(navArray, navItems.isShowingAccounts());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Clears cookie, user and token and zeroes the count with separate writes. Writing "auth_user"
     * also notifies the preference listener.
     */
    public void logout() {
        prefs.edit().putString("auth_cookie", "").apply();
        prefs.edit().putString("auth_user", "").apply();
        prefs.edit().putString("auth_token", "").apply();
        prefs.edit().putString("auth_count", "0").apply();
        userAvatar.setImageResource(R.drawable.acc_circle_color);
        refreshAccount();
    }

    /**
     * Logged-out users get a toast. A new comment or reply opens the dialog with no comment
     * object. An edit is allowed only within 600 seconds of the comment's "created" time.
     */
    public static void openComment(String menuData, boolean isEdition){
        long creationDate = -1;
        JSONObject commentObj = new JSONObject();
        if (prefs.getString("auth_user", "").equals("")) {
            Toast.makeText(appContext, appContext.getResources().getString(R.string.notlogged), Toast.LENGTH_SHORT).show();
        } else {
            if(isEdition) {
                SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
                try {
                    commentObj = new JSONObject(menuData);
                    // Called only so a comment without "id" throws; creationDate then stays -1 and
                    // the edit is refused.
                    commentObj.getString("id");
                    // "created" is parsed as UTC with milliseconds. For example, created
                    // 12:00:00.000Z and now 12:09:59 gives 599000 ms, below the 600000 limit, so
                    // the dialog opens.
                    isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    Date date = isoFormat.parse(commentObj.getString("created"));
                    creationDate = date.getTime();
                }catch (Exception e) {
                    e.printStackTrace();
                }
                // The creationDate > 0 check refuses comments whose date could not be read, and
                // the time check refuses comments older than the limit.
                if (System.currentTimeMillis() - creationDate < 600 * 1000 && creationDate > 0) {
                    System.out.println(menuData);
                    new CommentDialog(appContext, menuData, commentObj);
                } else{
                    Toast.makeText(appContext, appContext.getResources().getString(R.string.notedit), Toast.LENGTH_LONG).show();
                }
            } else{
                new CommentDialog(appContext, menuData, null);
            }
        }
    }

}
