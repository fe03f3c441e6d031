package com.tencent.tmgp.ttwq;

import android.content.Context;
import android.telephony.CellInfo;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;

public class MobileSignalStrengthHelper {

	public static int getGSMSignalStrength(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		SignalStrength signalStrength = telephonyManager.getSignalStrength();
		// The GSM reading is in ASU, 0 to 31, with 99 meaning unknown, also when there is no reading.
		int signalStrengthValue = signalStrength == null ? 99 : signalStrength.getGsmSignalStrength();
		Log.d("getGSMSignalStrength", "signalStrengthValue: " + signalStrengthValue);
		return signalStrengthValue;
	}

	public static int getCDMASignalStrength(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		SignalStrength signalStrength = telephonyManager.getSignalStrength();
		// CDMA is in dBm, a negative number, so it cannot be compared directly with the GSM value.
		// With no reading it is CellInfo.UNAVAILABLE, as the platform gives for an unknown one.
		int signalStrengthValue = signalStrength == null ? CellInfo.UNAVAILABLE : signalStrength.getCdmaDbm();
		Log.d("getCDMASignalStrength", "signalStrengthValue: " + signalStrengthValue);
		return signalStrengthValue;
	}
}
