/*
 * Builds a dark-themed AlertDialog from a title, an item list and optional button labels kept in
 * the fragment's arguments. It reports item clicks, button clicks and cancels to
 * Global.dialogListener, passing this fragment as the source. Because the values travel in the
 * argument Bundle, onCreateDialog can rebuild the same dialog whenever it runs. The show overload
 * writes the observer's name into those arguments, so the fragment must come from newInstance or
 * have arguments set before show is called.
 */
package com.bridano.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;

//
// ListDialogFragment
//
public class ListDialogFragment extends DialogFragment
{
	/**
	 * Stores each value under the key onCreateDialog reads back; passing a null list produces a
	 * dialog with no item rows.
	 */
	public static ListDialogFragment newInstance( String title, String[] list, String positiveButton, String negativeButton )
	{
		ListDialogFragment frag = new ListDialogFragment();
		Bundle args = new Bundle();
		args.putString( "title", title );
		args.putStringArray( "list", list );
		args.putString( "positiveButton", positiveButton );
		args.putString( "negativeButton", negativeButton );
		frag.setArguments( args );
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// Defaults let a fragment without arguments still build, as a dialog with no title, items
		// or buttons; an empty title or label likewise leaves that part out.
		String title = "";
		String[] list = null;
		String positiveButton = "";
		String negativeButton = "";
		Bundle args = getArguments();
		if( args != null )
		{
			title = args.getString( "title", "" );
			list = args.getStringArray( "list" );
			positiveButton = args.getString( "positiveButton", "" );
			negativeButton = args.getString( "negativeButton", "" );
		}
	
		AlertDialog.Builder builder = new AlertDialog.Builder( getActivity(), AlertDialog.THEME_HOLO_DARK );
		if( title.length() > 0 )
			builder.setTitle( title );
		if( list != null )
			builder.setItems( list, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					Debug.log( "ListDialogFragment::onClick index=" + which );
					// which is the zero-based position in the list, so tapping the third entry
					// sends 2.
					Global.dialogListener.sendOnDialogListItemClick( ListDialogFragment.this, which );
				}
			});
		if( positiveButton.length() > 0 )
			builder.setPositiveButton( positiveButton, new DialogInterface.OnClickListener()
			{
				public void onClick( DialogInterface dialog, int whichButton )
				{
					Global.dialogListener.sendOnDialogPositiveClick( ListDialogFragment.this );
				}
			});
		if( negativeButton.length() > 0 )
			builder.setNegativeButton( negativeButton, new DialogInterface.OnClickListener()
			{
				public void onClick( DialogInterface dialog, int whichButton )
				{
					Global.dialogListener.sendOnDialogNegativeClick( ListDialogFragment.this );
				}
			});
		return builder.create();
	}

	@Override
	public void onCancel( DialogInterface dialog )
	{
		// Dismissing by back key or outside touch is reported apart from the negative button.
		Global.dialogListener.sendOnDialogCancel( this );
	}

	public void show( DialogObserver observer, FragmentManager fm, String tag )
	{
		// getArguments() must not be null here, which holds for instances made by newInstance.
		getArguments().putString( "observerName", observer.onDialogGetObserverName() );
		show( fm, tag );
	}
}
