/*
 * Sends one write request off the main thread and reports the outcome to a MainActivity callback
 * chosen by the type given at construction. doInBackground first fetches the token endpoint; only
 * on 200 does it build the request from the URL plus an optional query, add a Bearer header from
 * AppUtils.getAuthToken when a token was given, and write the JSON body if there is one. The
 * response text becomes the result on 200 or 201, and every other outcome leaves the string
 * "error". onPostExecute maps that string to success or failure per type.
 */
package com.telvalor.telvalor;

import android.os.AsyncTask;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class HttpPostTask extends AsyncTask<String, Void, String> {
    /**
     * method is the HTTP verb, type the callback key, query an optional query string without its
     * "?", and replyTo the parent id of a posted reply.
     */
    String method = "", type = "", query = "", token = "", replyTo = "";
    JSONObject body;

    public HttpPostTask(String met, String tp, String tk, String que, JSONObject bd) {
        method = met;
        type = tp;
        query = que;
        token = tk;
        body = bd;
        // replyTo is read here so the "reply" case can request that parent's replies after the
        // post; a body without the key leaves it empty.
        if(body!=null)try{
            if(body.has("replyTo"))
                replyTo=body.getString("replyTo");
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected String doInBackground(String... urls) {
        // "error" stays unless the request itself answers 200 or 201: a failed or non-200 token
        // call, a failed request and a non-2xx status all return it.
        String result = "error";
        int code = HttpURLConnection.HTTP_OK;
        HttpURLConnection urlConnection = null;
        try {
            // The token endpoint is called even when token is empty; its body only feeds the
            // Authorization header, but a non-200 status still stops the request.
            URL url2 = new URL("https://www.discussapp.example/api/token");
            urlConnection = (HttpURLConnection) url2.openConnection();

            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            urlConnection.setConnectTimeout(3000);
            urlConnection.setUseCaches(false);
            urlConnection.setRequestProperty("Connection", "Keep-Alive");
            urlConnection.setDefaultUseCaches(false);

            code=urlConnection.getResponseCode();
            if(code == HttpURLConnection.HTTP_OK){
                InputStream in = urlConnection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                String txtResult = "";
                for (String line; (line = reader.readLine()) != null; ) {
                    txtResult += line;
                }

                String curUrl = urls[0];
                // Example: query "a=1" on ".../api/pages/rate" gives ".../api/pages/rate?a=1".
                if (!query.equals("")) curUrl += "?" + query;

                    url2 = new URL(curUrl);
                    urlConnection = (HttpURLConnection) url2.openConnection();
                    urlConnection.setRequestMethod(method);
                    urlConnection.setReadTimeout(3000);
                    urlConnection.setConnectTimeout(3000);
                    urlConnection.setRequestProperty("Content-Type", "application/json");
                    urlConnection.setRequestProperty("X-Requested-With", "XMLHttpRequest");

                    if (!token.isEmpty())
                        urlConnection.setRequestProperty("Authorization", "Bearer " + AppUtils.getAuthToken(token,txtResult));
                    urlConnection.setDoOutput(true);
                    // Output is enabled before connect because the body is written afterwards;
                    // with no body nothing is written.
                    urlConnection.connect();
                    if (body != null) {
                        OutputStream os = new BufferedOutputStream(urlConnection.getOutputStream());
                        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
                        writer.write(body.toString());
                        writer.close();
                        os.close();
                    }
                    code = urlConnection.getResponseCode();
                    // Both 200 and 201 count as success; the body is then read character by
                    // character with the default charset, so an empty body yields "" rather than
                    // "error".
                    if (code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_CREATED) {
                        System.out.println("code post: " + urlConnection.getResponseCode());
                        result = "";
                        InputStream is = urlConnection.getInputStream();
                        InputStreamReader isr = new InputStreamReader(is);
                        int codePoint = isr.read();
                        while (codePoint != -1) {
                            char ch = (char) codePoint;
                            codePoint = isr.read();
                            result += ch;
                        }
                    } else {
                        // The error body is only logged; result keeps "error".
                        System.out.println("code " + urls[0] + ": " + code + " / " + urlConnection.getResponseMessage());
                        InputStream is = urlConnection.getErrorStream();
                        InputStreamReader isr = new InputStreamReader(is);
                        String errorText = "";
                        int codePoint = isr.read();

                        while (codePoint != -1) {
                            char ch = (char) codePoint;
                            codePoint = isr.read();
                            errorText += ch;
                        }
                        System.out.println(errorText);
                    }

            }else{
                System.out.println("code token post: "+code);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (urlConnection != null) urlConnection.disconnect();
            } catch (Exception e) {e.printStackTrace();}
            // Returning in finally delivers result even after an exception, so a failure reaches
            // onPostExecute as "error".
            return result;
        }
    }

    @Override
    protected void onPostExecute(String result) {

        // Callbacks see only the result string, never the status code.
        switch(type){
            case "pushtoken": MainActivity.saveInstallId(result); break;
            case "comment":
            case "edit":
                // Success needs a body that is neither empty nor "error": a 201 with an empty body
                // reports failure.
                MainActivity.onCommentPosted(!result.equals("")&&!result.equals("error"));
                break;
            // A failed share or rating takes the failure toast of onOperationResult.
            case "share": if(result.equals("error")) MainActivity.onOperationResult(result); else MainActivity.onShareDone();break;
            case "rate": if(result.equals("error")) MainActivity.onOperationResult(result); else MainActivity.onOperationDone();break;
            // The reply's outcome is not checked; the parent's replies are reloaded either way,
            // with replyTo empty if the body lacked it.
            case "reply": MainActivity.requestReplies(replyTo); break;
            case "settings": System.out.println(result); break;
            case "followuser": MainActivity.onFollowResult(result); break;
            case "unfollowuser":MainActivity.onUnfollowResult(result); break;
            case "followuser_local": MainActivity.onUnfollowResult(""); break;
            case "unfollowuser_local": MainActivity.onFollowResult(result); break;
            // Other types, including those from sendCommentAction, pass the raw result, "error"
            // included, to onOperationResult.
            default: MainActivity.onOperationResult(result);
        }
    }
}
