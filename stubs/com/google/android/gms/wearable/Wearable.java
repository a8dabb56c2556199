// Stand-in for Play services' com.google.android.gms.wearable.Wearable: a plain in-process Wearable layer for
// one phone and one watch that live in the same process (this app holds both sides).
// - Sides: a client belongs to the watch when the Context given to GoogleApiClient.Builder is an Activity whose
//   class name contains "Wear" (AppSplashWear); every other client (AppMain, WearListenerService, ...) is the
//   phone's.
// - Nodes: the phone is node "phone", the watch node "watch". They are always paired and connected, so
//   NodeApi.getConnectedNodes answers the other side's node and no NodeListener event ever fires. The pair is
//   one Application: a listener hears only clients of the Application its own client had (so those of an
//   earlier Robolectric test hear nothing).
// - Messages (MessageApi.sendMessage) are delivered on the main looper. Phone -> watch: to the MessageListeners
//   that watch clients added. Watch -> phone: to the MessageListeners that phone clients added and, as Play
//   services does on a device, to the app's WearableListenerService: the stand-in calls
//   context.startService(new Intent(WearableListenerService.BIND_LISTENER_INTENT_ACTION).setPackage(package)
//   with extras "path" and "data"), and WearableListenerService.onStartCommand turns that Intent into
//   onMessageReceived. Under Robolectric nothing starts a service by itself: a test takes the Intent
//   (ShadowApplication.getNextStartedService) and starts the service with it.
package com.google.android.gms.wearable;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public class Wearable {
    public static final Api<Void> API = new Api<Void>();
    public static final NodeApi NodeApi = new NodeApi();
    public static final MessageApi MessageApi = new MessageApi();

    static final Node PHONE = new Node("phone");
    static final Node WATCH = new Node("watch");

    static boolean isWatch(GoogleApiClient client) {
        Context context = client.getContext();
        return context instanceof Activity && context.getClass().getName().contains("Wear");
    }

    static Node otherNode(GoogleApiClient client) {
        return isWatch(client) ? PHONE : WATCH;
    }
}
