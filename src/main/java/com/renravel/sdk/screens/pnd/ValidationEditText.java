/*
 * Checks the field's trimmed text against an optional regular expression and reports the result to
 * a single listener. Each time onTextChanged is called as a text watcher, it recomputes isValid
 * and passes the result to the listener. With no expression set, every input counts as valid.
 */
package com.renravel.sdk.screens.pnd;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

import com.renravel.sdk.view.EditTextPlus;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ValidationEditText extends EditTextPlus implements TextWatcher {

    /**
     * Pattern applied to the whole trimmed text; null turns validation off.
     */
    private String regEx;

    public interface IValidationListener {
        void onValidationChanged(ValidationEditText self, boolean isValid);
    }

    private IValidationListener validationListener;

    public ValidationEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setValidationListener(IValidationListener validationListener) {
        this.validationListener = validationListener;
    }

    public void setRegEx(String regEx) {
        this.regEx = regEx;
    }

    public ValidationEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Reported on every change, even when the result matches the previous one.
        boolean isValid = isValid();
        raiseOnValidStateChanged(isValid);
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    /**
     * Does nothing until a listener has been set.
     */
    private void raiseOnValidStateChanged(boolean isValid) {
        if (validationListener != null) {
            validationListener.onValidationChanged(this, isValid);
        }
    }


    /**
     * The pattern is compiled on every call, case-insensitively, and must match the entire text.
     * For example, with "\d{3}", the input " 123 " is trimmed to "123" and passes, while "1234"
     * fails.
     */
    public boolean isValid() {
        if (regEx == null) {
            return true;
        }
        CharSequence inputStr = getText().toString().trim();
        final Pattern pattern = Pattern.compile(regEx, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(inputStr);
        return matcher.matches();
    }

}
