package com.telvalor.telvalor;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * Dialog for a reply to the comment with id menuData (commentObj null) or for an edit of commentObj,
 * prefilled with its body. It shows itself when created; OK sends the text through
 * MainActivity.postComment.
 */
public class CommentDialog {

    /**
     * menuData is read only for replies and commentObj's "id" only for edits; postComment gets ""
     * for the id that does not apply.
     */
    public CommentDialog(final Context context, final String menuData, final JSONObject commentObj) {
        final EditText commentInput = new EditText(context);
        if (commentObj != null) {
            try {
                // A body that cannot be read leaves the input empty; the dialog still opens.
                commentInput.setText(commentObj.getString("body"));
                // Puts the cursor after the prefilled text.
                commentInput.setSelection(commentInput.getText().length());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(commentObj == null ? R.string.reply_title : R.string.edit_title)
                .setView(commentInput)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        dialog.show();

        // The OK listener is set after show() so that a refused text keeps the dialog open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String commentText = commentInput.getText().toString();
                // Same rule as the send button: 512 characters or more are refused, empty text is
                // not sent.
                if (commentText.length() >= 512) {
                    Toast.makeText(context, R.string.msg_toolong, Toast.LENGTH_SHORT).show();
                } else if (!commentText.isEmpty()) {
                    try {
                        if (commentObj == null) {
                            MainActivity.postComment(commentText, menuData, "");
                        } else {
                            MainActivity.postComment(commentText, "", commentObj.getString("id"));
                        }
                        // Dismissed only when postComment returns; a missing "id" throws first and
                        // keeps the dialog open with its text.
                        dialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
}
