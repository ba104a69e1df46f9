/*
 * Builds the header bar with a drawer button, an alert badge and a title set in a font loaded from
 * the app's assets. It exposes the button and the badge layout so the host can wire them.
 * setAlertCount and setTitle use views found in onCreateView, so they work only after it has run.
 */
package com.gw.smart.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.gw.smart.R;

public class HeaderFragment extends Fragment {
	private ImageButton drawerButton;
	private TextView alertText;
	private FrameLayout alertLayout;
	private TextView titleText;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_header, container, false);
		
		drawerButton = (ImageButton)v.findViewById(R.id.header_drawer_button);
		alertLayout = (FrameLayout)v.findViewById(R.id.alert_layout);
		alertText = (TextView)v.findViewById(R.id.alert_text_label);
		titleText = (TextView)v.findViewById(R.id.header_title);
		
		Typeface fontFace = Typeface.createFromAsset(this.getActivity().getAssets(),"ChangaOne-Italic.ttf");
		
		titleText.setTypeface(fontFace);
		
		return v;
	}
	
	public ImageButton getButton() {
		return drawerButton;
	}
	
	public FrameLayout getAlertIconLayout() {
		return alertLayout;
	}
	
	public void setAlertCount(int count) {
		if(count > 0) {
			// The count is padded with a space on each side, e.g. 3 shows as " 3 ", while zero or
			// a negative count hides the badge.
			alertText.setText(" "+count+" ");
			alertText.setVisibility(View.VISIBLE);
		} else {
			alertText.setVisibility(View.GONE);
		}
	}
	
	public void setTitle(String title) {
		titleText.setText(title);
	}
	
}
