/*
 * Runs an Android service that keeps an in-memory cache map of audio items, starts helper services
 * to download files and to save or load that map, and listens for their result broadcasts. Start
 * commands are routed to download, delete, save and load, and the three registered receivers
 * update item statuses in the map before rebroadcasting app-level events. The fields
 * saving/savingFile, loading/loadingFile and pendingLoadFile are shared between the starters and
 * the receivers. A load that is requested while a save runs is deferred until the saver reports
 * saved, cancelled or error. Bound clients use the CacheStore methods, which delegate to cacheMap
 * and return empty, false or NONE defaults once onDestroy has set it to null.
 */
package com.pritarex.racecarsounds;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Acts as a CacheStore by forwarding every interface call to cacheMap, so the map can be replaced
 * on load without clients rebinding.
 */
public class AudioCacheService extends Service implements CacheStore {

    /**
     * Each of the three receivers is created and registered once in onCreate, then unregistered
     * and nulled in onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * startSaving sets this pair, and any saver outcome for the same name clears it; while saving
     * is true, startLoading defers loads.
     */
    private boolean saving;
    private String savingFile;
    /**
     * startLoading sets this pair, and only loader broadcasts whose file name equals loadingFile
     * clear it; results for other names are ignored.
     */
    private boolean loading;
    private String loadingFile;
    /**
     * Holds the name of the last cache file whose load completed; onDestroy saves the map back
     * under it, and an empty value makes that final save a no-op.
     */
    String loadedFile = "";
    /**
     * Holds the load deferred during a save; only the latest request is kept, so a second deferred
     * load overwrites the first.
     */
    String pendingLoadFile = "";
    /**
     * Replaced wholesale by the map delivered in a LOADED broadcast, and nulled in onDestroy.
     */
    CacheStore cacheMap = new AudioCacheMap();
    /**
     * This is the external listener set through setListener; the map itself holds only the wrapper
     * below, which forwards to this field.
     */
    private CacheListener listener;
    private final Handler handler = new Handler();

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind creates a new ServiceBinder around this service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind, rather than onBind, when clients bind
        // again later.
        return true;
    }

    @Override
    public void onCreate()  {
        // Initialised before anything else because download and deleteCachedFile both consult
        // NetworkUtils.isAvailable.
        NetworkUtils.init(this);
        // Ensure cache is valid
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap();
        }
        // The wrapper turns every map status change into a STATUS_CHANGE broadcast and then
        // notifies the external listener if one is set; an identical wrapper is installed again
        // when a loaded map replaces this one.
        cacheMap.setListener(new CacheListener() {
            @Override
            public void onStatusChanged(String f, CacheItem.Status newStatus) {
                broadcastStatus(f, newStatus);
                if (listener != null) {
                    listener.onStatusChanged(f, newStatus);
                }
            }
        });
        // The null guards keep a receiver from being registered twice for one instance.
        if (downloaderReceiver == null) {
            // The action strings here must match the ones compared in
            // FileDownloaderReceiver.onReceive, or those results are never seen.
            IntentFilter filter = new IntentFilter("com.pritarex.racecarsounds.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.pritarex.racecarsounds.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.pritarex.racecarsounds.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.pritarex.racecarsounds.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pritarex.racecarsounds.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.pritarex.racecarsounds.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.pritarex.racecarsounds.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                // Save tracking starts out cleared, so the first startSaving is not blocked by the
                // name check.
                saving = false;
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pritarex.racecarsounds.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.pritarex.racecarsounds.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.pritarex.racecarsounds.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                loadingFile = "";
            }
        }
    }

    /**
     * API 33 (TIRAMISU) and newer accept an export flag, and RECEIVER_NOT_EXPORTED stops
     * broadcasts from other apps from reaching these receivers; older versions use the
     * two-argument overload.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Handles results from AudioCacheLoader, but only for the file currently being loaded. For
     * example, with loadingFile "a.dat", a LOADED broadcast for "b.dat" changes nothing.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pritarex.racecarsounds.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String file = intent.getStringExtra(EXTRA_FILENAME);
                if (file != null && file.equals(loadingFile)) {
                    loadedFile = file;
                    // The whole map is swapped for the one carried in the intent, so the status
                    // wrapper has to be attached to the new object below.
                    cacheMap = (AudioCacheMap) intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
                    // Drops a pending request for the same file, so it is not loaded a second time
                    // after a save.
                    if (file.equals(pendingLoadFile)) {
                        pendingLoadFile = "";
                    }
                    cacheMap.setListener(new CacheListener() {
                        @Override
                        public void onStatusChanged(String f, CacheItem.Status newStatus) {
                            broadcastStatus(f, newStatus);
                            if (listener != null) {
                                listener.onStatusChanged(f, newStatus);
                            }
                        }
                    });
                    // Clients are told before the loading state is cleared; any outcome ends with
                    // loading false and loadingFile empty.
                    broadcastLoaded(file);
                    loading = false;
                    loadingFile = "";
                }
            } else if ("com.pritarex.racecarsounds.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra(EXTRA_FILENAME);
                if (file != null && file.equals(loadingFile)) {
                    broadcastCancelled(file);
                    loading = false;
                    loadingFile = "";
                }
            } else if ("com.pritarex.racecarsounds.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra(EXTRA_FILENAME);
                if (file != null && file.equals(loadingFile)) {
                    // The no-argument form sends an empty EXTRA_FILE, so clients cannot tell which
                    // load failed.
                    broadcastError();
                    loading = false;
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results for the current savingFile. Every outcome (saved, cancelled
     * or error) ends the save and then starts any load that was deferred while it ran.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pritarex.racecarsounds.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String file = intent.getStringExtra(EXTRA_FILENAME);
                if (file != null && file.equals(savingFile)) {
                    broadcastSaved(file);
                    saving = false;
                    savingFile = "";
                    // saving was cleared first, so startLoading issues the load instead of
                    // deferring it again. pendingLoadFile is still emptied afterwards, because
                    // startLoading returns without clearing it when that name is already loading.
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        startLoading(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            } else if ("com.pritarex.racecarsounds.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra(EXTRA_FILENAME);
                if (file != null && file.equals(savingFile)) {
                    broadcastCancelled(file);
                    saving = false;
                    savingFile = "";
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        startLoading(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            } else if ("com.pritarex.racecarsounds.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra(EXTRA_FILENAME);
                if (file != null && file.equals(savingFile)) {
                    broadcastError();
                    saving = false;
                    savingFile = "";
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        startLoading(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // ACTION_START and ACTION_SET_ITEM do no work here; starting the service only ensures that
        // onCreate has registered the receivers.
        final String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // Nothing to do
        } else if (action.equals(ACTION_START_DOWNLOAD)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            // Missing overwrite and auto-play extras default to false.
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTO_PLAY, false);
            download(fromUri, overwrite, autoPlay);
        } else if (action.equals(ACTION_DELETE_FILE)) {
            final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCachedFile(fromUri);
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing or empty filename falls back to CACHE_FILENAME, and the same rule applies
            // to loading below.
            if (filename == null || filename.length() == 0) {
                filename = CACHE_FILENAME;
            }
            startSaving(filename);
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename == null || filename.length() == 0) {
                filename = CACHE_FILENAME;
            }
            startLoading(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // Nothing to do
        }
        // Do not restart the service if killed by system
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered before the final save is started, so that save's result
        // broadcast is never handled by this instance.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }
        // Save the loaded cache before the service goes away
        startSaving(loadedFile);
        if (cacheMap != null) {
            // The listener is detached before the map is dropped, so the map no longer calls back
            // into this service.
            cacheMap.setListener(null);
        }
        // From here on, every CacheStore method returns its fallback value.
        cacheMap = null;
    }

    /**
     * Tracks FileDownloader progress only for URIs already in the map; other URIs are ignored, so
     * a download must be started through download(), which sets a status first.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pritarex.racecarsounds.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && cacheMap.contains(fromUri)) {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    broadcastDownloading(fromUri, toPath);
                }
            }
            if ("com.pritarex.racecarsounds.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && cacheMap.contains(fromUri)) {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    // The item is flagged downloaded before its status becomes DOWNLOADED, so the
                    // later in-cache check in download() can succeed.
                    cacheMap.setDownloaded(fromUri, true);
                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                    // autoPlay travels from download() through the downloader intent and back in
                    // this broadcast, so clients know whether to play right away.
                    boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTO_PLAY, false);
                    broadcastDownloaded(fromUri, toPath, autoPlay);
                }
            } else if ("com.pritarex.racecarsounds.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && cacheMap.contains(fromUri)) {
                    // A cancel only updates the item status, and no separate app broadcast is sent
                    // from here.
                    cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                }
            } else if ("com.pritarex.racecarsounds.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && cacheMap.contains(fromUri)) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    // When the downloader supplies a message, it is forwarded together with the
                    // URI; otherwise the generic error with an empty file is sent.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastError(fromUri, errorMessage);
                    } else {
                        broadcastError();
                    }
                }
            }
        }
    }

    // CacheStore implementation

    @Override
    public final CacheItem getItem(final String f) {
        // cacheMap is null only after onDestroy; each accessor then returns an empty item, empty
        // path, false or NONE instead of throwing.
        if (cacheMap != null) {
            return cacheMap.getItem(f);
        } else {
            return CacheItem.empty();
        }
    }

    @Override
    public final String getCachePath() {
        if (cacheMap != null) {
            return cacheMap.getCachePath();
        } else {
            return "";
        }
    }

    @Override
    public final void setListener(final CacheListener listener) {
        // Only the field is replaced, and the wrapper already on the map reads it on each change,
        // so swapping listeners needs no map call.
        this.listener = listener;
    }

    @Override
    public final void setProgress(final String f, final int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(f, progress);
        }
    }

    @Override
    public final void setItemStatus(final String f, final int progress, final CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setItemStatus(f, progress, status);
        }
    }

    @Override
    public final void setStatus(final String f, final CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(f, status);
        }
    }

    @Override
    public final void setPath(final String f, final String path) {
        if (cacheMap != null) {
            cacheMap.setPath(f, path);
        }
    }

    @Override
    public final void setDownloaded(final String f, final boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(f, downloaded);
        }
    }

    @Override
    public final boolean contains(final String f) {
        if (cacheMap != null) {
            return cacheMap.contains(f);
        } else {
            return false;
        }
    }

    @Override
    public final boolean isDownloaded(final String f) {
        if (cacheMap != null) {
            return cacheMap.isDownloaded(f);
        } else {
            return false;
        }
    }

    @Override
    public final CacheItem.Status getStatus(final String f) {
        if (cacheMap != null) {
            return cacheMap.getStatus(f);
        } else {
            return CacheItem.Status.NONE;
        }
    }

    @Override
    public final String getFilePath(final String f) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(f);
        } else {
            return "";
        }
    }

    @Override
    public final String getTempPath(final String f) {
        if (cacheMap != null) {
            return cacheMap.getTempPath(f);
        } else {
            return "";
        }
    }

    @Override
    public final String createFilePath(final String f) {
        if (cacheMap != null) {
            return cacheMap.createFilePath(f);
        } else {
            return "";
        }
    }

    // Actions

    public final boolean deleteCachedFile(final String fromUri) {
        // Returns false when the map is gone, the URI is empty, the network is reported
        // unavailable or the item is not flagged downloaded. Otherwise it returns true, which
        // means the request was accepted, not that the file is gone.
        if (cacheMap != null && fromUri != null && fromUri.length() > 0 &&
                NetworkUtils.isAvailable() && cacheMap.isDownloaded(fromUri)) {
            final String filePath = cacheMap.getFilePath(fromUri);
            // An empty stored path leaves the item untouched but still returns true.
            if (filePath != null && filePath.length() > 0) {
                final File file = new File(filePath);
                if (file.exists()) {
                    // The map is updated only in the callback, once the task reports whether
                    // deletion succeeded; on failure the status is left as it was and an error
                    // naming the path is broadcast.
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onResult(boolean deleted) {
                            if (deleted) {
                                cacheMap.setDownloaded(fromUri, false);
                                cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                                broadcastDeleted(fromUri, filePath);
                            } else {
                                broadcastError(fromUri, getString(R.string.unable_to_delete_file, filePath));
                            }
                        }
                    });
                    deleteTask.execute(filePath);
                } else {
                    // If the file is already missing on disk, the flags are reset to match, with
                    // no DELETED broadcast.
                    cacheMap.setDownloaded(fromUri, false);
                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Returns true when the item is served from cache or a download is started. It returns false
     * when the map is gone, the URI is empty, or the network is unavailable and no cached copy
     * exists.
     */
    public final boolean download(final String fromUri, final boolean overwrite, final boolean autoPlay) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // An item flagged downloaded whose file is missing from disk falls through to a fresh
            // download, and so does any call with overwrite set.
            if (!overwrite && cacheMap.isDownloaded(fromUri)) {
                // In memory and marked as downloaded. Check for file existence
                final String filePath = cacheMap.getFilePath(fromUri);
                if (new File(filePath).exists()) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromUri, filePath, autoPlay);
                    return true;
                }
            }
            if (NetworkUtils.isAvailable()) {
                // The item is QUEUED before the downloader starts; later DOWNLOADING and
                // DOWNLOADED statuses come from FileDownloaderReceiver.
                cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
                // The cache directory is created first so the downloader has a place to write the
                // new path.
                new File(cacheMap.getCachePath()).mkdirs();
                // The new path is stored on the item, and TO_PATH below reads it back through
                // getFilePath.
                String toPath = cacheMap.createFilePath(fromUri);
                cacheMap.setPath(fromUri, toPath);
                Intent dli = new Intent(AudioCacheService.this, FileDownloader.class);
                dli.putExtra(EXTRA_FROM_URI, fromUri);
                dli.putExtra(EXTRA_TO_PATH, cacheMap.getFilePath(fromUri));
                dli.putExtra("com.pritarex.racecarsounds.extra.ACCEPT_HEADER", "audio/*");
                dli.putExtra(EXTRA_AUTO_PLAY, autoPlay);
                // The caller's overwrite flag only decides whether the in-cache shortcut above is
                // taken; the downloader always receives false.
                dli.putExtra(EXTRA_OVERWRITE, false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                dli.putStringArrayListExtra("com.pritarex.racecarsounds.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(dli);
                return true;
            }
        }
        return false;
    }

    /**
     * Saves the cache to filename.
     */
    final void startSaving(final String filename) {
        // Null or empty names, a null map, or a save already running under the same name are
        // ignored. Two default saves in a row start one saver; a save under a different name does
        // start, and it moves savingFile, so the first save's result is then ignored.
        if (filename != null && filename.length() > 0 && cacheMap != null &&
                !filename.equals(savingFile)) {
            Intent sci = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            // The cast requires cacheMap to be an AudioCacheMap; in this code it is only ever
            // assigned AudioCacheMap instances.
            sci.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap)cacheMap);
            sci.putExtra(EXTRA_FILENAME, filename);
            // The state is set before startService, so a save request that arrives next with the
            // same name is dropped.
            saving = true;
            savingFile = filename;
            startService(sci);
        }
    }

    /**
     * Loads filename into cache.
     */
    final void startLoading(final String filename) {
        // The guards match startSaving. For example, calling startLoading("x") during a save only
        // records "x", and the saver receiver later calls startLoading("x") again once saving is
        // false.
        if (filename != null && filename.length() > 0 && cacheMap != null &&
                !filename.equals(loadingFile)) {
            // While a save runs, the load waits in pendingLoadFile until the save ends.
            if (saving) {
                pendingLoadFile = filename;
                return;
            }
            Intent lci = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            lci.putExtra(EXTRA_FILENAME, filename);
            loading = true;
            loadingFile = filename;
            startService(lci);
            // A load that starts directly also satisfies any identical pending request.
            if (filename.equals(pendingLoadFile)) {
                pendingLoadFile = "";
            }
        }
    }

    /**
     * Each broadcast helper sends an implicit broadcast in the default category with the URI or
     * file extras clients need; the DELETED broadcast carries the removed file path as TO_PATH.
     */
    void broadcastDeleted(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        sendBroadcast(intent);
    }

    void broadcastDownloading(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        sendBroadcast(intent);
    }

    void broadcastDownloaded(final String fromUri, final String toPath, final boolean autoPlay) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        intent.putExtra(EXTRA_AUTO_PLAY, autoPlay);
        sendBroadcast(intent);
    }

    void broadcastAlreadyInCache(final String fromUri, final String toPath, final boolean autoPlay) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        intent.putExtra(EXTRA_AUTO_PLAY, autoPlay);
        sendBroadcast(intent);
    }

    /**
     * An empty EXTRA_FILE marks an error not tied to one item, as with loader, saver and
     * message-less download failures.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        sendBroadcast(intent);
    }

    void broadcastError(final String file) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, file);
        sendBroadcast(intent);
    }

    /**
     * The item URI goes under EXTRA_FILE rather than EXTRA_FROM_URI, matching the other error and
     * status broadcasts.
     */
    void broadcastError(final String fromUri, final String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        sendBroadcast(intent);
    }

    /**
     * Cancelled, saved and loaded broadcasts use EXTRA_FILENAME, because they concern cache files
     * and not items.
     */
    final void broadcastCancelled(final String file) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, file);
        sendBroadcast(intent);
    }

    void broadcastSaved(final String file) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, file);
        sendBroadcast(intent);
    }

    void broadcastLoaded(final String file) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, file);
        sendBroadcast(intent);
    }

    /**
     * The status is sent as its enum name, so clients convert it with Status.valueOf; a null
     * status would fail at name().
     */
    final void broadcastStatus(final String fromUri, final CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, fromUri);
        sendBroadcast(intent);
    }

    // Start service extras
    public static final String EXTRA_FROM_URI = "com.pritarex.racecarsounds.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.pritarex.racecarsounds.extra.TO_PATH";
    public static final String EXTRA_OVERWRITE = "com.pritarex.racecarsounds.extra.OVERWRITE";
    /**
     * EXTRA_FILENAME names a saved cache file, while EXTRA_FILE names the item URI in status and
     * error broadcasts.
     */
    public static final String EXTRA_FILENAME = "com.pritarex.racecarsounds.extra.FILENAME";
    public static final String EXTRA_FILE = "com.pritarex.racecarsounds.extra.FILE";

    // Actions
    public static final String ACTION_START = "com.pritarex.racecarsounds.AudioCache.action.START";
    /**
     * Each action string is matched in onStartCommand to pick a handler.
     */
    public static final String ACTION_START_DOWNLOAD =
            "com.pritarex.racecarsounds.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE_FILE =
            "com.pritarex.racecarsounds.AudioCache.action.DELETE";
    public static final String ACTION_SAVE_CACHE =
            "com.pritarex.racecarsounds.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE =
            "com.pritarex.racecarsounds.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM =
            "com.pritarex.racecarsounds.AudioCache.action.SET_ITEM";

    //Extras
    public static final String EXTRA_STATUS = "com.pritarex.racecarsounds.extra.STATUS";
    /**
     * The auto-play flag is carried from the start intent through FileDownloader and back into
     * DOWNLOADED or ALREADY_IN_CACHE broadcasts.
     */
    public static final String EXTRA_AUTO_PLAY = "com.pritarex.racecarsounds.extra.AUTOPLAY";
    public static final String EXTRA_ERROR_MESSAGE =
            "com.pritarex.racecarsounds.extra.ERROR_MESSAGE";
    /**
     * This extra carries the parcelable map to AudioCacheSaver and back from AudioCacheLoader in
     * LOADED broadcasts.
     */
    public static final String EXTRA_AUDIO_CACHE =
            "com.pritarex.racecarsounds.extra.AUDIO_CACHE";

    private static final String BROADCAST_STATUS_CHANGE =
            "com.pritarex.racecarsounds.AudioCache.broadcast.STATUS_CHANGE";
    private static final String BROADCAST_ALREADY_IN_CACHE =
            "com.pritarex.racecarsounds.AudioCache.broadcast.ALREADY_IN_CACHE";
    private static final String BROADCAST_DELETED =
            "com.pritarex.racecarsounds.AudioCache.broadcast.DELETED";
    private static final String BROADCAST_DOWNLOADING =
            "com.pritarex.racecarsounds.AudioCache.broadcast.DOWNLOADING";
    private static final String BROADCAST_DOWNLOADED =
            "com.pritarex.racecarsounds.AudioCache.broadcast.DOWNLOADED";
    private static final String BROADCAST_ERROR =
            "com.pritarex.racecarsounds.AudioCache.broadcast.ERROR";
    private static final String BROADCAST_CANCELLED =
            "com.pritarex.racecarsounds.AudioCache.broadcast.CANCELLED";
    private static final String BROADCAST_SAVED =
            "com.pritarex.racecarsounds.AudioCache.broadcast.SAVED";
    private static final String BROADCAST_LOADED =
            "com.pritarex.racecarsounds.AudioCache.broadcast.LOADED";

    /**
     * This default cache file name is used when a save or load intent gives no filename.
     */
    public static final String CACHE_FILENAME = "com.pritarex.racecarsounds_cache.dat";
}
