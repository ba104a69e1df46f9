/*
 * Loads the list of service alerts from the alerts service URL and keeps the latest parsed set in
 * memory. requestData or requestNewData sets fetchingData and starts a GetTask. When the task
 * calls back, fetchingData is cleared, any reply is parsed by deserializeJSON into AlertModel
 * objects, and a local "TASK_RESULT" broadcast tells listeners to read getAlertList. Each reply
 * replaces the list reference, so callers should read it again after each broadcast rather than
 * keep an old one.
 */
package com.gw.smart.model;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.gw.smart.model.async.AbstractGetTask;
import com.gw.smart.model.interfaces.DeserializeJSON;
import com.gw.smart.model.interfaces.GetBroadcaster;
import com.gw.smart.utility.ServiceUtil;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlertModelArray implements GetBroadcaster, DeserializeJSON{
	private ArrayList<AlertModel> alertList;
	private Context context;
	
	/**
	 * True from a request until the GetTask reports back through either callback; nothing here
	 * blocks a second request while it is set.
	 */
	private boolean fetchingData;

	
	public AlertModelArray(Context context){
		alertList = new ArrayList<AlertModel>();
		
		this.context = context;
	}
	
	/**
	 * Uses the cached path of AbstractGetTask with 5 as its second argument, whereas
	 * requestNewData goes through getNoCache.
	 */
	@Override
	public void requestData() {
		fetchingData = true;
		String serviceUrl = ServiceUtil.getAlertsUrl();
		
		new GetTask().getWithCache(serviceUrl, 5);
		
	}

	@Override
	public void requestNewData() {
		fetchingData = true;
		String serviceUrl = ServiceUtil.getAlertsUrl();
		
		new GetTask().getNoCache(serviceUrl);		
	}
	
	/**
	 * Expects an object whose "bustime-response" member is an object holding an "sb" array of
	 * alerts, e.g. {"bustime-response":{"sb":[{"nm":..,"srvc":{"rt":..,"stpid":..}}]}}. A reply
	 * that is not valid JSON is logged, and since alertArray stays null, it leaves an empty list.
	 */
	@Override
	public void deserializeJSON(String data) {
		JSONArray alertArray = null;
		// Parse the root of the json Object to bustime-response
		try {
			JSONObject rootObject = new JSONObject(data);
			
			Object busTimeResponse = rootObject.has("bustime-response") ? rootObject.get("bustime-response") : null;
			
			JSONObject busTimeObject = null;
			
			// This is an exact class match, so a "bustime-response" of any other type leaves
			// alertArray null and the list is reset.
			if(busTimeResponse != null && busTimeResponse.getClass() == JSONObject.class){
				busTimeObject = (JSONObject)busTimeResponse;
			}
			
			if(busTimeObject != null){
				if(busTimeObject != null && busTimeObject.has("sb"))
					alertArray = busTimeObject.getJSONArray("sb");
					
			}
		} catch (JSONException e) {
			Log.e("SMART", "AllRoutesModel.deserializeJSON", e);
		}
		
		// Each reply replaces the alerts: parsed ones go into a new list, and no "sb" array found
		// leaves an empty one.
		if(alertArray != null){
			alertList = new ArrayList<AlertModel>();
			if(alertArray != null){
				try{
					for(int i = 0; i < alertArray.length(); i++){
						JSONObject alertObject = alertArray.getJSONObject(i);
							
						AlertModel alert = new AlertModel();
						
						// Each alert field is left null when its key is absent.
						alert.setName(alertObject.has("nm") ? alertObject.getString("nm") : null);
						alert.setSubject(alertObject.has("sbj") ? alertObject.getString("sbj") : null);
						alert.setDetail(alertObject.has("dtl") ? alertObject.getString("dtl") : null);
						alert.setBreif(alertObject.has("brf") ? alertObject.getString("brf") : null);
						alert.setPriority(alertObject.has("prty") ? alertObject.getString("prty") : null);
						
						// An alert without "srvc" gets no setServiceModel call.
						JSONObject serviceJson = alertObject.has("srvc") ? alertObject.getJSONObject("srvc") : null;
						
						if(serviceJson != null){
							ServiceModel serviceModel = new ServiceModel();
							
							serviceModel.setRoute(serviceJson.has("rt") ? serviceJson.getString("rt") : null);
							serviceModel.setStopId(serviceJson.has("stpid") ? serviceJson.getString("stpid") : null);
							alert.setServiceModel(serviceModel);
						}
						
						alertList.add(alert);
						
		
					}
				}catch(JSONException e){
					// A bad entry stops the loop, and the alerts parsed before it stay in the new
					// list.
					Log.e("SMART", "AllRoutesModel.deserializeJSON", e);
				}
			}
		}else{
			alertList = new ArrayList<AlertModel>();
		}
	}

	
	protected class GetTask extends AbstractGetTask{

		@Override
		public void resultsReturned(String result) {
			
			// Parsing happens before the broadcast, so receivers that read getAlertList on
			// "RESULTS" see the new list. No "SOURCE" extra is added, unlike the favorites models.
			fetchingData = false;
			Intent intent = new Intent("TASK_RESULT");
			
			deserializeJSON(result);
			
			intent.putExtra("MESSAGE", "RESULTS");
			
			// Gives each broadcast a distinct NOTIFICATION_ID.
			String uniqueId = UUID.randomUUID().toString();
			intent.putExtra("NOTIFICATION_ID", uniqueId);
			
			
			//send the signal to all registered receivers
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
			
		}

		@Override
		public void noResults() {
			// A fetch with no results leaves alertList as it was and only reports "NO_RESULTS".
			fetchingData = false;
			Intent intent = new Intent("TASK_RESULT");
			
			intent.putExtra("MESSAGE", "NO_RESULTS");
			
			String uniqueId = UUID.randomUUID().toString();
			intent.putExtra("NOTIFICATION_ID", uniqueId);
			
			//send the signal to all registered receivers
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		}
			
	}

	public ArrayList<AlertModel> getAlertList() {
		return alertList;
	}

	public void setAlertList(ArrayList<AlertModel> alertList) {
		this.alertList = alertList;
	}

	public boolean isFetchingData() {
		return fetchingData;
	}


	public void setFetchingData(boolean fetchingData) {
		this.fetchingData = fetchingData;
	}

}
