/*
 * Shows a dialog where the user types the server name, prefilled with the stored value. Pressing
 * OK or the keyboard's Done action saves the text to MobileformsPreferences and then passes it to
 * the host activity, which must implement SetupServerDialogListener. Saving comes first, so the
 * listener can already read the new name from preferences.
 */
package nl.mirotia.mobileforms;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import androidx.fragment.app.DialogFragment;

public class SetupServerDialogFragment extends DialogFragment implements OnEditorActionListener, DialogInterface.OnClickListener
{
  private EditText                       mEditText;
  private MobileformsPreferences         preferences;

  public interface SetupServerDialogListener
  {
    void onFinishEditDialog( String inputText );
  }

  public SetupServerDialogFragment()
  {
  }

  @Override
  public Dialog onCreateDialog( Bundle savedInstanceState )
  {
    preferences = new MobileformsPreferences( getActivity() );

    final ContextThemeWrapper   contextThemeWrapper = new ContextThemeWrapper( getActivity(), android.R.style.Theme_DeviceDefault_Light_Dialog );
    // The inflater is cloned into the themed context so the inflated layout uses the same dialog
    // theme as the builder.
    final LayoutInflater        layoutInflater = getActivity().getLayoutInflater().cloneInContext( contextThemeWrapper );
    final AlertDialog.Builder   builder        = new AlertDialog.Builder( contextThemeWrapper );
    final View                  view           = layoutInflater.inflate( R.layout.set_server_dialog, null);

    mEditText = view.findViewById(R.id.txt_server);

    // The field stays empty when no server name is stored yet.
    if ( preferences.getServerName() != null )
      mEditText.setText( preferences.getServerName() );

    mEditText.requestFocus();

    mEditText.setOnEditorActionListener(this);

    builder.setView( view );
    builder.setTitle( R.string.server_dialog );
    builder.setPositiveButton( android.R.string.ok, this );

    final Dialog dialog = builder.create();

    // Touches outside the dialog leave it open.
    dialog.setCanceledOnTouchOutside(false);

    return dialog;
  }

  private void processCapturedServerName()
  {
    // The text is stored as typed, with no trimming or check; an empty field stores an empty
    // string rather than clearing the key.
    final String value = mEditText.getText().toString();

    preferences.setServerName( value );

    final SetupServerDialogListener activity = (SetupServerDialogListener) getActivity();

    activity.onFinishEditDialog(value);
  }

  @Override
  public void onClick( DialogInterface dialog, int id )
  {
    processCapturedServerName();
    this.dismiss();
  }

  @Override
  public boolean onEditorAction( TextView v, int actionId, KeyEvent event )
  {
    // Only the Done action is consumed; returning false for other actions leaves their default
    // handling in place.
    if ( EditorInfo.IME_ACTION_DONE == actionId )
    {
      processCapturedServerName();
      this.dismiss();
      return true;
    }
    return false;
  }
}
