/*
 * Watches call state and, when a call that went off-hook returns to idle, reads the call log and
 * starts a Saldo task. isPhoneCalling keeps idle events without an earlier off-hook from
 * triggering this.
 */
package com.dalratix.android.izitalk;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class PhoneCallListener extends PhoneStateListener
{
	private boolean isPhoneCalling = false;
	Context mContext;

	public PhoneCallListener(Context context)
	{
		mContext = context;
	}

	@Override
	public void onCallStateChanged(int state, String incomingNumber)
	{
	    switch(state)
	    {
			case TelephonyManager.CALL_STATE_OFFHOOK:
				isPhoneCalling = true;
				break;
			case TelephonyManager.CALL_STATE_IDLE:
				if(isPhoneCalling)
				{
					new Functions(mContext).ReadCallLog();
					new Saldo(mContext).execute();
					isPhoneCalling = false;
				}
				break;
	    }
	}
}
