/*
 * Posts a username and password to the login service and reports the outcome by a local broadcast
 * tagged LOGIN_RESULT. requestLoginResponse stores the username and builds the url and body, after
 * which both request methods send the same uncached POST. The GetTask callback clears
 * fetchingData, parses the reply with processResult, and broadcasts RESULTS only when an access
 * code was extracted. Callers read getAccessCode and isLoggedIn after that broadcast.
 */
package com.gw.smart.model;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.gw.smart.model.async.AbstractGetTask;
import com.gw.smart.model.interfaces.GetBroadcaster;
import com.gw.smart.utility.ServiceUtil;

import java.util.UUID;

public class LoginModel implements GetBroadcaster
{
	public static final String LOGIN_TAG = "LOGIN_RESULT";
	private static final String INVALID_LOGIN = "INVALID USERNAME OR PASSWORD";
	private static final String VALID_LOGIN_PREFIX = "SUCCESS-";
	private String username;
	private String accessCode;
	private boolean loggedIn;
	private String url;
	private String body;
	private boolean fetchingData;
	private Context context;

	public LoginModel(Context context)
	{
		this.context = context;
	}

	public void requestLoginResponse(String username, String password)
	{
		// The username is stored before the reply is known, so getUsername reports the last
		// attempt even if that login fails.
		this.username = username;
		this.url = ServiceUtil.getLoginUrl();
		this.body = ServiceUtil.getLoginBody(username, password);
		requestNewData();
	}

	@Override
	public void requestData()
	{
		fetchingData = true;
		if (url == null)
		{
			Log.e("SMART", "No URL Set");
		}
		// Reuses the body from the last requestLoginResponse, so a repeated request resends the
		// same credentials.
		new GetTask().postNoCache(this.url, this.body);
	}

	@Override
	public void requestNewData()
	{
		fetchingData = true;
		if (url == null)
		{
			Log.e("SMART", "No URL Set");
		}
		new GetTask().postNoCache(this.url, this.body);
	}

	protected class GetTask extends AbstractGetTask
	{
		@Override
		public void resultsReturned(String data)
		{
			fetchingData = false;

			// Intent Setup
			Intent intent = new Intent("TASK_RESULT");

			// Parse Data
			processResult(data);

			// accessCode is null both for the invalid-login reply and for any unrecognised reply,
			// so both reach noResults and the broadcast alone does not tell them apart.
			if (accessCode == null)
			{
				noResults();
				return;
			}

			// Send Notification of Results
			intent.putExtra("MESSAGE", "RESULTS");
			intent.putExtra("NOTIFICATION_ID", UUID.randomUUID().toString());
			intent.putExtra("SOURCE", LOGIN_TAG);
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		}

		@Override
		public void noResults()
		{
			fetchingData = false;

			// Send Notification of "No Results"
			Intent intent = new Intent("TASK_RESULT");
			intent.putExtra("MESSAGE", "NO_RESULTS");
			intent.putExtra("NOTIFICATION_ID", UUID.randomUUID().toString());
			intent.putExtra("SOURCE", LOGIN_TAG);
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		}
	}

	/**
	 * Only a SUCCESS- reply logs in; INVALID_LOGIN or a reply matching neither form, such as a
	 * server error page, clears accessCode and loggedIn.
	 */
	private void processResult(String data)
	{
		if (data.equals(INVALID_LOGIN))
		{
			accessCode = null;
			loggedIn = false;
		}
		else if (data.startsWith(VALID_LOGIN_PREFIX))
		{
			// replace removes every occurrence of the prefix, not just the leading one: for
			// example, "SUCCESS-abc" yields "abc".
			accessCode = data.replace(VALID_LOGIN_PREFIX, "");
			loggedIn = true;
		}
		else
		{
			accessCode = null;
			loggedIn = false;
		}
	}

	public String getAccessCode()
	{
		return accessCode;
	}

	public String getUsername()
	{
		return username;
	}

	public boolean isLoggedIn()
	{
		return loggedIn;
	}

	public boolean isFetchingData()
	{
		return fetchingData;
	}
}
