/*
 * Handles the broadcast whose action equals errorAction by asking CallUtils to show an alert after
 * a delay; an exception from that call is printed and dropped.
 */
package com.bradador.call_autocallrecorder.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bradador.call_autocallrecorder.utils.CallUtils;

public class CallErrorReceiver extends BroadcastReceiver {
    /**
     * Public and not final, so onReceive compares against whatever value the field holds when the
     * broadcast arrives.
     */
    public static String errorAction="com.bradador.call_autocallrecorder.CALL_RECORDER_ERROR";
    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent.getAction().equals(errorAction)){
            try{
                new CallUtils().showAlertAfterDelay(context);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }
    
}
