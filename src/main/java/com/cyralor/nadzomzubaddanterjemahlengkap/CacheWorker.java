package com.cyralor.nadzomzubaddanterjemahlengkap;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Base of the audio cache's worker services. Each runs its requests one at a time on its own
 * thread and answers with local broadcasts "...&lt;Worker&gt;.broadcast.*" that carry the request's
 * extras. As the playlist manager does, it takes "...&lt;Worker&gt;.action.CANCEL" in onStartCommand:
 * the work in hand stops and answers CANCELLED, and the service stops.
 */
abstract class CacheWorker extends IntentService {
    static final String EXTRA = "com.cyralor.nadzomzubaddanterjemahlengkap.extra.";

    private final String name;
    private final String prefix;
    private final boolean foreground;
    private LocalBroadcastManager broadcaster;
    volatile boolean cancelled;

    /** A foreground worker is started with startForegroundService and must show a notification. */
    CacheWorker(String name, boolean foreground) {
        super(name);
        this.name = name;
        this.prefix = "com.cyralor.nadzomzubaddanterjemahlengkap." + name + ".";
        this.foreground = foreground;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        if (foreground) {
            // In AudioCacheService's channel; each worker has a notification id of its own.
            startForeground(name.hashCode(), new NotificationCompat.Builder(this, AudioCacheService.NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.stat_notify_sync)
                    .build());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && (prefix + "action.CANCEL").equals(intent.getAction())) {
            cancelled = true;
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        if (intent == null || (prefix + "action.CANCEL").equals(intent.getAction())) {
            return;
        }
        if (cancelled) {
            send("CANCELLED", intent);
        } else {
            work(intent);
        }
    }

    protected abstract void work(Intent request);

    /** Broadcasts "...&lt;Worker&gt;.broadcast.&lt;event&gt;" with the extras of the given intent. */
    final void send(String event, Intent extras) {
        Intent answer = new Intent(prefix + "broadcast." + event);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtras(extras);
        broadcaster.sendBroadcast(answer);
    }
}
