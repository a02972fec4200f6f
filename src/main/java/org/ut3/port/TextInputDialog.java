/*
 * Shows a full-screen dialog with one text field for the running GameActivity, with optional
 * explanatory text, a length limit and a password mode. Confirming, by the OK button or the
 * keyboard's Done or Enter key, passes the text to onSend, and the dialog closes only if that
 * predicate returns true. Every dismissal, whether after a confirm or a cancel, clears the field
 * and then runs onCancel. Autofill, content capture, suggestions, personalized learning and state
 * saving are turned off so the typed text is not kept or offered elsewhere.
 */
package org.ut3.port;

import android.app.Dialog;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.Predicate;

/** Full-screen single-line text entry; onSend decides whether the text is accepted and the dialog closes. */
final class TextInputDialog extends Dialog {
    private final EditText editor;

    /**
     * limit caps how many characters can be typed, extra adds a line of text above the field when
     * it is not null, and current is the starting text.
     */
    TextInputDialog(final GameActivity activity, String current, boolean password, int limit, String hint, String extra, Predicate<String> onSend, Runnable onCancel) {
        super(activity, android.R.style.Theme_Material_Light_NoActionBar);
        // 16 dp in pixels; at a density of 2.75 this is 44 px.
        final int pad = Math.round(16 * activity.getResources().getDisplayMetrics().density);
        LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        content.setFitsSystemWindows(true);
        content.setPadding(pad, pad, pad, pad);
        content.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS); //children inherit the veto
        content.setImportantForContentCapture(View.IMPORTANT_FOR_CONTENT_CAPTURE_NO_EXCLUDE_DESCENDANTS);
        editor = new EditText(getContext());
        editor.setSingleLine(true);
        editor.setTextSize(24);
        editor.setHint(hint);
        editor.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | (password ? InputType.TYPE_TEXT_VARIATION_PASSWORD : 0));
        // Keeps the keyboard from taking over the screen with its own extract view, so the field
        // stays visible in this dialog.
        editor.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
        editor.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        editor.setAutofillHints(null);
        // Keeps the text out of saved view state, so it is not brought back after a restore.
        editor.setSaveEnabled(false);
        editor.setText(current);
        editor.setFilters(new InputFilter[]{new InputFilter.LengthFilter(limit)});
        // Puts the cursor after the starting text.
        editor.setSelection(editor.length());
        if (extra != null) {
            TextView summary = new TextView(getContext());
            summary.setText(extra);
            summary.setPadding(0, 0, 0, pad / 2);
            content.addView(summary, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        content.addView(editor, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        LinearLayout buttons = new LinearLayout(getContext());
        buttons.setGravity(Gravity.END);
        Button cancel = new Button(getContext()), send = new Button(getContext());
        cancel.setText(android.R.string.cancel);
        send.setText(android.R.string.ok);
        buttons.addView(cancel);
        buttons.addView(send);
        content.addView(buttons);

        setContentView(content);
        // When onSend returns false the dialog stays open with the text in place, so the caller
        // can reject input and let the user edit it.
        final Runnable submit = () -> {
            if (onSend.test(editor.getText().toString())) dismiss();
        };
        send.setOnClickListener(v -> submit.run());
        cancel.setOnClickListener(v -> cancel());
        editor.setOnEditorActionListener((v, action, event) -> {
            // Other editor actions return false and so keep their default handling.
            if (action != EditorInfo.IME_ACTION_DONE && (event == null || event.getKeyCode() != KeyEvent.KEYCODE_ENTER))
                return false;
            if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) //act on key down only
                submit.run();
            return true;
        });
        // This runs on every close, including after an accepted send, so onCancel must also cope
        // with being called after onSend succeeded.
        setOnDismissListener(dialog -> {
            editor.getText().clear();
            onCancel.run();
        });
        setOnShowListener(dialog -> {
            // Clearing the fullscreen flag lets the resize mode set below shrink the window above
            // the keyboard.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE|WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            editor.requestFocus();
            // Posting waits until the focus request has taken effect; the dialog may be closed by
            // then, hence the isShowing check.
            editor.post(() -> {
                if (isShowing()) {
                    InputMethodManager imm = activity.getSystemService(InputMethodManager.class);
                    if (imm != null) imm.showSoftInput(editor, InputMethodManager.SHOW_IMPLICIT);
                }
            });
        });
  }
}
