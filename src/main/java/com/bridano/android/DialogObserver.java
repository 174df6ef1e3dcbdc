/*
 * Callbacks that a dialog's owner receives through DialogListener, plus the name that
 * DialogListener matches against each dialog's observerName argument.
 */
package com.bridano.android;

import android.app.DialogFragment;

public interface DialogObserver
{
    public void onDialogListItemClick(DialogFragment dialog, String tag, int which);
    public void onDialogPositiveClick(DialogFragment dialog, String tag);
    public void onDialogNegativeClick(DialogFragment dialog, String tag);
    public void onDialogCancel(DialogFragment dialog, String tag);
    
    public String onDialogGetObserverName();
}
