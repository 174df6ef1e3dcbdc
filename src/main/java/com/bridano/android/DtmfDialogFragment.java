/*
 * Shows a light-themed dialog holding a twelve-key dial pad. Each key press appends its symbol to
 * the number field on screen and broadcasts a DTMF_KEY event through Global.eventListener.
 * newInstance stores the title and button labels in the argument bundle, and onCreateDialog builds
 * the dialog from them, calling setDtmfButtons on the inflated view to wire the keys. Button
 * clicks and cancel are passed to Global.dialogListener along with the fragment itself. The show
 * overload writes the observer's name into those same arguments before showing, so the fragment
 * must already have arguments, as newInstance provides.
 */
package com.bridano.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class DtmfDialogFragment extends DialogFragment {

	public static DtmfDialogFragment newInstance(String title, String positiveButton, String negativeButton) {
		
        DtmfDialogFragment dialog = new DtmfDialogFragment();

        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("positiveButton", positiveButton);
        args.putString("negativeButton", negativeButton);
        dialog.setArguments(args);

        return dialog;
    }

	@Override 
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// Empty defaults mean any missing argument hides that part, because title, message and
		// buttons are each set only when non-empty. newInstance stores no "message", so the
		// message stays empty unless a caller adds one under that key.
		String title = "", message = "", positiveButton = "", negativeButton = "";

		Bundle args = getArguments();
		if (args != null) {
			title = args.getString("title", "");
			message = args.getString("message", "");
			positiveButton = args.getString("positiveButton", "");
			negativeButton = args.getString("negativeButton", "");
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);

		if (title.length() > 0) 
			builder.setTitle(title);

		if (message.length() > 0) 
			builder.setMessage(message);

		// The view is inflated with no parent and handed to the builder. setDtmfButtons then wires
		// it before the dialog exists.
		View view = getActivity().getLayoutInflater().inflate(R.layout.dtmf_dialog, null);

		builder.setView(view);

		setDtmfButtons(view);

		if (positiveButton.length() > 0) {
			builder.setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					Global.dialogListener.sendOnDialogPositiveClick(DtmfDialogFragment.this);
				}
			});
		}

		if (negativeButton.length() > 0) {
			builder.setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					Global.dialogListener.sendOnDialogNegativeClick(DtmfDialogFragment.this);
				}
			});
		}

		AlertDialog dialog = builder.create();

		dialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialog) {
			}
		});

		return dialog;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		Global.dialogListener.sendOnDialogCancel(this);
	}

	/**
	 * getArguments() must be non-null here, which holds for instances built by newInstance. The
	 * observer name travels in the arguments, so it survives fragment recreation along with the
	 * other values.
	 */
	public void show(DialogObserver observer, FragmentManager fm, String tag) {
		getArguments().putString("observerName", observer.onDialogGetObserverName());
		super.show(fm, tag);
	}

	public void setDtmfButtons(View rootView) {

		// Both arrays run parallel to list by index. Index 9 is "*", 10 is "0" with caption "+",
		// and 11 is "#", matching the pad's bottom row.
		String[] list_num = {	"1",	"2",	"3",	"4",	"5",	"6",	"7",	"8",	"9",	"*",	"0",	"#"	};
		String[] list_text = {	"",		"ABC",	"DEF",	"GHI",	"JKL",	"MNO",	"PQRS",	"TUV",	"WXYZ",	"",		"+",	""	};

		View[] list = new View[12];

		list[0] = PlatformUtils.findView(rootView, R.id.dialpad_button1);
		list[1] = PlatformUtils.findView(rootView, R.id.dialpad_button2);
		list[2] = PlatformUtils.findView(rootView, R.id.dialpad_button3);
		list[3] = PlatformUtils.findView(rootView, R.id.dialpad_button4);
		list[4] = PlatformUtils.findView(rootView, R.id.dialpad_button5);
		list[5] = PlatformUtils.findView(rootView, R.id.dialpad_button6);
		list[6] = PlatformUtils.findView(rootView, R.id.dialpad_button7);
		list[7] = PlatformUtils.findView(rootView, R.id.dialpad_button8);
		list[8] = PlatformUtils.findView(rootView, R.id.dialpad_button9);
		list[9] = PlatformUtils.findView(rootView, R.id.dialpad_button_asteriks);
		list[10] = PlatformUtils.findView(rootView, R.id.dialpad_button0);
		list[11] = PlatformUtils.findView(rootView, R.id.dialpad_button_hash);

		final TextView dialpadNumber = (TextView) PlatformUtils.findView(rootView, R.id.dialpad_number);

		// In landscape, the typed-number display and each key's letter caption are hidden to save
		// height.
		boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

		if (landscape) 
			dialpadNumber.setVisibility(View.GONE);

		for (int i = 0; i < 12; i++) {

			View btn = list[i];

			// Any button absent from the layout comes back null and is skipped, leaving its index
			// unused.
			if (btn != null) {

				TextView vnum = (TextView) PlatformUtils.findView(btn, R.id.dialpad_button_number);
				TextView vtext = (TextView) PlatformUtils.findView(btn, R.id.dialpad_button_text);

				vnum.setText(list_num[i]);
				vtext.setText(list_text[i]);

				if (landscape)
					vtext.setVisibility(View.GONE);

				btn.setOnClickListener(new View.OnClickListener() {

					public void onClick(View view) {

						// The key comes from the tag set just below, not from the loop index. For
						// example, the button at index 10 appends "0".
						String key = view.getTag().toString();

						dialpadNumber.append(key);

						// The key string is sent as the event parameter, and no extra bundle is
						// attached.
						Global.eventListener.sendEvent(EventListener.DTMF_KEY, key, null);
					}
				});

				btn.setTag(list_num[i]);

				// The system click sound is turned off for every key.
				btn.setSoundEffectsEnabled(false);

			}
		}
	}
}
