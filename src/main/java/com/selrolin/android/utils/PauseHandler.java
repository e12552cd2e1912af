/*
 * Handler that holds messages back while no Activity is attached. pause() clears the activity,
 * after which handleMessage stores a copy of each message in a buffer. resume(activity) stores the
 * activity and re-sends the buffered messages in arrival order, so they reach the subclass's
 * processMessage with the current activity.
 */
package com.selrolin.android.utils;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class PauseHandler extends Handler {

    private final List<Message> messageQueueBuffer = Collections.synchronizedList(new ArrayList<Message>());
    private Activity activity;

    public final synchronized void resume(final Activity activity) {
        this.activity = activity;

        // sendMessage only enqueues, so buffered messages are handled after resume returns. If
        // pause comes first, they are buffered again.
        while (messageQueueBuffer.size() > 0) {
            final Message msg = messageQueueBuffer.get(0);
            messageQueueBuffer.remove(0);
            sendMessage(msg);
        }
    }

    public final synchronized void pause() {
        activity = null;
    }

    @Override
    public final synchronized void handleMessage(final Message msg) {

        // While paused, messages are buffered and re-sent on resume
        if (activity == null) {
            // The copy is needed because the Looper recycles msg once handleMessage returns.
            final Message msgCopy = new Message();
            msgCopy.copyFrom(msg);
            messageQueueBuffer.add(msgCopy);
        } else {
            processMessage(activity, msg);
        }
    }

    protected abstract void processMessage(Activity activity, Message msg);
}
