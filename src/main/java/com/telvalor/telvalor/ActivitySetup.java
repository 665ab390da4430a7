package com.telvalor.telvalor;

import android.view.View;
import android.widget.EditText;

/**
 * Wires the comment input's placeholder: the type_comment text, shown in grey, is cleared when the
 * input gains focus and typed text gets a readable colour.
 */
public class ActivitySetup {

    /**
     * The listener only clears the placeholder; the hint text and its grey colour must be set
     * elsewhere before focus.
     */
    public ActivitySetup(final MainActivity activity) {
        final EditText commentInput = activity.findViewById(R.id.usertext);
        commentInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                // Clears only while the text still equals the placeholder, so a typed comment
                // survives losing and regaining focus.
                if (hasFocus && commentInput.getText().toString().equals(activity.getResources().getString(R.string.type_comment))) {
                    commentInput.setText("");
                    // ARGB colour: opaque dark grey for typed text.
                    commentInput.setTextColor(0xFF333333);
                }
            }
        });
    }
}
