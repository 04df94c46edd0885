package com.adobe.symp15.auth;

import android.text.Editable;
import android.text.TextWatcher;

import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;

/**
 * Watcher that asks the fragment to clear one transient error as soon as the user edits the field
 * it is attached to.
 */
public class ErrorClearingTextWatcher implements TextWatcher {
    private String _errorText = null;
    private int _myViewId = -1;
    private AuthenticationFragment _authFragment = null;

    /**
     * A helper used to create listeners on text fields. This will be attached to a control so that when the user
     * edits the text in the field, the specified error message will be cleared from view.
     * 
     * @param authFragment The fragment that clears the error.
     * @param myViewId The view ID for which the {@link ErrorClearingTextWatcher} will be attached.
     * @param errorMessage The error text which will be cleared when the user types in the field.
     */
    public ErrorClearingTextWatcher (AuthenticationFragment authFragment, int myViewId, String errorMessage) {
        _authFragment = authFragment;
        _myViewId = myViewId;
        _errorText = errorMessage;
        DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now creating TW for view ID [%d] with message [%s].", _myViewId, _errorText);
    }

    /**
     * No-op: clearing waits until the edit has been applied, in afterTextChanged.
     */
    @Override
    public void onTextChanged(CharSequence text, int start, int before, int count) {
    }
    
    @Override
    public void beforeTextChanged(CharSequence text, int start, int count, int after) {
    }
    
    @Override
    public void afterTextChanged(Editable editable) {
        // Runs after every edit, including deletions. This watcher, the view ID and the message
        // are passed so the fragment can tell which error the edit belongs to.
        _authFragment.clearTransientError(_myViewId, this, _errorText);
        DpsLog.d(DpsLogCategory.AUTH_VIEW, "Calling to remove TW for view ID [%d] with message [%s].", _myViewId, _errorText);
    }

    /**
     * Gets the text currently specified as this TextWatcher's error text.
     * @return the text specified for the current TextWatcher error.
     */
    public String getErrorText () {
        return _errorText;
    }
}
