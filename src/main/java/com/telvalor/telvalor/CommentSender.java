/*
 * Builds and shows a share chooser for one comment from two parallel lists: targets holds fixed
 * keys that the click handler switches on, and labels holds the text shown, so the index the
 * dialog reports picks both. Share-capable account types come first, in the order the stored token
 * list first names them, and e-mail and Reddit always follow. The four server-side choices show
 * progress and hand authUser and comData to ApiClient, while Reddit instead opens RedditShare with
 * the comment's url.
 */
package com.telvalor.telvalor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Share chooser for a comment: one entry for each signed-in account that has a share call
 * (Facebook, Twitter, LinkedIn), then e-mail and Reddit.
 */
public class CommentSender {

    /**
     * Used for resources, for the dialog and for starting RedditShare; the Reddit choice casts it
     * to Activity, so it must be one on that path.
     */
    private Context context;

    public CommentSender(Context context) {
        this.context = context;
    }

    /**
     * authCookie is the stored token list; authUser goes to each share call as its token and
     * comData as its body.
     */
    public void send(final String authUser, String authCookie, final JSONObject comData) {
        final ArrayList<String> targets = new ArrayList<String>();
        ArrayList<String> labels = new ArrayList<String>();

        try {
            // An empty or malformed authCookie throws here and is only logged. Types found before
            // the failure stay, and e-mail and Reddit are still offered, so with no token list the
            // chooser is just [e-mail, Reddit].
            JSONArray accounts = new JSONArray(authCookie);
            for (int i = 0; i < accounts.length(); i++) {
                String type = accounts.getJSONObject(i).getString("type");
                // Types other than these three are skipped and repeats are dropped, e.g. Twitter,
                // Google, Twitter gives just Twitter.
                if ((type.equals("Facebook") || type.equals("Twitter") || type.equals("LinkedIn")) && !targets.contains(type)) {
                    targets.add(type);
                    labels.add(type);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        targets.add("email");
        labels.add(context.getResources().getString(R.string.share_email));
        targets.add("reddit");
        labels.add(context.getResources().getString(R.string.share_reddit));

        new AlertDialog.Builder(context)
                .setTitle(R.string.share_title)
                .setItems(labels.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Dispatch is on the key, not the label, so translated e-mail and Reddit
                        // labels do not change which branch runs.
                        switch (targets.get(which)) {
                            case "Facebook":
                                MainActivity.showProgress();
                                ApiClient.shareToFacebook(authUser, comData);
                                break;
                            case "Twitter":
                                MainActivity.showProgress();
                                ApiClient.shareToTwitter(authUser, comData);
                                break;
                            case "LinkedIn":
                                MainActivity.showProgress();
                                ApiClient.shareToLinkedIn(authUser, comData);
                                break;
                            case "email":
                                MainActivity.showProgress();
                                ApiClient.shareByEmail(authUser, comData);
                                break;
                            case "reddit":
                                Intent intent = new Intent(context, RedditShare.class);
                                // optString gives an empty url when comData has none.
                                intent.putExtra("url", comData.optString("url"));
                                context.startActivity(intent);
                                ((Activity) context).overridePendingTransition(R.anim.detail_fade_in, R.anim.detail_fade_out);
                                break;
                        }
                    }
                })
                .show();
    }
}
