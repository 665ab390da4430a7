/*
 * Builds request URLs for the discussion service and starts one background task per call:
 * HttpGetTask for reads and HttpPostTask for writes. Each call passes a type string that the task
 * later uses to pick the MainActivity callback for the response, so results arrive asynchronously
 * and never as return values. A non-empty token makes a GET task fetch the token endpoint first
 * and send an Authorization header. All calls but shareByEmail run on AsyncTask's thread pool, so
 * responses from parallel calls can arrive in any order.
 */
package com.telvalor.telvalor;

import android.net.Uri;
import android.os.AsyncTask;

import org.json.JSONObject;

public class ApiClient {

    public static void loadComments(String fullUrl){
        // Everything from the first "#" on is cut, so page fragments never reach the API; the URL
        // is appended encoded, so that its own query stays inside the Url parameter.
        final String apiurl = fullUrl.split("#")[0];
        System.out.println("apiurl: "+apiurl);
        new HttpGetTask("comments","").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"https://api.discussapp.example/api/comments?Url="+Uri.encode(apiurl)+"&querySize=50");
        // Rating is requested alongside the comments, with the signed-in user's token and the
        // already trimmed URL.
        loadRating(apiurl,MainActivity.getAuthUser());
    }
    public static void loadRating(String fullUrl,String token){
        final String apiurl = fullUrl.split("#")[0];
        new HttpGetTask("rating",token).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"https://api.discussapp.example/api/pages/getrating?Url="+Uri.encode(apiurl));
    }
    /**
     * type becomes the task's request type; HttpGetTask gives "following" and "following_local"
     * their own callbacks, and any other value falls to its default branch.
     */
    public static void loadFollowing(String token,String user,String type){

        new HttpGetTask(type,token).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"https://www.discussapp.example/api/user/following?userId="+user);
    }
    public static void setNotificationSettings(String token,String userid,JSONObject body){

        new HttpPostTask("POST","settings",token,"",body).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"https://www.discussapp.example/api/User/setNotificationSettings?userId="+userid);
    }
    /**
     * call is the HTTP method and type the callback key; for "reply" the task keeps the body's
     * replyTo so it can reload that parent's replies after the post.
     */
    public static void postComment( String type, String token, JSONObject body, String call){
        new HttpPostTask(call, type, token,"",body).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"https://api.discussapp.example/api/comments");
    }

    public static void shareToFacebook(String token, JSONObject body){
        new HttpPostTask("POST", "share", token,"",body).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"https://www.discussapp.example/api/facebook/share");
    }
    public static void follow(String token, JSONObject body,String type){
        new HttpPostTask("POST", type, token,"",body).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"https://www.discussapp.example/api/User/addfollower");
    }
    public static void registerPushToken(JSONObject body){
        new HttpPostTask("POST", "pushtoken", "","",body).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"https://www.discussapp.example/api/DeviceInstallation");
    }
    public static void loadNotificationCount(String token){
        new HttpGetTask("notcount",token).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"https://api.discussapp.example/api/notifications/count");

    }
    /**
     * parentId is appended as is, while the page URL is encoded.
     */
    public static void loadReplies(String fullUrl,String parentId){
        final String apiurl = fullUrl.split("#")[0];
        new HttpGetTask("replies","").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"https://api.discussapp.example/api/comments?Url="+Uri.encode(apiurl)+"&ReplyTo="+parentId);
    }
    /**
     * type serves twice, as the last path segment and as the callback key; the action data goes in
     * query, so no body is sent.
     */
    public static void sendCommentAction(String type, String token, String query){
        new HttpPostTask("POST", type, token,query,null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"https://api.discussapp.example/api/comments/"+type);
    }
    public static void shareToLinkedIn( String token, JSONObject body){
        new HttpPostTask("POST", "share", token,"",body).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"https://www.discussapp.example/api/linkedin/share");
    }
    public static void unfollow(String token, JSONObject body,String type){
        new HttpPostTask("POST", type, token,"",body).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"https://www.discussapp.example/api/User/removefollower");
    }
    public static void loadNotifications(String token){
        new HttpGetTask("notif",token).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"https://api.discussapp.example/api/notifications");
    }
    /**
     * No token is passed, so the task skips the token fetch; type and id go into the query
     * unencoded.
     */
    public static void loadUserComments(String type,String id){
        new HttpGetTask("user","").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"https://api.discussapp.example/api/comments/comments?providertype="+type+"&providerid="+id);
    }
    /**
     * execute uses AsyncTask's serial executor instead of the thread pool, so this share waits
     * behind any task already queued there.
     */
    public static void shareByEmail( String token, JSONObject body){
        new HttpPostTask("POST", "share", token,"",body).execute("https://www.discussapp.example/api/email/share");
    }
    public static void loadNotificationSettings(String token,String user){
        new HttpGetTask("settings",token).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"https://www.discussapp.example/api/User/getNotificationSettings?userId="+user);
    }
    /**
     * id is both the path segment and the request type; unless it matches a named case such as
     * "toppages", the response goes to showTopComments.
     */
    public static void loadList(String id){
        new HttpGetTask(id,"").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"https://api.discussapp.example/api/comments/"+id);
    }
    public static void shareToTwitter(String token, JSONObject body){
        new HttpPostTask("POST", "share", token,"",body).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"https://www.discussapp.example/api/twitter/share");
        }

    /**
     * query carries the rating parameters; the task appends it after "?" and posts no body.
     */
    public static void ratePage(String token, String query){
        new HttpPostTask("POST", "rate", token,query,null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"https://api.discussapp.example/api/pages/rate");
    }
}
