// Stand-in for the outside legacy push helper: base of the app's push service, handing each intent to its callbacks.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * ACTION_REGISTRATION carries "registration_id", "unregistered" or "error"; ACTION_RECEIVE is a
 * message, or with "message_type" = "deleted_messages" and "total_deleted" a count of dropped ones.
 */
public abstract class GCMBaseIntentService extends IntentService {

    public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    protected GCMBaseIntentService() {
        super("GCMBaseIntentService");
    }

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected abstract void onError(Context context, String errorId);

    protected void onDeletedMessages(Context context, int total) {
    }

    /** Whether to retry after a recoverable error. */
    protected boolean onRecoverableError(Context context, String errorId) {
        return true;
    }

    protected String[] getSenderIds(Context context) {
        return new String[0];
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        if (ACTION_REGISTRATION.equals(intent.getAction())) {
            if (intent.hasExtra("error"))
                onError(this, intent.getStringExtra("error"));
            else if (intent.hasExtra("unregistered"))
                onUnregistered(this, intent.getStringExtra("unregistered"));
            else
                onRegistered(this, intent.getStringExtra("registration_id"));
        } else if (ACTION_RECEIVE.equals(intent.getAction())) {
            if ("deleted_messages".equals(intent.getStringExtra("message_type")))
                onDeletedMessages(this, Integer.parseInt(intent.getStringExtra("total_deleted")));
            else
                onMessage(this, intent);
        }
    }
}
