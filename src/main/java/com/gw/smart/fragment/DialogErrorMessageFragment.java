package com.gw.smart.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class DialogErrorMessageFragment extends DialogFragment {
	private Dialog dialog = null;
	
	/**
	 * Must be called before the fragment is shown. onCreateDialog returns whatever was set here,
	 * null included.
	 */
	public void setDialog(Dialog dialog) {
		this.dialog = dialog;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return dialog;
	}
}
