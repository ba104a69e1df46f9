/*
 * Shows a list of alert rows, each reading the alert's name and subject joined by a dash, under a
 * header that holds a no-alerts message. onCreateView inflates the list and the header once. The
 * host later hands in an alert collection through populateListView, which must come after the view
 * exists because it uses listView and noAlertsMessage. The inner adapter recycles row views
 * through a tag holder, so each row's TextView is looked up only when the row is first inflated.
 */
package com.gw.smart.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.gw.smart.R;
import com.gw.smart.model.AlertModel;
import com.gw.smart.model.AlertModelArray;

import java.util.ArrayList;

public class AlertsFragment extends Fragment {
	private ListView listView;
	private AlertModelArray allAlerts;
	private View listHeader;
	private TextView noAlertsMessage;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_alerts, container, false);
        listView = (ListView)v.findViewById(R.id.fragment_alerts_list);
        listHeader = inflater.inflate(R.layout.header_all_alerts_list,null);
        noAlertsMessage = (TextView)listHeader.findViewById(R.id.no_alerts_message);
        return v;
    }
	
	@Override
    public void onResume() {
		super.onResume();
	}
	
	@Override
    public void onStop() {
        super.onStop();
    }
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	public void populateListView(AlertModelArray allAlerts) {
		this.allAlerts = allAlerts;
		// Removing before adding keeps the header from being stacked again on each repeated call,
		// and it is re-added before setAdapter.
		listView.removeHeaderView(listHeader);
		listView.addHeaderView(listHeader);
		// An empty list still shows the header, so the message inside it is what the user sees
		// instead of rows.
		if(allAlerts.getAlertList().size() == 0) {
			noAlertsMessage.setVisibility(View.VISIBLE);
		} else {
			noAlertsMessage.setVisibility(View.GONE);
		}
		listView.setAdapter(new ListAdapterAlerts(this.getActivity(),R.layout.list_cell_alerts_all_routes,this.allAlerts.getAlertList()));
	}
	
	private class ListAdapterAlerts extends ArrayAdapter<AlertModel> {
    	private Context activityContext;
		private int layoutResourceId;
		private ArrayList<AlertModel> alertModels;
		
		public ListAdapterAlerts(Context activityContext, int layoutResourceId, ArrayList<AlertModel> alertModels) {
			super(activityContext,layoutResourceId,alertModels);
			
			this.activityContext = activityContext;
			this.layoutResourceId = layoutResourceId;
			this.alertModels = alertModels;
		}
		
		@Override
		public boolean isEmpty() {
			return alertModels.size() == 0;
		}
		
		@Override
		public int getCount() {
			return alertModels.size();
		}
		
		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so ids cannot tell rows apart.
			return 0;
		}
		
		@Override
		public AlertModel getItem(int position) {
			return alertModels.get(position);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			AlertsCell alertsCell;
			View rowView = convertView;
			AlertModel model = getItem(position);
			
			if(rowView == null) {
				// Inflating through the Activity's inflater means the context handed in must be an
				// Activity, or this cast fails.
				LayoutInflater inflater = ( (Activity)activityContext).getLayoutInflater();
				rowView = inflater.inflate(layoutResourceId, parent, false);
				
				alertsCell = new AlertsCell();
				alertsCell.text = (TextView)rowView.findViewById(R.id.alert_cell_text);			
				
				rowView.setTag(alertsCell);
				
			} else {
				alertsCell = (AlertsCell)rowView.getTag();
			}
			
			alertsCell.text.setText(model.getName()+" - "+model.getSubject());
			
			return rowView; 
		}
		
		private class AlertsCell {
			TextView text;
		}
	}
}
