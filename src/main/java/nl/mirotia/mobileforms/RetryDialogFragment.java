/*
 * Asks the user, after a failed load, whether to retry or open the server settings, and passes the
 * choice to the host activity. The host must implement RetryDialogListener, because each button
 * casts getActivity() to it.
 */
package nl.mirotia.mobileforms;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;

import androidx.fragment.app.DialogFragment;

public class RetryDialogFragment extends DialogFragment implements DialogInterface.OnClickListener
{
  public interface RetryDialogListener
  {
    void onRetrySelected();

    void onSettings();
  }

  public RetryDialogFragment()
  {
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    // Wrapping the activity in a light device-default dialog theme styles the dialog independently
    // of the activity's own theme.
    final ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper( getActivity(), android.R.style.Theme_DeviceDefault_Light_Dialog );

    return new AlertDialog.Builder( contextThemeWrapper ).setTitle("Request timed out")
            .setMessage("Failed to load MobileForms from the specified server. Retry the connection or change the server settings." )
            .setPositiveButton( R.string.button_retry, this )
            .setNegativeButton( R.string.button_server_settings, this ).create();
  }

  @Override
  public void onClick( DialogInterface dialog, int which )
  {
    // 'which' indicates the button pressed

    switch( which )
    {
      // Only the two buttons this dialog defines are handled; any other value falls through
      // without notifying the host or dismissing.
      case DialogInterface.BUTTON_NEGATIVE:
        ((RetryDialogListener)getActivity()).onSettings();
        dismiss();
        break;

      case DialogInterface.BUTTON_POSITIVE:
        ((RetryDialogListener)getActivity()).onRetrySelected();
        dismiss();
        break;
    }
  }
}
