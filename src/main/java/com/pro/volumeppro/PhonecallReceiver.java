/*
 * Turns the phone's call-state broadcasts into six call events that a subclass implements.
 * onReceive maps each state extra to a TelephonyManager state constant and passes it to
 * onCallStateChanged. That method compares the state with lastState to tell an answered call from
 * a dialled one, and a missed call from one that ended. The outgoing-call broadcast only stores
 * the dialled number, which the off-hook event after it reports. All history is kept in instance
 * fields, so transitions are seen only when one instance receives the broadcasts in order.
 */
package com.pro.volumeppro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import java.util.Date;

/**
 * Turns the phone-state and outgoing-call broadcasts into call events: an incoming call that
 * rings, is answered and ends, or is missed, and an outgoing call that starts and ends.
 */
public abstract class PhonecallReceiver extends BroadcastReceiver {

    /**
     * Starting at idle makes a first ringing or off-hook broadcast a change, while a first idle
     * broadcast is dropped as a repeat.
     */
    private int lastState = TelephonyManager.CALL_STATE_IDLE;
    /**
     * Replaced on answering, so onIncomingCallEnded gets the time of answering, while onMissedCall
     * gets the time ringing began.
     */
    private Date callStartTime;
    /**
     * Decides, on idle after off-hook, which end callback fires; only off-hook without ringing
     * first clears it.
     */
    private boolean isIncoming;
    /**
     * Later events report this stored number, not the number in their own broadcast.
     */
    private String savedNumber;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
            // The number dialled; the call itself starts with the off-hook state that follows.
            savedNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
            // Returning here leaves lastState unchanged until the off-hook broadcast arrives.
            return;
        }
        // A missing or unknown state matches none of the three branches and changes nothing.
        String stateExtra = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
        if (TelephonyManager.EXTRA_STATE_RINGING.equals(stateExtra)) {
            onCallStateChanged(context, TelephonyManager.CALL_STATE_RINGING, number);
        } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(stateExtra)) {
            onCallStateChanged(context, TelephonyManager.CALL_STATE_OFFHOOK, number);
        } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(stateExtra)) {
            onCallStateChanged(context, TelephonyManager.CALL_STATE_IDLE, number);
        }
    }

    private void onCallStateChanged(Context context, int state, String number) {
        // Repeats are dropped so that no callback fires twice for one call, for example on a
        // second off-hook broadcast.
        if (state == lastState) {
            return;
        }
        switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
                isIncoming = true;
                callStartTime = new Date();
                savedNumber = number;
                onIncomingCallReceived(context, number, callStartTime);
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                // Off hook straight from idle is a call that this phone dialled.
                callStartTime = new Date();
                // Ringing then off-hook is an answer; idle then off-hook is a call placed from
                // this phone.
                if (lastState == TelephonyManager.CALL_STATE_RINGING) {
                    onIncomingCallAnswered(context, savedNumber, callStartTime);
                } else {
                    isIncoming = false;
                    onOutgoingCallStarted(context, savedNumber, callStartTime);
                }
                break;
            case TelephonyManager.CALL_STATE_IDLE:
                // Ringing straight to idle, with no off-hook between, is a missed call.
                if (lastState == TelephonyManager.CALL_STATE_RINGING) {
                    onMissedCall(context, savedNumber, callStartTime);
                } else if (isIncoming) {
                    onIncomingCallEnded(context, savedNumber, callStartTime, new Date());
                } else {
                    onOutgoingCallEnded(context, savedNumber, callStartTime, new Date());
                }
                break;
        }
        // Stored last so that every branch above compares against the previous state.
        lastState = state;
    }

    protected abstract void onIncomingCallReceived(Context context, String number, Date start);

    protected abstract void onIncomingCallAnswered(Context context, String number, Date start);

    protected abstract void onIncomingCallEnded(Context context, String number, Date start, Date end);

    protected abstract void onOutgoingCallStarted(Context context, String number, Date start);

    protected abstract void onOutgoingCallEnded(Context context, String number, Date start, Date end);

    protected abstract void onMissedCall(Context context, String number, Date start);
}
