/*
 * Shows an alert dialog whose title, message and two button labels come from its arguments.
 * Positive, negative and cancel actions are forwarded to Global.dialogListener, with the fragment
 * itself as the argument. newInstance stores the four strings, show adds the observer's name to
 * the same arguments before adding the fragment, and onCreateDialog reads the strings back when
 * the dialog is built.
 */
package com.bridano.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;

public class AlertDialogFragment
  extends DialogFragment 
{
  //----------------------------------------------------------------------------
  public static AlertDialogFragment newInstance(String title, String message, String positiveButton, String negativeButton)
  {
    // The values go into the arguments Bundle, which the framework restores when it recreates the
    // fragment, rather than into fields.
    AlertDialogFragment dialog = new AlertDialogFragment();

    Bundle args = new Bundle();
    args.putString("title", title);
    args.putString("message", message);
    args.putString("positiveButton", positiveButton);
    args.putString("negativeButton", negativeButton);

    dialog.setArguments(args);

    return dialog;
  }

  //----------------------------------------------------------------------------
  @Override public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    String title          = "";
    String message        = "";
    String positiveButton = "";
    String negativeButton = "";

    Bundle args = getArguments();

    // Missing arguments or keys fall back to "". An empty string leaves out that title, message or
    // button, so a dialog with empty labels has no buttons.
    if (args != null)
    {
      title          = args.getString("title", "");
      message        = args.getString("message", "");
      positiveButton = args.getString("positiveButton", "");
      negativeButton = args.getString("negativeButton", "");
    }

    // Always uses the dark Holo theme, whatever the activity's theme is.
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_DARK);

    if (title.length() > 0) builder.setTitle(title);
    if (message.length() > 0) builder.setMessage(message);

    if (positiveButton.length() > 0)
    {
      builder.setPositiveButton(positiveButton, new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int whichButton)
        {
          // The listener receives this fragment, whose arguments carry the observerName set in
          // show.
          Global.dialogListener.sendOnDialogPositiveClick(AlertDialogFragment.this);
        }
      });
    }

    if (negativeButton.length() > 0)
    {
      builder.setNegativeButton(negativeButton, new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int whichButton)
        {
          Global.dialogListener.sendOnDialogNegativeClick(AlertDialogFragment.this);
        }
      });
    }

    return builder.create();
  }

  //---------------------------------------------------------------------------
  @Override public void onCancel(DialogInterface dialog)
  {
    // A back press or other cancel is reported separately from a negative click.
    Global.dialogListener.sendOnDialogCancel(this);
  }

  //---------------------------------------------------------------------------
  public void show(DialogObserver observer, FragmentManager fm, String tag)
  {
    // Requires the arguments to be set, as newInstance does. The observer's name is stored with
    // the other arguments before showing. A reply can come after the state is saved, where
    // show(fm, tag) would throw, so the dialog is added allowing state loss.
    getArguments().putString("observerName", observer.onDialogGetObserverName());
    fm.beginTransaction().add(this, tag).commitAllowingStateLoss();
  }
}
