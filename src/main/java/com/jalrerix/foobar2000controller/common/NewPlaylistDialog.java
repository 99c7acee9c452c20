/*
 * Asks for a playlist name in a one-line text box and, on OK, passes the typed text to the hosting
 * activity through NewPlaylistDialogListener. Cancel only closes the dialog.
 */
package com.jalrerix.foobar2000controller.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.jalrerix.foobar2000controller.R;

public class NewPlaylistDialog extends SherlockDialogFragment {

	public interface NewPlaylistDialogListener {
		void onPositiveButtonClicked(SherlockDialogFragment dialog, String name);
	}

	private NewPlaylistDialogListener mListener;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException when the host activity does not implement
		// NewPlaylistDialogListener, so only activities that implement it can show this dialog.
		mListener = (NewPlaylistDialogListener) activity;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final EditText name = new EditText(getSherlockActivity());
		name.setSingleLine();
		return new AlertDialog.Builder(getSherlockActivity())
				.setTitle(R.string.new_playlist)
				.setView(name)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mListener.onPositiveButtonClicked(NewPlaylistDialog.this, name.getText().toString());
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.create();
	}
}
