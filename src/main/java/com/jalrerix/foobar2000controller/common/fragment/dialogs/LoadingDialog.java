/*
 * Shows an indeterminate progress indicator with a please-wait message, inside a dialog fragment
 * so the fragment manager can show it and rebuild it through onCreateDialog.
 */
package com.jalrerix.foobar2000controller.common.fragment.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.jalrerix.foobar2000controller.R;

public class LoadingDialog extends SherlockDialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ProgressDialog loadingDialog = new ProgressDialog(getSherlockActivity());
		loadingDialog.setMessage(getString(R.string.please_wait));
		loadingDialog.setIndeterminate(true);
		return loadingDialog;
	}
}
