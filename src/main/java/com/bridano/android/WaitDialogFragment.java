/*
 * Shows a dialog with a progress layout, a message and optional buttons, all built from the
 * fragment's argument bundle, and forwards button presses and cancellation to
 * Global.dialogListener. newInstance sets only the message and negative button, so the title and
 * positive button stay empty and are left out of the dialog. show must be called on an instance
 * that has arguments, because it adds the observer's name to them before displaying. updateMessage
 * changes the text of the dialog while it is showing.
 */
package com.bridano.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class WaitDialogFragment extends DialogFragment
{
  public static WaitDialogFragment newInstance (String message, String negativeButton)
  {
    WaitDialogFragment res = new WaitDialogFragment ();
    Bundle args = new Bundle ();
    args.putString ("message", message);
    args.putString ("negativeButton", negativeButton);
    res.setArguments (args);
    return res;
  }

  @Override public Dialog onCreateDialog (Bundle savedInstanceState)
  {
    String title = "", message = "", positiveButton = "", negativeButton = "";
    Bundle args = getArguments ();
    // Any value missing from the arguments stays "", and an empty title or button label is simply
    // not added to the dialog.
    if (args != null)
    {
      title = args.getString ("title", "");
      message = args.getString ("message", "");
      positiveButton = args.getString ("positiveButton", "");
      negativeButton = args.getString ("negativeButton", "");
    }

    AlertDialog.Builder builder = new AlertDialog.Builder (getActivity (), AlertDialog.THEME_HOLO_DARK);

    if (title.length () > 0) builder.setTitle (title);
    
    View view = getActivity ().getLayoutInflater ().inflate (R.layout.alert_dialog_progress, null);
    builder.setView (view);
    TextView msg = (TextView) PlatformUtils.findView (view, R.id.incoming_message);
    msg.setText (message);
    
    if (positiveButton.length () > 0) builder.setPositiveButton (positiveButton, new DialogInterface.OnClickListener ()
      {
        public void onClick (DialogInterface dialog, int whichButton)
        {
          Global.dialogListener.sendOnDialogPositiveClick (WaitDialogFragment.this);
        }
      });
    
    if (negativeButton.length () > 0) builder.setNegativeButton (negativeButton, new DialogInterface.OnClickListener ()
      {
        public void onClick (DialogInterface dialog, int whichButton)
        {
          Global.dialogListener.sendOnDialogNegativeClick (WaitDialogFragment.this);
        }
      });

    return builder.create ();
  }
  
  /**
   * Cancelling with back or an outside touch is reported separately from a negative-button press.
   */
  @Override public void onCancel (DialogInterface dialog)
  {
    Global.dialogListener.sendOnDialogCancel (WaitDialogFragment.this);
  }
  
  public void updateMessage (String msg)
  {
    Dialog d = getDialog ();
    // Before the dialog exists, or when its layout lacks the message view, the call does nothing.
    if (d != null)
    {
      TextView message = (TextView) d.findViewById (R.id.incoming_message);
      if (message != null) message.setText (msg);
    }
  }
  
  public void show (DialogObserver observer, FragmentManager fm, String tag)
  {
    // getArguments must be non-null here, which holds for instances made by newInstance.
    getArguments ().putString ("observerName", observer.onDialogGetObserverName ());
    super.show (fm, tag);
  }

}
