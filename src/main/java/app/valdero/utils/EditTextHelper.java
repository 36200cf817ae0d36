/*
 * Focuses an EditText with the cursor placed after its last character, and can also ask the input
 * method to show the keyboard.
 */
package app.valdero.utils;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class EditTextHelper {

    public static void focusAtEnd(EditText editText) {
        Editable text = editText.getText();
        boolean noText = text == null || TextUtils.isEmpty(text.toString());
        editText.requestFocus();
        // setSelection is skipped for empty text, leaving the cursor at position 0.
        if (!noText) {
            editText.setSelection(text.toString().length());
        }
    }

    public static void focusAndShowKeyboard(EditText editText) {
        Editable text = editText.getText();
        boolean noText = text == null || TextUtils.isEmpty(text.toString());
        editText.requestFocus();
        if (!noText) {
            editText.setSelection(text.toString().length());
        }

        InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the keyboard state, so calling it while the keyboard is already
        // open can hide it.
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,0);
    }
}
