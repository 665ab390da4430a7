/*
 * Runs one GET request off the main thread and hands the parsed JSON to a MainActivity callback
 * chosen by the request type. When a token was given, doInBackground first fetches the token
 * endpoint, then passes that body and the token to AppUtils.getAuthToken to build the Bearer
 * header; a non-200 answer there skips the request. Any failure leaves the result empty, which
 * onPostExecute cannot parse, so the callback then receives null.
 */
package com.telvalor.telvalor;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

public class HttpGetTask extends AsyncTask<String, Void, String> {
    /**
     * Selects both the JSON shape expected and the callback in onPostExecute.
     */
    String requestType="";
    /**
     * Empty means an unauthenticated request with no token fetch.
     */
    String token="";
    public HttpGetTask(String type,String tk){
        requestType=type;
        token=tk;
    }

    @Override
    protected String doInBackground(String... urls){String result = "";
    HttpURLConnection urlConnection = null;
    // Starting at 200 lets the request go ahead when the token step is skipped.
    int code = HttpURLConnection.HTTP_OK;
    try{
        if(!token.equals("")){
            // No request method is set, so this token call is a GET; its body is read as UTF-8
            // into result for the header below.
            URL url2 = new URL("https://www.discussapp.example/api/token");
            urlConnection = (HttpURLConnection) url2.openConnection();
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            urlConnection.setReadTimeout(3000);
            urlConnection.setConnectTimeout(3000);
            urlConnection.setUseCaches(false);
            urlConnection.setRequestProperty("Connection", "Keep-Alive");
            urlConnection.setDefaultUseCaches(false);

            code=urlConnection.getResponseCode();
            if(code == HttpURLConnection.HTTP_OK){
                InputStream in = urlConnection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                for (String line; (line = reader.readLine()) != null; ) {
                    result += line;
                }
            }
        }
        // Reached with 200 either from the token call or from the initial value; any other token
        // status skips the request and only logs the code.
        if(code==HttpURLConnection.HTTP_OK ){
            URL url = new URL(urls[0]);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setReadTimeout(3000);
            urlConnection.setConnectTimeout(3000);
            if(!token.equals(""))
                urlConnection.setRequestProperty("Authorization", "Bearer " + AppUtils.getAuthToken(token,result));
            // The token text is no answer to this request: a non-200 status is only logged,
            // getInputStream then throws and the catch leaves result empty.
            result = "";
            if(urlConnection.getResponseCode()!=HttpURLConnection.HTTP_OK){
                System.out.println("code: "+urlConnection.getResponseCode());
            }

            InputStream in = urlConnection.getInputStream();
            // Decoded with the platform default charset, unlike the UTF-8 token body.
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            StringBuilder buf=new StringBuilder();
            String line;
            while ((line=reader.readLine()) != null) {
                buf.append(line);
            }
            result = buf.toString();
            in.close();
        }else{
            System.out.println("get call code: "+code);
        }
    }
    catch(Exception e){
        e.printStackTrace();
    }
    finally{
        // The return in finally hands back result on every path, so a failure reaches
        // onPostExecute as "" rather than as an exception.
        try {if (urlConnection != null) urlConnection.disconnect();} catch(Exception e) {e.printStackTrace();}
        return result;
    }
    }


    @Override
    protected void onPostExecute(String result) {

        // Exactly one of these two gets filled, depending on the request type; the other stays
        // null.
        JSONObject objectResult = null;


        JSONArray arrayResult = null;
        try{
            // These four types expect a JSON object, all others an array; an empty result makes
            // either constructor throw, and the dispatch below still runs with null.
            if(requestType.equals("rating")||requestType.equals("notif")||requestType.equals("notcount")||requestType.equals("settings")){
                objectResult=new JSONObject(result.trim());
            }else
                arrayResult = new JSONArray(result.trim());

        }catch(Exception e){
            System.out.println("call: "+requestType);
            e.printStackTrace();

        }


        // Dispatch happens even after a parse failure; unlisted types, such as path ids from
        // ApiClient.loadList, go to showTopComments.
        switch(requestType){
            case "comments":
                MainActivity.showPageComments(arrayResult);break;
            case "rating":
                MainActivity.showRating(objectResult);break;
            case "following":
                MainActivity.showFollowingList(arrayResult);break;
            case "notcount":
                MainActivity.updateNotificationCount(objectResult);break;
            case "notif":
                MainActivity.showNotificationList(objectResult);break;
            case "replies":
                MainActivity.showReplies(arrayResult);break;
            case "user":
                MainActivity.showUserCommentList(arrayResult);break;
            case "toppages":
                MainActivity.showTopPages(arrayResult);break;
            case "settings":
                MainActivity.showNotificationSettings(objectResult);break;
            case "following_local":
                MainActivity.updateFollowState(arrayResult);break;
            default:
                MainActivity.showTopComments(arrayResult);
        }
    }
}
