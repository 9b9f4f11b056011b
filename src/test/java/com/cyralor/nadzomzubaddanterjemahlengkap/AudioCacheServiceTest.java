/*
 * Robolectric tests that drive AudioCacheService through its start commands and its
 * AudioCacheController methods, then check its broadcasts, files and notifications. A loopback
 * HTTP server supplies audio or HTML bodies, and a local broadcast receiver records every
 * AudioCache broadcast together with the download notification's text at that moment. The service
 * hands work to worker services, which Robolectric only records as started. The tests pop those
 * intents with nextStarted and run them in-process with run. Broadcasts and callbacks posted to
 * the main looper are only delivered once a test idles that looper, so each step that expects a
 * broadcast idles it first.
 */
package com.cyralor.nadzomzubaddanterjemahlengkap;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Package prefix shared by every action, broadcast and extra name; X adds the extra namespace,
     * so X + "FILE" names the FILE extra.
     */
    private static final String P = "com.cyralor.nadzomzubaddanterjemahlengkap.";
    private static final String X = P + "extra.";
    /**
     * Body served for every .mp3 request and written by fileOnDisk; byte comparisons against it
     * show that a file holds exactly what was downloaded or written.
     */
    private static final byte[] AUDIO = new byte[20000];

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    /**
     * Text of the download notification, taken each time any broadcast arrives, so the last entry
     * shows what the notification read when the last broadcast arrived.
     */
    private final List<String> notificationTexts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
            // Looked up by the notification's id; nothing is recorded while no such notification
            // is showing.
            Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                    .getNotification(R.id.audio_download_notification);
            if (shown != null) {
                notificationTexts.add(String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT)));
            }
        }
    };
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private HttpServer server;
    /**
     * Accept header of the most recent request, overwritten by each request the server handles.
     */
    private String accept;

    @Before
    public void setUp() throws Exception {
        // Set before the service is built, so any storage-state check made during create or start
        // already sees mounted storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        controller = Robolectric.buildService(AudioCacheService.class, new Intent(P + "AudioCache.action.START"));
        // Creates the service and delivers the START intent with start id 1, as a real start
        // would.
        service = controller.create().startCommand(0, 1).get();
        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        // Registers every AudioCache broadcast the tests read, plus FileDownloader progress, so
        // last can search one combined history.
        for (String name : "STATUS_CHANGE DOWNLOADING DOWNLOADED ALREADY_IN_CACHE DELETED ERROR SAVED LOADED CANCELLED".split(" ")) {
            filter.addAction(P + "AudioCache.broadcast." + name);
        }
        // An intent only matches a filter that lists every category the intent carries, so
        // broadcasts sent with the default category need this entry.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Port 0 lets the system pick a free port; url reads the chosen port back from the
        // server's address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            accept = exchange.getRequestHeaders().getFirst("Accept");
            // The file extension picks both body and content type: .mp3 yields AUDIO as
            // audio/mpeg, anything else a small HTML page as text/html, which is how the
            // refused-download case is produced.
            byte[] body = path.endsWith(".mp3") ? AUDIO : "<html></html>".getBytes();
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html; charset=utf-8");
            // Paths under /missing answer 404 but still send a body, so failure comes from the
            // status code alone.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Sets one byte so the served body differs from a zero-filled array of the same length.
        AUDIO[7] = 7;
    }

    @After
    public void tearDown() {
        // The server stops first, then the receiver is removed before the service is destroyed, so
        // broadcasts sent during destroy are not recorded into the next test's list.
        server.stop(0);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        controller.destroy();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Searches newest first, so repeated broadcasts of one kind yield the latest; returns null
     * when none of that kind arrived.
     */
    private Intent last(String name) {
        for (int i = received.size() - 1; i >= 0; i--) {
            if (received.get(i).getAction().equals(P + "AudioCache.broadcast." + name)) {
                return received.get(i);
            }
        }
        return null;
    }

    /**
     * Pops the oldest intent recorded by startService on the application, or null once the queue
     * is empty; each call consumes one intent.
     */
    private Intent nextStarted() {
        return shadowOf(app).getNextStartedService();
    }

    /** Plays the host for a worker the service started: creates it and hands it the intent. */
    private CacheWorker run(Intent intent, Intent cancel) throws Exception {
        // Resolves the worker class from the intent's component; asSubclass throws if the started
        // service is not a CacheWorker.
        Class<? extends CacheWorker> worker = Class.forName(intent.getComponent().getClassName()).asSubclass(CacheWorker.class);
        CacheWorker created = Robolectric.buildService(worker, intent).create().get();
        // A cancel intent goes through onStartCommand before the job runs, so the worker already
        // holds the cancellation when onHandleIntent starts.
        if (cancel != null) {
            created.onStartCommand(cancel, 0, 1);
        }
        // Runs the job synchronously on the test thread, then idles the main looper so anything
        // the worker posted there is delivered before the caller asserts.
        created.onHandleIntent(intent);
        shadowOf(getMainLooper()).idle();
        return created;
    }

    /**
     * Polls up to 500 times at 10 ms, about 5 seconds, idling the main looper each round so
     * results posted from background threads arrive. The final assert fails the test if the
     * condition never held.
     */
    private void awaitTrue(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Writes AUDIO into a named file in the cache directory, replacing any earlier content, and
     * returns it.
     */
    private File fileOnDisk(String name) throws Exception {
        File file = new File(app.getCacheDir(), name);
        Files.write(file.toPath(), AUDIO);
        return file;
    }

    /**
     * Delivers one action with a single string extra under start id 2, then idles so the resulting
     * broadcasts and started services are recorded.
     */
    private void command(String action, String extra, String value) {
        service.onStartCommand(new Intent(P + "AudioCache.action." + action).putExtra(X + extra, value), 0, 2);
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Registering the map first lets setCurrentFile use it without queuing a loader, so the next
     * started service is the one the test itself triggers.
     */
    private void useRegisteredCache(String fileName) {
        AudioCacheService.registerCache(fileName, new AudioCacheMap(AudioCacheService.defaultCacheSize(), null));
        service.setCurrentFile(fileName, false);
    }

    /**
     * The second start returns 2, Service.START_NOT_STICKY, and the binder hands back the service
     * instance itself.
     */
    @Test
    public void startAndBindHandTheClientTheRunningService() {
        assertEquals(2, service.onStartCommand(new Intent(P + "AudioCache.action.START"), 0, 3));
        @SuppressWarnings("unchecked")
        ServiceBinder<AudioCacheController> binder = (ServiceBinder<AudioCacheController>) service.onBind(new Intent());
        assertSame(service, binder.getService());
    }

    /**
     * Checks that each setter is visible through the getters, that only status changes reach the
     * listener and the broadcast, and what an unknown key reads as.
     */
    @Test
    public void itemSettersAndGettersAgreeAndStatusChangesAreBroadcast() {
        List<CacheItem.Status> heard = new ArrayList<>();
        AudioCacheController cache = service;
        cache.setStatusListener((key, status) -> heard.add(status));
        // Status then status with position: the listener hears both, while the size and flag calls
        // below add nothing to heard.
        cache.setItemStatus("u", CacheItem.Status.QUEUED);
        cache.setItemStatusAt("u", 4, CacheItem.Status.DOWNLOADING);
        cache.setItemSize("u", 321);
        cache.setItemFlag("u", true);
        shadowOf(getMainLooper()).idle();
        CacheItem item = cache.getItem("u");
        assertEquals(CacheItem.Status.DOWNLOADING, item.status);
        assertEquals(4, item.position);
        assertEquals(321, item.size);
        // After the flag is set, the key counts as both cached and downloaded.
        assertTrue(cache.isCached("u") && cache.isDownloaded("u"));
        assertEquals("DOWNLOADING", last("STATUS_CHANGE").getStringExtra(X + "STATUS"));
        assertEquals("u", last("STATUS_CHANGE").getStringExtra(X + "FILE"));
        assertEquals(List.of(CacheItem.Status.QUEUED, CacheItem.Status.DOWNLOADING), heard);
        assertFalse(cache.isCached("other") || cache.isDownloaded("other"));
        // An unknown key reads as a READY item, and the concatenation equals "" only if both its
        // path and its file name are empty.
        assertEquals(CacheItem.Status.READY, cache.getItem("other").status);
        assertEquals("", cache.getCachePath("other") + cache.getFileName("other"));
        // A URL with a query still gets a name ending in .mp3, placed directly in the cache
        // directory.
        String path = service.currentCache.generateFileName("http://h/x.mp3?a=1");
        service.currentCache.setPath("u", path);
        assertEquals(path, cache.getCachePath("u"));
        assertTrue(cache.getFileName("u").endsWith(".mp3"));
        assertEquals(cache.getCacheDirectory(), new File(path).getParent());
    }

    /**
     * Runs one full download: Accept header, progress and done broadcasts, file content,
     * notification text, autoplay intent, leaving the foreground, and the save that follows.
     */
    @Test
    public void downloadFetchesTheFileShowsProgressAutoplaysAndSavesTheChangedCache() throws Exception {
        useRegisteredCache("current");
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        String uri = url("/a.mp3");
        // True when the download was queued; the worker intent it started is taken and run on the
        // next line.
        assertTrue(service.download(uri, false, true, autoplay));
        run(nextStarted(), null);
        assertEquals("audio/*", accept);
        assertNotNull(last("DOWNLOADING"));
        String path = last("DOWNLOADED").getStringExtra(X + "TO_PATH");
        assertEquals(service.getCachePath(uri), path);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isDownloaded(uri));
        // The notification's final text is the name of the downloaded file.
        assertEquals(new File(path).getName(), notificationTexts.get(notificationTexts.size() - 1));
        // The autoplay PendingIntent is the first broadcast sent through the application once the
        // download finishes.
        assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());
        // The cache changed, so a saver for the current file name is queued after the download
        // worker.
        Intent save = nextStarted();
        assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
        assertEquals("current", save.getStringExtra(X + "FILENAME"));
    }

    /**
     * A 404 and an HTML body both end in ERROR with no file left behind. A download aimed at an
     * existing file is refused with a "Not overwriting" message and leaves that file intact.
     */
    @Test
    public void failedOrRefusedDownloadIsAnError() throws Exception {
        for (String path : new String[] {"/missing.mp3", "/page.html"}) {
            received.clear();
            service.downloadSimple(url(path));
            run(nextStarted(), null);
            assertNotNull(last("ERROR"));
            assertEquals(CacheItem.Status.ERROR, service.getItem(url(path)).status);
            assertFalse(new File(service.getCachePath(url(path))).exists());
        }
        File existing = fileOnDisk("existing.mp3");
        service.downloadSimple(url("/c.mp3"));
        // Replaces the target path in the worker intent with a file that already exists on disk.
        run(nextStarted().putExtra(X + "TO_PATH", existing.getPath()), null);
        assertTrue(last("ERROR").getStringExtra(X + "ERROR_MESSAGE").startsWith("Not overwriting"));
        assertArrayEquals(AUDIO, Files.readAllBytes(existing.toPath()));
    }

    /**
     * A key whose file is still on disk answers ALREADY_IN_CACHE with that path, stays READY and
     * starts no worker. An empty URI is rejected, and no download notification is shown.
     */
    @Test
    public void downloadOfAFileStillOnDiskAnswersAlreadyInCache() throws Exception {
        File file = fileOnDisk("kept.mp3");
        service.currentCache.setPath("u", file.getPath());
        service.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(X + "FROM_URI", "u"), 0, 2);
        shadowOf(getMainLooper()).idle();
        assertEquals(file.getPath(), last("ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
        assertEquals(CacheItem.Status.READY, service.getItem("u").status);
        assertNull(nextStarted());
        assertFalse(service.downloadSimple(""));
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification));
    }

    /**
     * Deleting a cached file removes it and resets the item to READY. A path that cannot be
     * deleted broadcasts ERROR with the localized message.
     */
    @Test
    public void deleteRemovesTheFileOrReportsWhyNot() throws Exception {
        File file = fileOnDisk("gone.mp3");
        service.currentCache.setPath("u", file.getPath());
        service.setItemFlag("u", true);
        command("DELETE", "FROM_URI", "u");
        awaitTrue(() -> last("DELETED") != null);
        assertFalse(file.exists() || service.isDownloaded("u"));
        assertEquals(CacheItem.Status.READY, service.getItem("u").status);
        // Returns false for a key that has no cache entry.
        assertFalse(service.deleteCached("unknown"));

        // A directory that still has a child, so deleting its path fails.
        File stuck = new File(app.getCacheDir(), "dir");
        assertTrue(new File(stuck, "inside").mkdirs());
        service.currentCache.setPath("d", stuck.getPath());
        command("DELETE", "FROM_URI", "d");
        awaitTrue(() -> last("ERROR") != null);
        assertEquals(app.getString(R.string.unable_to_delete_file, stuck.getPath()),
                last("ERROR").getStringExtra(X + "ERROR_MESSAGE"));
    }

    /**
     * Reading oldest and then used makes used the more recent. Adding defaultCacheSize() - 1 more
     * keys brings the count to size + 1; for size n that is 2 + (n - 1) = n + 1, so exactly one
     * entry, oldest, is evicted and its file deleted.
     */
    @Test
    public void cacheBeyondItsSizeDeletesTheLeastRecentlyUsedFile() throws Exception {
        File oldest = fileOnDisk("oldest.mp3");
        service.currentCache.setPath("oldest", oldest.getPath());
        service.currentCache.setPath("used", fileOnDisk("used.mp3").getPath());
        service.getCachePath("oldest");
        service.getCachePath("used");
        for (int i = 0; i < AudioCacheService.defaultCacheSize() - 1; i++) {
            service.setItemStatus("new" + i, CacheItem.Status.READY);
        }
        // The eviction's delete runs off the main thread, so the test polls for its broadcast.
        awaitTrue(() -> last("DELETED") != null);
        assertEquals("oldest", last("DELETED").getStringExtra(X + "FROM_URI"));
        assertFalse(oldest.exists() || service.isCached("oldest"));
        assertTrue(service.isCached("used"));
    }

    /**
     * A saved cache can be read back by a new map from the app's files directory. An
     * ONLY_IF_CHANGED save right after that save starts no worker.
     */
    @Test
    public void saveWritesTheCacheFileUnlessNothingChanged() throws Exception {
        service.setItemStatus("u", CacheItem.Status.QUEUED);
        command("SAVE_CACHE", "FILENAME", "saved");
        run(nextStarted(), null);
        assertEquals("saved", last("SAVED").getStringExtra(X + "FILENAME"));
        AudioCacheMap read = new AudioCacheMap(10, null);
        read.load(app.getFileStreamPath("saved"));
        assertEquals(CacheItem.Status.QUEUED, read.getItem("u").status);

        service.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(X + "FILENAME", "saved")
                .putExtra(X + "ONLY_IF_CHANGED", true), 0, 3);
        assertNull(nextStarted());
    }

    /**
     * Switching files queues a loader that merges the file's entries with items set in memory
     * meanwhile. A missing file reports ERROR with an empty FILE extra, and a file without
     * tab-separated lines reports ERROR. A load asked for while a save is queued only starts once
     * that save has run.
     */
    @Test
    public void switchingLoadsTheFileMergesWhatIsInMemoryAndWaitsForASave() throws Exception {
        AudioCacheMap onDisk = new AudioCacheMap(10, null);
        onDisk.setFlag("fromFile", true);
        onDisk.save(app.getFileStreamPath("switched"));
        // Items set right after the switch and before the loader runs must survive the merge.
        service.setCurrentFile("switched", false);
        service.setItemStatus("inMemory", CacheItem.Status.QUEUED);
        run(nextStarted(), null);
        assertEquals("switched", last("LOADED").getStringExtra(X + "FILENAME"));
        assertTrue(service.isDownloaded("fromFile") && service.isCached("inMemory"));

        command("LOAD_CACHE", "FILENAME", "absent");
        run(nextStarted(), null);
        assertEquals("", last("ERROR").getStringExtra(X + "FILE"));
        Files.write(app.getFileStreamPath("unreadable").toPath(), "no tabs here\n".getBytes());
        received.clear();
        command("LOAD_CACHE", "FILENAME", "unreadable");
        run(nextStarted(), null);
        assertNotNull(last("ERROR"));

        command("SAVE_CACHE", "FILENAME", "switched");
        command("LOAD_CACHE", "FILENAME", "later");
        // Only the saver was started; the loader for "later" waits until the save completes.
        Intent save = nextStarted();
        assertNull(nextStarted());
        run(save, null);
        assertEquals("later", nextStarted().getStringExtra(X + "FILENAME"));
    }

    /**
     * A loader with MERGE_AND_DELETE merges the other file into the current map, which stays the
     * registered "current" cache. No cache is registered as "other", the file is deleted in the
     * background, and a notfound preference is recorded for its name.
     */
    @Test
    public void mergeAndDeleteFoldsAnotherFileIntoTheCurrentCache() throws Exception {
        useRegisteredCache("current");
        service.setItemFlag("mine", true);
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setFlag("theirs", true);
        File otherFile = app.getFileStreamPath("other");
        other.save(otherFile);
        run(new Intent(app, AudioCacheLoader.class).putExtra(X + "FILENAME", "other")
                .putExtra(X + "MERGE_AND_DELETE", true), null);
        assertEquals("other", last("LOADED").getStringExtra(X + "FILENAME"));
        assertTrue(service.isDownloaded("mine") && service.isDownloaded("theirs"));
        assertSame(service.currentCache, AudioCacheService.getCache("current"));
        assertNull(AudioCacheService.getCache("other"));
        awaitTrue(() -> !otherFile.exists());
        assertTrue(app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_other", false));
    }

    /**
     * The current file changes while a download is still queued. On finishing, the worker
     * broadcasts no DOWNLOADED and queues an updater instead, which writes the entry into the
     * first file's saved cache. The cache now current never gets the entry.
     */
    @Test
    public void downloadForAFileNoLongerCurrentIsRecordedThereByTheUpdater() throws Exception {
        useRegisteredCache("first");
        String uri = url("/b.mp3");
        service.downloadSimple(uri);
        Intent download = nextStarted();
        useRegisteredCache("second");
        run(download, null);
        assertNull(last("DOWNLOADED"));
        Intent update = nextStarted();
        assertEquals(P + "AudioCacheUpdater.action.SET_DOWNLOADED", update.getAction());
        run(update, null);
        assertEquals(uri, last("DOWNLOADED").getStringExtra(X + "FROM_URI"));
        AudioCacheMap first = new AudioCacheMap(10, null);
        first.load(app.getFileStreamPath("first"));
        assertTrue(first.isDownloaded(uri));
        assertFalse(service.isCached(uri));
    }

    /**
     * A cancel delivered before each job (download, load, save) gives a CANCELLED status or a
     * CANCELLED broadcast, and a cancelled save writes no file.
     */
    @Test
    public void cancelledWorkIsReportedAsCancelled() throws Exception {
        service.downloadSimple("http://127.0.0.1:1/c.mp3");
        run(nextStarted(), new Intent(P + "FileDownloader.action.CANCEL"));
        assertEquals(CacheItem.Status.CANCELLED, service.getItem("http://127.0.0.1:1/c.mp3").status);

        new AudioCacheMap(10, null).save(app.getFileStreamPath("cancelled"));
        command("LOAD_CACHE", "FILENAME", "cancelled");
        run(nextStarted(), new Intent(P + "AudioCacheLoader.action.CANCEL"));
        assertEquals("cancelled", last("CANCELLED").getStringExtra(X + "FILENAME"));

        received.clear();
        command("SAVE_CACHE", "FILENAME", "cancelledSave");
        run(nextStarted(), new Intent(P + "AudioCacheSaver.action.CANCEL"));
        assertEquals("cancelledSave", last("CANCELLED").getStringExtra(X + "FILENAME"));
        assertFalse(app.getFileStreamPath("cancelledSave").exists());
    }
}
