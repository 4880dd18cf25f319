package pl.welnelix.gdynia.android.auth;

import android.text.Editable;
import android.text.TextWatcher;

import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;

/**
 * A simple text watcher class that is attached to a textbox 
 * and removes the transient error associated with the view 
 * if its text is modified.
 */
public class ErrorClearingTextWatcher implements TextWatcher {
  /**
   * Message handed back to the fragment, together with the view ID and this watcher, whenever the
   * text changes.
   */
  private String _errorText = null;
  
  /**
   * The view ID associated with this text watcher.
   */
  private int _myViewId = -1;
  
  /**
   * The authentication fragment to clear the error from.
   */
  private AuthenticationFragment _authFragment = null;
  
  /**
   * Generates a text watcher of the view with the given ID as the 
   * controlling text box, associated with the given authentication 
   * fragment to clear errors from, and associated with the given 
   * error text that it will clear. 
   * 
   * @param view The authentication fragment to clear the error from.
   * @param id The ID of the controlling field.
   * @param error The text of the error message to clear from the authentication fragment.
   */
  public ErrorClearingTextWatcher(AuthenticationFragment view, int id, String error) 
  {
    _authFragment = view;
    // Replaces the -1 default; the ID is never changed afterwards.
    _myViewId = id;
    _errorText = error;
    
    DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now creating TW for view ID [%d] with message [%s].", _myViewId, _errorText);
  }

  @Override
  /**
   * When the text of the text box has been changed, need only clear 
   * the error associated with the text box.
   */
  public void afterTextChanged(Editable view) {
    // Runs after every edit, so the first keystroke in the field triggers the clear. Passing this
    // watcher lets the fragment tell which watcher fired.
    _authFragment.clearTransientError(_myViewId, this, _errorText);
    DpsLog.d(DpsLogCategory.AUTH_VIEW, "Calling to remove TW for view ID [%d] with message [%s].", _myViewId, _errorText);
  }

  @Override
  /**
   * No-op
   */
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
  
  @Override
  /**
   * No-op
   */
  public void onTextChanged(CharSequence s, int start, int before, int count) {}
  
  /**
   * Gets the error text this watcher clears.
   * @return the error text
   */
  public String getErrorText() {
    return _errorText;
  }
}
