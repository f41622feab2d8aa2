/*
 * Screens outgoing-call broadcasts: numbers carrying the app's suffix proceed with it removed,
 * numbers accepted by Functions.validateNumber are cancelled and sent to Notification, and all
 * others pass unchanged. The first broadcast also registers a PhoneCallListener for call-state
 * changes.
 */
package com.dalratix.android.izitalk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class OutgoingCallReceiver extends BroadcastReceiver
{
	/**
	 * Static, so it lasts for the life of the process; a new process registers another listener.
	 */
	public static Boolean noCallListenerYet = true;
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Bundle bundle = intent.getExtras();
		if(bundle != null)
		{
			String phoneNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
			String random = context.getResources().getString(R.string.random_string);

		    if(noCallListenerYet)
		    {
		        PhoneCallListener phoneListener = new PhoneCallListener(context);
		        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE); 
		        telephony.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
		        noCallListenerYet = false;
		    }

			// The trimmed number becomes the dialled number, so the app's own redial reaches the
			// real destination.
			if(phoneNumber.length() >= 8 && phoneNumber.substring(phoneNumber.length() - random.length()).equals(random))
				setResultData(phoneNumber.substring(0,phoneNumber.length()-random.length()));
			else	// if the call was not dialed by app
			{
				Functions common = new Functions(context);
				if(common.validateNumber(phoneNumber))
				{
					Intent activity = new Intent(context, Notification.class);
					activity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					activity.putExtra("phoneNumber", phoneNumber);
					context.startActivity(activity);
					// Null result data cancels the original call; Notification then decides how it
					// is placed.
					setResultData(null);
				}
				else
				   	  setResultData(phoneNumber);
			}
		}
	}
}
