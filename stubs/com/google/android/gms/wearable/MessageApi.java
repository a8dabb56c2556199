// Stand-in for Play services' com.google.android.gms.wearable.MessageApi: hands each message to the other side
// of the in-process pair, on the main looper (routing described in Wearable).
package com.google.android.gms.wearable;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Listeners stay in these maps for the life of the process, and each hears only clients of its own
 * Application; sendMessage answers status 4000 for any node id but the other side's fixed one.
 */
public class MessageApi {
    private static final int TARGET_NODE_NOT_CONNECTED = 4000;
    // each listener with the application of the client that added it
    private final Map<MessageListener, Context> mPhoneListeners = new ConcurrentHashMap<MessageListener, Context>();
    private final Map<MessageListener, Context> mWatchListeners = new ConcurrentHashMap<MessageListener, Context>();

    MessageApi() {
    }

    public PendingResult<SendMessageResult> sendMessage(GoogleApiClient client, String nodeId, String path,
                                                        byte[] data) {
        final boolean toWatch = !Wearable.isWatch(client);
        if (!Wearable.otherNode(client).getId().equals(nodeId)) {
            return new PendingResult<SendMessageResult>(() -> new Status(TARGET_NODE_NOT_CONNECTED));
        }
        final MessageEvent event = new MessageEvent(path, data);
        final Context context = client.getContext();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (Map.Entry<MessageListener, Context> listener
                        : (toWatch ? mWatchListeners : mPhoneListeners).entrySet()) {
                    if (listener.getValue() == context.getApplicationContext()) {
                        listener.getKey().onMessageReceived(event);
                    }
                }
                if (!toWatch) {
                    context.startService(new Intent(WearableListenerService.BIND_LISTENER_INTENT_ACTION)
                            .setPackage(context.getPackageName())
                            .putExtra(WearableListenerService.EXTRA_PATH, event.getPath())
                            .putExtra(WearableListenerService.EXTRA_DATA, event.getData()));
                }
            }
        });
        return new PendingResult<SendMessageResult>(() -> Status.RESULT_SUCCESS);
    }

    public PendingResult<Status> addListener(GoogleApiClient client, MessageListener listener) {
        (Wearable.isWatch(client) ? mWatchListeners : mPhoneListeners)
                .put(listener, client.getContext().getApplicationContext());
        return new PendingResult<Status>(Status.RESULT_SUCCESS);
    }

    public interface MessageListener {
        void onMessageReceived(MessageEvent messageEvent);
    }

    public interface SendMessageResult extends Result {
    }
}
