/*
 * Asks a remote listener, through IMessageInterceptListener, whether a newly received SMS may
 * pass, and turns the answer into a status code. The intent that carries the message and a simId
 * come from the Bundle held by the base class. The parsed messages are used only for logging, and
 * the listener receives the whole Bundle. Timeout and completion both forward the result through
 * sendResultToCallback.
 */
package com.mediatek.mom;

import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.util.Log;

import com.mediatek.common.mom.IMessageInterceptListener;

final class MessageInterceptListenerTrigger extends ListenerTriggerBase {

    /**
     * Constructor.
     */
    public MessageInterceptListenerTrigger(int controllerId, int msgId,
                                           IBinder func,
                                           Bundle params, int timeout) {
        super(controllerId, msgId, func, params, timeout);
    }

    /**
     * Constructor with a trigger to trigger item once the listener operation is
     * done.
     */
    public MessageInterceptListenerTrigger(int controllerId, int msgId,
                                           IBinder func, Bundle params,
                                           int timeout, IBinder callback) {
        super(controllerId, msgId, func, params, timeout, callback);
    }

    /**
     * implement of triggerListenerFunc interface.
     */
    @Override
    public int triggerListenerFunc() {
        // This starts true, so a RemoteException from the listener leaves it true and the method
        // returns 0, the same as a passed check.
        boolean isSuccess = true;
        int retval = 0;
        Bundle params = getParams();
        IBinder func = getFunc();

        Intent intent = params.getParcelable("intent");
        // Without an intent the listener is never called, and -1 is returned at once.
        if (intent == null) {
            Log.d("MessageInterceptListenerTrigger", "get intent null");
            return -1;
        }
        // The PDUs are parsed here only to log how many there are. A null result is logged, and
        // the listener is still called.
        SmsMessage[] msgs = Telephony.Sms.Intents.getMessagesFromIntent(intent);

        // getInt gives 0 when the bundle has no simId entry.
        int simId = params.getInt("simId");
        Log.d("MessageInterceptListenerTrigger", "triggerListenerFunc() simId : " + simId);

        if (null == msgs) {
            Log.d("MessageInterceptListenerTrigger", "triggerListenerFunc() empty msgs");
        } else {
            Log.d("MessageInterceptListenerTrigger", "[MoMS >> MoMA] onNewSMSCheck(), new pdu size : "
                    + msgs.length);
        }
        IMessageInterceptListener ml = IMessageInterceptListener.Stub
                .asInterface(func);
        try {
            isSuccess = ml.onNewSMSCheck(params);
            Log.d("MessageInterceptListenerTrigger", "onNewSMSCheck result=" + isSuccess);
        } catch (RemoteException e) {
            Log.e("MessageInterceptListenerTrigger", "onNewSMSCheck() failed!", e);
        }
        if (isSuccess) {
            retval = 0;
        } else {
            retval = -1;
        }
        return retval;
    }

    /**
     * implement of onTriggerListenerTimeout interface.
     */
    @Override
    public void onTriggerListenerTimeout() {
        sendResultToCallback();
    }

    /*
     * implement of onTriggerListenerDone interface.
     */
    @Override
    public void onTriggerListenerDone() {
        sendResultToCallback();
    }

}
