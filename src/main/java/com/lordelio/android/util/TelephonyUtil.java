/*
 * Sends SMS messages and reports their progress through broadcasts tagged with a caller-supplied
 * id. A lazily created singleton keeps the first Context passed in and its PackageManager, and
 * later getInstance calls reuse them. When the device lacks telephony, an SMS_SENT broadcast
 * carrying a no-service error code is fired at once, so listeners get a sent event on both paths.
 */
package com.lordelio.android.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.telephony.SmsManager;

public class TelephonyUtil {
    private static TelephonyUtil INSTANCE = null;
    private Context mContext = null;

    public static String EVENT_SMS_SENT = "SMS_SENT";
    public static String EVENT_SMS_DELIVERED = "SMS_DELIVERED";
    public static String KEY_SMS_ID = "SMS_ID";

    private PackageManager mPm = null;

    private TelephonyUtil(Context context){
        mContext = context;
        mPm = mContext.getPackageManager();
    }

    /**
     * Not synchronized: the first caller's context is kept, and any later context argument is
     * ignored.
     */
    public static TelephonyUtil getInstance(Context context){
        if(INSTANCE == null){
            INSTANCE = new TelephonyUtil(context);
        }

        return INSTANCE;
    }

    public boolean isTelephonyAvailable(){
        return mPm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    public void sendSMS(String id,String number,String message){
        if(isTelephonyAvailable()) {
            Intent utilSentIntent = new Intent(EVENT_SMS_SENT);
            utilSentIntent.putExtra(KEY_SMS_ID, id);

            Intent utilDeliverIntent = new Intent(EVENT_SMS_DELIVERED);
            utilDeliverIntent.putExtra(KEY_SMS_ID, id);

            //Use the message id's hash as Request Code so that SMS Events (SENT/DELIVERED) can be mapped
            //to the Intent the SMS was sent with, also for messages sent within the same millisecond
            PendingIntent sentPendingIntent = PendingIntent.getBroadcast(mContext,
                    id.hashCode()
                    , utilSentIntent,
                    PendingIntent.FLAG_ONE_SHOT);

            // The sent and delivered intents share a request code, but their actions differ, so
            // the system keeps them as separate PendingIntents.
            PendingIntent deliveryPendingIntent = PendingIntent.getBroadcast(mContext,
                    id.hashCode(), utilDeliverIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            SmsManager sms = SmsManager.getDefault();
            sms.sendTextMessage(number, null, message, sentPendingIntent, deliveryPendingIntent);

        }else{
            try{
                Intent utilInvalidIntent = new Intent(EVENT_SMS_SENT);
                utilInvalidIntent.putExtra(KEY_SMS_ID, id);
                // Request code 0 is used here, so the id travels only in the extra;
                // FLAG_UPDATE_CURRENT refreshes that extra on an existing matching PendingIntent.
                PendingIntent pendingInvalidIntent = PendingIntent.getBroadcast(mContext, 0, utilInvalidIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                pendingInvalidIntent.send(SmsManager.RESULT_ERROR_NO_SERVICE); // Device can't send SMS since it doesn't support
            }catch(PendingIntent.CanceledException pie){pie.printStackTrace(); }
        }
    }
}
