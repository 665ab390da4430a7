package com.telvalor.telvalor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Single-choice dialog of the ratings 1 to 5 with the current rating checked (0 checks none). It
 * shows itself when created; a choice rates the current page and closes it.
 */
public class RatingDialog {

    public RatingDialog(Context context, int currentRating) {
        String[] ratings = {"1", "2", "3", "4", "5"};

        new AlertDialog.Builder(context)
                .setTitle(R.string.rate_title)
                .setSingleChoiceItems(ratings, currentRating - 1, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // which is zero-based, so the rating sent is 1 to 5.
                        MainActivity.rateCurrentPage(which + 1);
                        dialog.dismiss();
                    }
                })
                .show();
    }
}
