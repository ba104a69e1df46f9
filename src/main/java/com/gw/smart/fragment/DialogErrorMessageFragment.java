package com.gw.smart.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class DialogErrorMessageFragment extends DialogFragment {
	private Dialog dialog = null;
	
	/**
	 * Must be called before the fragment is shown. A fragment the system re-creates has no dialog,
	 * so it shows nothing and removes itself.
	 */
	public void setDialog(Dialog dialog) {
		this.dialog = dialog;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (dialog == null) {
			setShowsDialog(false);
			dismiss();
		}
		return dialog;
	}
}
