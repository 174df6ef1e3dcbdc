/*
 * Shows a dark-themed dialog with one text field, prefilled from the arguments, plus an optional
 * title, message and up to two buttons. Button clicks and cancel are reported to
 * Global.dialogListener, which can then read the trimmed text through getEditText. Unless the
 * "enable_empty_string" argument is true, the positive button stays disabled while the trimmed
 * text is empty, and the keyboard's action key submits the dialog. The "multiline" argument
 * chooses a multiline layout. newInstance sets neither flag, so both read false unless a caller
 * adds them. The soft keyboard is requested in onActivityCreated, and hideKeyboard runs before
 * each button report and on cancel.
 */
package com.bridano.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class EditTextDialogFragment extends DialogFragment {

	public static EditTextDialogFragment newInstance(
			String editText, 
			String editHint, 
			String title, 
			String message, 
			String positiveButton, 
			String negativeButton) {
		
        EditTextDialogFragment dialog = new EditTextDialogFragment();

        Bundle args = new Bundle();
        args.putString("editText", editText);
        args.putString("editHint", editHint);
        args.putString("title", title);
        args.putString("message", message);
        args.putString("positiveButton", positiveButton);
        args.putString("negativeButton", negativeButton);
        dialog.setArguments(args);

        return dialog;
    }
	
	@Override 
	public void onActivityCreated(Bundle savedInstanceState) { 
		Debug.log("EditTextDialog::onActivityCreated");
        super.onActivityCreated(savedInstanceState); 
        // Asks for the soft keyboard to open as soon as the dialog window appears, so the focused
        // field is ready without a tap.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }
	
	@Override 
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		String editText = "", editHint = "", title = "", message = "", positiveButton = "", negativeButton = "";
		
		Bundle args = getArguments();
		if (args != null) {
			editText = args.getString("editText", "");
			editHint = args.getString("editHint", "");
			title = args.getString("title", "");
			message = args.getString("message", "");
			positiveButton = args.getString("positiveButton", "");
			negativeButton = args.getString("negativeButton", "");
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_DARK);
		
		if (title.length() > 0) 
			builder.setTitle(title);
		
		if (message.length() > 0) 
			builder.setMessage(message);
		
		View view;
		
		// getBoolean returns false for a missing key, so the single-line layout is the default.
		if (args.getBoolean("multiline")) 
			view = getActivity().getLayoutInflater().inflate(R.layout.edit_text_dialog_multiline, null);
		else
			view = getActivity().getLayoutInflater().inflate(R.layout.edit_text_dialog, null);

		builder.setView(view);
		
		EditText edit = (EditText) PlatformUtils.findView(view, R.id.edit);
		edit.setText(editText);
		edit.setHint(editHint);
		// The cursor is placed after the prefilled text. For example, "abc" puts it at position 3.
		edit.setSelection(editText.length());
		edit.requestFocus();
		
		if (positiveButton.length() > 0) {
			builder.setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					// The keyboard is hidden before reporting, while the dialog and its field
					// still exist for hideKeyboard to find.
					hideKeyboard();
					Global.dialogListener.sendOnDialogPositiveClick(EditTextDialogFragment.this);
				}
			});
		}
		
		if (negativeButton.length() > 0) {
			builder.setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					hideKeyboard();
					Global.dialogListener.sendOnDialogNegativeClick(EditTextDialogFragment.this);
				}
			});
		}
		
		AlertDialog dialog = builder.create();
		
		// The text watcher, the show listener and the editor-action handler are all installed only
		// in this branch. When empty strings are allowed, the positive button is never disabled
		// and the action key keeps its default handling.
		if (!args.getBoolean("enable_empty_string")) {
			
			TextWatcher tw = new TextWatcher() {
				
				@Override
				public void afterTextChanged(Editable s) {
					Debug.log("EditTextDialogFragment::afterTextChanged s=" + s);
					// getDialog() can be null when text changes outside the dialog's lifetime. In
					// that case the button state is left alone.
					Dialog d = getDialog();
					if (d != null) {
						Button btn = ((AlertDialog) d).getButton(Dialog.BUTTON_POSITIVE);
						if (btn != null)
							btn.setEnabled(s.toString().trim().length() > 0);
					}
				}
	
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
	
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
			};
			
			edit.addTextChangedListener(tw);
			
			// Buttons only exist once the dialog is shown, so the initial state comes from the
			// field's text, prefilled or restored after recreation. For example, "  " starts
			// disabled.
			dialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialog) {
					Button btn = ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE);
					if (btn != null) 
						btn.setEnabled(edit.getText().toString().trim().length() > 0);
				}
			});
	
			
			edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// Returning false in multiline mode leaves the action to the field's own
					// default handling instead of submitting.
					if (getArguments().getBoolean("multiline")) 
						return false;
					// Blank text such as "  " still consumes the action, returning true, so the
					// dialog stays open and nothing is reported.
					if (v.getText().toString().trim().length() > 0 || getArguments().getBoolean("enable_empty_string")) {
						Global.dialogListener.sendOnDialogPositiveClick(EditTextDialogFragment.this);
						getDialog().dismiss();
					}
					return true;
				}
			});
			
		}
		return dialog;
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		hideKeyboard();
		Global.dialogListener.sendOnDialogCancel(this);
	}
	
	/**
	 * Looks up the field in the live dialog's view tree. It returns "" when there is no dialog or
	 * no field, and otherwise the trimmed text, so " bob " becomes "bob".
	 */
	public String getEditText() {
		String result = "";
		Dialog d = getDialog();
		if (d != null) {
			EditText edit = (EditText) d.findViewById(R.id.edit);
			if (edit != null)
				result = edit.getText().toString().trim();
		}
		return result;
	}

	/**
	 * Does nothing without a dialog or field. Focus is cleared before hiding so the field does not
	 * request the keyboard again.
	 */
	public void hideKeyboard() {
		Dialog d = getDialog();
		if (d != null) {
			EditText edit = (EditText) d.findViewById(R.id.edit);
			if (edit != null) {
				edit.clearFocus();
				InputMethodManager imm = (InputMethodManager) d.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
			}
		}
	}

	/**
	 * Same contract as the dial pad dialog: arguments must already exist, and the observer name is
	 * kept in them before showing.
	 */
	public void show(DialogObserver observer, FragmentManager fm, String tag) {
		getArguments().putString("observerName", observer.onDialogGetObserverName());
		super.show(fm, tag);
	}


}
