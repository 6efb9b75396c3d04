package com.mivorio.dev526925.app499622;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Parcel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String EXTRA = "com.mivorio.dev526925.app499622.extra.";
    /**
     * Any bytes would do; the download test compares the written file with them exactly.
     */
    private static final byte[] SONG = "ID3 not really a song".getBytes(StandardCharsets.UTF_8);
    /**
     * Uses the reserved .invalid top-level domain, so it never resolves; the tests only put it in
     * the map and never download it.
     */
    private static final String OTHER = "http://example.invalid/other.mp3";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Holds the slow response after its first 8192 bytes until the cancel test or tearDown counts
     * it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * URIs whose cache files tearDown deletes, found again through generateFilePath.
     */
    private final List<String> downloaded = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String base;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port; base is built from the port that was chosen.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> answer(exchange, 200, "audio/mpeg", SONG));
        server.createContext("/page", exchange -> answer(exchange, 200, "text/html; charset=utf-8", SONG));
        server.createContext("/missing", exchange -> answer(exchange, 404, "audio/mpeg", SONG));
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // A length of 0 selects chunked transfer, so the body can go out in pieces with no
            // size announced.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(new byte[8192]);
                // The flush gets the first chunk to the client, so the downloader can read it and
                // reach its cancel check while the rest waits.
                body.flush();
                release.await(10, SECONDS);
                // 64 more chunks of 8192 bytes, 512 KiB, far more than one buffer, so the transfer
                // is still going when the cancel arrives.
                for (int i = 0; i < 64; i++) {
                    body.write(new byte[8192]);
                }
            } catch (InterruptedException | IOException e) {
                // the client went away
            }
        });
        // A thread pool lets the slow handler block without holding up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // STARTUP with start id 1 is the state every test begins from; later intents use id 2 or
        // 3.
        controller = Robolectric.buildService(AudioCacheService.class, new Intent(AudioCacheService.ACTION_STARTUP))
                .create().startCommand(0, 1);
        service = controller.get();
    }

    @After
    public void tearDown() {
        // Frees a slow handler that is still waiting before the server stops.
        release.countDown();
        server.stop(0);
        for (String uri : downloaded) {
            // A new map gives the same path as the service's map, because the path depends only on
            // the URI.
            new File(new AudioCacheMap().generateFilePath(uri)).delete();
        }
    }

    private static void answer(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // Announces the body's exact length, so this response is not chunked.
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String download(String path) throws Exception {
        String uri = base + path;
        downloaded.add(uri);
        // AUTOPLAY is true so the download test can check that the flag reaches the DOWNLOADED
        // broadcast.
        start(new Intent(AudioCacheService.ACTION_DOWNLOAD).putExtra(EXTRA + "FROM_URI", uri)
                .putExtra(EXTRA + "AUTOPLAY", true));
        return uri;
    }

    private void start(Intent intent) throws Exception {
        controller.withIntent(intent).startCommand(0, 2);
        // Every start is followed by ServiceHost.run(), so tests read results only after it
        // returns.
        ServiceHost.run();
    }

    private void saveAs(String fileName) throws Exception {
        start(new Intent(AudioCacheService.ACTION_SAVE_CACHE).putExtra(EXTRA + "FILENAME", fileName));
    }

    /**
     * The newest broadcast that ServiceHost.broadcasts returns for the suffix, or null when there
     * is none.
     */
    private static Intent last(String actionSuffix) {
        List<Intent> sent = ServiceHost.broadcasts(actionSuffix);
        return sent.isEmpty() ? null : sent.get(sent.size() - 1);
    }

    /**
     * Polls every 10 ms for up to 10 seconds, calling ServiceHost.idle() between tries, for
     * results that come from other threads such as a delete task or the downloader worker; returns
     * null on timeout.
     */
    private static Intent await(String actionSuffix) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (last(actionSuffix) == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            ServiceHost.idle();
        }
        return last(actionSuffix);
    }

    /**
     * Counts registered receivers whose class is nested in AudioCacheService; the startup and
     * destroy tests expect 3 and 0.
     */
    private int cacheReceivers() {
        int count = 0;
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            if (wrapper.getBroadcastReceiver().getClass().getName().startsWith("com.mivorio.dev526925.app499622.AudioCacheService$")) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void startupMakesTheMapAndRegistersTheReceivers() {
        assertTrue(service.cacheMap instanceof AudioCacheMap);
        assertEquals(3, cacheReceivers());
    }

    @Test
    public void downloadFetchesTheFileIntoTheCacheAndReportsEachStatus() throws Exception {
        String uri = download("/song.mp3");

        assertEquals(CacheStatus.DOWNLOADED, service.getStatus(uri));
        assertTrue(service.isCached(uri));
        assertEquals(service.generateFilePath(uri), service.getFilePath(uri));
        assertArrayEquals(SONG, Files.readAllBytes(new File(service.getFilePath(uri)).toPath()));
        assertEquals(uri, last("AudioCache.broadcast.DOWNLOADING").getStringExtra(EXTRA + "FROM_URI"));
        assertTrue(last("AudioCache.broadcast.DOWNLOADED").getBooleanExtra(EXTRA + "AUTOPLAY", false));
        List<String> changes = new ArrayList<>();
        for (Intent change : ServiceHost.broadcasts("AudioCache.broadcast.STATUS_CHANGE")) {
            changes.add(change.getStringExtra(EXTRA + "STATUS"));
        }
        // The status changes must arrive in exactly this order, with no repeats, for this one URI.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), changes);
    }

    @Test
    public void aCachedFileIsNotFetchedAgainWithoutOverwrite() throws Exception {
        String uri = download("/song.mp3");

        // The repeat call must succeed without starting any service; the cached file is reported
        // through ALREADY_IN_CACHE with its path, and the status becomes READY.
        assertTrue(service.startDownload(uri, false, true));

        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(service.getFilePath(uri), last("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(CacheStatus.READY, service.getStatus(uri));
    }

    /**
     * A Robolectric shadow that makes NetworkUtils report offline; the test's instrumentedPackages
     * lets it replace the app's own class.
     */
    @Implements(NetworkUtils.class)
    public static class ShadowOffline {
        @Implementation
        public static boolean isNetworkAvailable() {
            return false;
        }
    }

    @Test
    @Config(shadows = ShadowOffline.class, instrumentedPackages = "com.mivorio.dev526925.app499622")
    public void offlineADownloadIsRefusedAndTheMapLeftAlone() {
        // Refused before anything is recorded: no entry is added and no service is started.
        assertFalse(service.startDownload(base + "/song.mp3", false, false));

        assertFalse(service.contains(base + "/song.mp3"));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void anUnacceptableTypeOrAnHttpErrorEndsInError() throws Exception {
        // The ERROR broadcast's FILE extra must hold the content type for the page and the code
        // 404 for the missing file.
        String page = download("/page");
        assertEquals(CacheStatus.ERROR, service.getStatus(page));
        assertTrue(last("AudioCache.broadcast.ERROR").getStringExtra(EXTRA + "FILE").contains("text/html"));

        String missing = download("/missing");
        assertEquals(CacheStatus.ERROR, service.getStatus(missing));
        assertTrue(last("AudioCache.broadcast.ERROR").getStringExtra(EXTRA + "FILE").contains("404"));
        // FileDownloader deletes the partial file on error, so nothing is left at the path.
        assertFalse(new File(service.getFilePath(missing)).exists());
    }

    @Test
    public void cancelDownloadStopsTheRunningTransfer() throws Exception {
        String uri = base + "/slow.mp3";
        downloaded.add(uri);
        // Here FileDownloader is driven by hand: the started intent is taken from the shadow and
        // handled on a separate thread, which leaves this thread free to cancel.
        service.startDownload(uri, false, false);
        Intent download = shadowOf(app).getNextStartedService();
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, download).create().get();
        Thread worker = new Thread(() -> downloader.onHandleIntent(download));
        worker.start();
        // DOWNLOADING is sent before the connection opens, so the cancel may land before or during
        // the first read; both cases end in CANCELLED.
        await("AudioCache.broadcast.DOWNLOADING");

        service.cancelDownload(uri);
        // The CANCEL intent that the service started is passed to onStartCommand directly, which
        // sets cancelledUri from this thread.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // Releasing the server lets a blocked read return, so the worker reaches its cancel check
        // and can be joined.
        release.countDown();
        worker.join(10000);
        // Runs pending work before the status is checked.
        ServiceHost.idle();

        assertEquals(CacheStatus.CANCELLED, service.getStatus(uri));
        assertFalse(new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void deleteRemovesTheFileAndLeavesTheEntryReady() throws Exception {
        String uri = download("/song.mp3");
        String path = service.getFilePath(uri);

        // Started without ServiceHost.run(), so the result is awaited: the delete runs in a
        // FileDeleteTask and reports later.
        controller.withIntent(new Intent(AudioCacheService.ACTION_DELETE).putExtra(EXTRA + "FROM_URI", uri))
                .startCommand(0, 3);

        assertEquals(path, await("AudioCache.broadcast.DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
        assertEquals(CacheStatus.READY, service.getStatus(uri));
    }

    @Test
    public void aFileThatCannotBeDeletedIsReportedAsAnError() throws Exception {
        // A directory with a file inside cannot be removed, so File.delete returns false and the
        // error path runs.
        File folder = temp.newFolder();
        new File(folder, "inside").createNewFile();
        service.setPath(OTHER, folder.getPath());
        service.setAvailable(OTHER, true);

        // deleteItem returns true once the delete has started; the failure arrives later as an
        // ERROR broadcast with the path under FILE, and the entry stays available.
        assertTrue(service.deleteItem(OTHER));

        assertEquals(folder.getPath(), await("AudioCache.broadcast.ERROR").getStringExtra(EXTRA + "FILE"));
        assertTrue(service.isCached(OTHER));
    }

    @Test
    public void saveCacheWritesTheMapToTheDefaultFile() throws Exception {
        service.setItemInfo(OTHER, 100, CacheStatus.DOWNLOADED);

        // There is no FILENAME extra, so the default name, the package followed by _cache.dat, is
        // used.
        start(new Intent(AudioCacheService.ACTION_SAVE_CACHE));

        String name = "com.mivorio.dev526925.app499622_cache.dat";
        assertEquals(name, last("AudioCache.broadcast.SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(new String(Files.readAllBytes(new File(app.getFilesDir(), name).toPath()),
                StandardCharsets.UTF_8).contains("other.mp3"));
    }

    @Test
    public void loadCacheBringsBackTheSavedEntriesAndReportsTheirChanges() throws Exception {
        service.setPath(OTHER, "/cache/other.mp3");
        service.setAvailable(OTHER, true);
        service.setItemInfo(OTHER, 100, CacheStatus.DOWNLOADED);
        saveAs("a.dat");
        // Changed after the save, so the load can be seen restoring DOWNLOADED.
        service.setStatus(OTHER, CacheStatus.ERROR);

        start(new Intent(AudioCacheService.ACTION_LOAD_CACHE).putExtra(EXTRA + "FILENAME", "a.dat"));

        assertEquals("a.dat", last("AudioCache.broadcast.LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(CacheStatus.DOWNLOADED, service.getStatus(OTHER));
        assertEquals("/cache/other.mp3", service.getFilePath(OTHER));
        assertEquals(100, service.getItem(OTHER).progress);
        assertTrue(service.isCached(OTHER));
        // Status changes made after the load must still be broadcast as STATUS_CHANGE.
        service.setStatus(OTHER, CacheStatus.READY);
        ServiceHost.idle();
        assertEquals("READY", last("STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void aMissingCacheFileIsAnErrorAndRepliesForOtherFilesAreIgnored() throws Exception {
        start(new Intent(AudioCacheService.ACTION_LOAD_CACHE).putExtra(EXTRA + "FILENAME", "missing.dat"));
        // A missing file gives ERROR with an empty FILE extra and leaves isLoading false.
        assertEquals("", last("AudioCache.broadcast.ERROR").getStringExtra(EXTRA + "FILE"));
        assertFalse(service.isLoading);

        service.setStatus(OTHER, CacheStatus.QUEUED);
        // A LOADED reply that names c.dat while b.dat is awaited must change nothing: the map
        // keeps OTHER and no AudioCache LOADED follows.
        controller.withIntent(new Intent(AudioCacheService.ACTION_LOAD_CACHE).putExtra(EXTRA + "FILENAME", "b.dat"))
                .startCommand(0, 3);
        app.sendBroadcast(new Intent("com.mivorio.dev526925.app499622.AudioCacheLoader.broadcast.LOADED")
                .putExtra(EXTRA + "FILENAME", "c.dat").putExtra(EXTRA + "AUDIO_CACHE", new AudioCacheMap()));
        ServiceHost.idle();
        assertTrue(service.contains(OTHER));
        assertNull(last("AudioCache.broadcast.LOADED"));
    }

    @Test
    public void selectCacheSavesTheLoadedFileThenLoadsTheSelectedOne() throws Exception {
        // OTHER goes into both saved files; a.dat is then selected and becomes the loaded file.
        service.setStatus(OTHER, CacheStatus.DOWNLOADED);
        saveAs("b.dat");
        saveAs("a.dat");
        service.selectCache("a.dat");
        ServiceHost.run();
        String added = base + "/added.mp3";
        service.setStatus(added, CacheStatus.QUEUED);

        // Selecting b.dat first saves the current map, including added, back to a.dat, then loads
        // b.dat, which never held added.
        service.selectCache("b.dat");
        ServiceHost.run();

        assertEquals("a.dat", last("AudioCache.broadcast.SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals("b.dat", last("AudioCache.broadcast.LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals("b.dat", service.loadedFileName);
        assertFalse(service.contains(added));
        assertTrue(new String(Files.readAllBytes(new File(app.getFilesDir(), "a.dat").toPath()),
                StandardCharsets.UTF_8).contains("added.mp3"));
    }

    @Test
    public void boundClientsReachTheMapAndHearStatusChanges() {
        // onBind returns the ServiceBinder, and its getService must be the same instance the
        // controller created.
        AudioCacheService bound = ((ServiceBinder) controller.bind().get().onBind(new Intent())).getService();
        List<CacheStatus> heard = new ArrayList<>();
        // setItemInfo below reaches this listener once, with QUEUED, because the status changes
        // from NONE.
        bound.setListener((uri, status) -> heard.add(status));

        bound.setItemInfo(OTHER, 50, CacheStatus.QUEUED);

        assertSame(service, bound);
        assertEquals(50, bound.getItem(OTHER).progress);
        assertEquals(List.of(CacheStatus.QUEUED), heard);
    }

    @Test
    public void destroyUnregistersTheReceiversAndSavesTheLoadedCache() throws Exception {
        saveAs("a.dat");
        service.selectCache("a.dat");
        ServiceHost.run();

        // Destroy must unregister all three receivers and start AudioCacheSaver for a.dat, the
        // file selected last.
        controller.destroy();

        assertEquals(0, cacheReceivers());
        Intent save = shadowOf(app).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
        assertEquals("a.dat", save.getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void theMapKeepsItsEntriesThroughAParcel() {
        AudioCacheMap map = new AudioCacheMap();
        map.setPath(OTHER, "/cache/other.mp3");
        map.setAvailable(OTHER, true);
        map.setItemInfo(OTHER, 42, CacheStatus.DOWNLOADED);
        Parcel parcel = Parcel.obtain();
        map.writeToParcel(parcel, 0);
        // Rewinds the parcel so the creator reads from the first written value.
        parcel.setDataPosition(0);

        AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);

        assertEquals("/cache/other.mp3", copy.getFilePath(OTHER));
        assertTrue(copy.isCached(OTHER));
        assertEquals(42, copy.getItem(OTHER).progress);
        assertEquals(CacheStatus.DOWNLOADED, copy.getStatus(OTHER));
    }
}
