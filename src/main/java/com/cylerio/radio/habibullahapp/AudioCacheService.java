/*
 * Keeps an in-memory audio cache map for the current cache file and lets the app download, delete,
 * save and load cache entries through it. Requests arrive as start intents in onStartCommand or as
 * AudioCacheApi calls. The work is handed to the FileDownloader, AudioCacheSaver, AudioCacheLoader
 * and AudioCacheUpdater services, and their local broadcasts come back to four receivers
 * registered in onCreate. Those receivers update item states and re-broadcast results under
 * AudioCache actions. The maps are shared through a static registry keyed by cache file name. The
 * name fields savingFileName, loadingFileName and currentFileName match each result broadcast to
 * the request it answers. Each started download raises the foreground notification and the
 * activeDownloads count, and its end lowers the count; when the count reaches zero, unsaved
 * changes are saved and the notification is removed.
 */
package com.cylerio.radio.habibullahapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The public final methods near the end implement AudioCacheApi on the current cacheMap; bound
 * clients reach them through the binder that onBind returns, which wraps this instance.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /* Receivers */
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Each receiver is created and registered once in onCreate, guarded by its null check.
     * onDestroy unregisters it and sets it back to null.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /* Status for receivers */
    private String savingFileName;
    /**
     * Together with savingFileName, this holds the cache file name whose load is in flight, or ""
     * when none is. startLoader uses it to skip a duplicate request, and the loader receiver
     * ignores CANCELLED, FILE_NOT_FOUND and ERROR broadcasts for any other name.
     */
    private String loadingFileName;

    /**
     * Counts downloads that raised the foreground notification. Terminal events for tracked
     * downloads decrement it, clamped at zero; reaching zero triggers saveIfChanged and
     * stopForeground(true).
     */
    private int activeDownloads;

    /* The times when the cache was modified, and the time when it was last saved to disk. */
    private long lastChangeTime;
    /**
     * Set to savingStartTime when a save reports SAVED, not to the finish time. Any change stamped
     * while the save was running therefore stays newer and still counts as unsaved.
     */
    private long lastSaveTime;

    /* The time when the running save was started. */
    private long savingStartTime;

    /**
     * Both saveNotification and getNotificationBuilder use this channel id; on API 26 and later
     * onCreate creates the channel before any notification is posted.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    // The foreground notification of the saver and the updater while they write a cache file.
    static Notification saveNotification(Context context) {
        // Static and taking a Context, so the saver and updater services can build it with their
        // own context without holding this service.
        return new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .build();
    }

    // Cache maps by cache file name.
    private static Map<String, AudioCacheMap> cacheMaps;

    // For sending broadcasts.
    android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    /* The current audio program file name. */
    private String currentFileName = "";

    /* The file name to load once the current save has finished. */
    private String nextFileName = "";

    /**
     * Obtained in onCreate; the PROGRESS handler posts updated download notifications through it.
     */
    private NotificationManager notificationManager;
    /**
     * Created lazily by getNotificationBuilder and reused, so text and progress set on it carry
     * over into later build() calls.
     */
    private NotificationCompat.Builder notificationBuilder;

    // Keeps track of pending downloads, so that we can delete elements when done.
    private Set<String> pendingDownloads;

    /**
     * The size argument passed to every AudioCacheMap constructed in this class;
     * getDefaultCacheSize exposes it to other classes in the package.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;

    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * When non-null, itemStatusListener forwards every status change to this listener after
     * sending the STATUS_CHANGE broadcast.
     */
    private AudioCacheApi.ItemStatusListener statusListener = null;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true; /* Will receive call to onRebind(). */
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        // The static context is shared by all AudioCacheMap instances; the application context is
        // used so that the field does not keep this service alive.
        AudioCacheMap.context = getApplicationContext();

        // Also used by the Oreo channel setup just below, so it must be fetched first.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // For Oreo and "above", set up notification channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            // Creating a channel that already exists with the same id does not create a second
            // one, so running this on every onCreate is harmless.
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Covers a null map and the shared EMPTY instance; otherwise the map built by the field
        // initializer is kept.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
        }

        // The field-initializer map only received deleteListener through its constructor, because
        // itemStatusListener is declared after cacheMap and is still null when that initializer
        // runs. Attaching it here makes status changes stamp lastChangeTime and broadcast
        // STATUS_CHANGE.
        cacheMap.itemStatusListener = itemStatusListener;

        if (downloaderReceiver == null) {

            IntentFilter downloaderFilter = new IntentFilter("com.cylerio.radio.habibullahapp.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.cylerio.radio.habibullahapp.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.cylerio.radio.habibullahapp.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.cylerio.radio.habibullahapp.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.cylerio.radio.habibullahapp.FileDownloader.broadcast.ERROR");
            // Every category on an intent must appear in the filter for it to match, so
            // CATEGORY_DEFAULT is listed for broadcasts that carry it, like the ones this class
            // sends.
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (saverReceiver == null) {

            IntentFilter saverFilter = new IntentFilter("com.cylerio.radio.habibullahapp.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.cylerio.radio.habibullahapp.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.cylerio.radio.habibullahapp.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                // An empty savingFileName means no save is in flight, so startSaver will accept
                // the first request.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {

            IntentFilter loaderFilter = new IntentFilter("com.cylerio.radio.habibullahapp.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.cylerio.radio.habibullahapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.cylerio.radio.habibullahapp.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.cylerio.radio.habibullahapp.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {

            // The updater's actions share the SAVED, CANCELLED and ERROR names with the saver but
            // under their own prefix, so each receiver gets only its own service's results.
            IntentFilter updaterFilter = new IntentFilter("com.cylerio.radio.habibullahapp.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.cylerio.radio.habibullahapp.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.cylerio.radio.habibullahapp.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        // All receivers are unregistered first, so results of work started below, such as the
        // final save, no longer reach this instance.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run before cacheMap is cleared, because startSaver registers that map under
        // currentFileName for the saver to find.
        saveIfChanged();

        // The map may stay in the static registry after this service is gone; detaching both
        // listeners stops it from calling back into a destroyed service.
        if (cacheMap != null) {
            cacheMap.itemStatusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    /**
     * The Android system invokes this method to perform each service request sent to the
     * service via a call to {@link android.content.Context#startService}.
     * <p>
     * The system deliver the requests to this method one at a time.
     * <p>
     * The specified {@link Intent} has the action of the requested service. This will be one of
     * START, SAVE_CACHE, LOAD_CACHE, SET_ITEM, DOWNLOAD or DELETE.
     * <p>
     * This method never returns {@link Service#START_STICKY}.
     *
     * @param intent    The intent sent to the service.
     * @param flags     Additional data about this start request.
     * @param startId   A unique integer representing this specific request to start.
     * @return          {@link Service#START_NOT_STICKY}.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent, or an intent without an action, requests nothing.
        final String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            return START_NOT_STICKY;
        }

        // START has no handling of its own; it only makes sure the service is created and its
        // receivers are registered. SET_ITEM below is likewise a no-op here.
        if (action.equals("com.cylerio.radio.habibullahapp.AudioCache.action.START")) {
        } else if (action.equals("com.cylerio.radio.habibullahapp.AudioCache.action.SAVE_CACHE")) {

            String fileName = intent.getStringExtra("com.cylerio.radio.habibullahapp.extra.FILENAME");
            // With no FILENAME extra and no current file, fileName stays null or empty and
            // startSaver ignores the request.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                /* Use the current file by default. */
                fileName = currentFileName;
            }

            boolean onlyIfChanged = intent.getBooleanExtra("com.cylerio.radio.habibullahapp.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED true, the save runs only if a change is newer than the last
            // save start. For example, a change at 5000 ms after a save started at 4000 ms saves,
            // while a change at 3000 ms does not.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(fileName);
            }

        } else if (action.equals("com.cylerio.radio.habibullahapp.AudioCache.action.LOAD_CACHE")) {

            String fileName = intent.getStringExtra("com.cylerio.radio.habibullahapp.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                /* Use the current file by default. */
                fileName = currentFileName;
            }

            // startLoader ignores an empty name and a name that is already loading.
            startLoader(fileName);

        } else if (action.equals("com.cylerio.radio.habibullahapp.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.cylerio.radio.habibullahapp.AudioCache.action.DOWNLOAD")) {

            final String fileUri = intent.getStringExtra("com.cylerio.radio.habibullahapp.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.cylerio.radio.habibullahapp.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.cylerio.radio.habibullahapp.extra.AUTOPLAY", false);
            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.cylerio.radio.habibullahapp.extra.AUTOPLAY_INTENT");

            // The boolean result of download is not reported back to the sender of this intent.
            download(fileUri, overwrite, autoplay, autoplayIntent);

        } else if (action.equals("com.cylerio.radio.habibullahapp.AudioCache.action.DELETE")) {

            final String fileUri = intent.getStringExtra("com.cylerio.radio.habibullahapp.extra.FROM_URI");
            // Deletion may finish later on a FileDeleteTask; the outcome arrives as a DELETED or
            // ERROR broadcast.
            deleteItem(fileUri);

        }

        // We never return START_STICKY.
        return START_NOT_STICKY;

    }

    /**
     * The registry is static, so cache maps stay findable by file name across service instances
     * and from other classes in the package. It is created on first use as a ConcurrentHashMap. A
     * null map removes the entry for that name, and an empty name leaves the registry unchanged.
     */
    public static void registerCacheMap(final String fileName, final AudioCacheMap cacheMap) {

        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }

            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(fileName, cacheMap);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, for a name never registered, or before anything has been
     * registered.
     */
    static public AudioCacheMap findCacheMap(final String fileName) {
        if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(fileName);
        }
        return null;
    }

    /**
     * Records the flag "notfound_" + fileName in the private "AudioCacheService" preferences;
     * preload reads the same key and skips that file afterwards. apply() writes to disk
     * asynchronously.
     */
    private static void markNotFound(final Context context, final String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }

        SharedPreferences shpref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (shpref != null) {
            SharedPreferences.Editor editor = shpref.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + fileName, true);
                editor.apply();
            }
        }
    }

    private void startSaver(final String fileName, final AudioCacheMap saveCacheMap) {

        // Starting a save for a different name while one runs replaces savingFileName. The earlier
        // save's SAVED broadcast then no longer matches and is ignored, so lastSaveTime comes only
        // from the newest save.
        if (fileName != null && fileName.length() > 0 && saveCacheMap != null && !fileName.equals(savingFileName)) {
            final Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            // The saver receives only the file name, so the map to write must be registered under
            // that name before the saver starts.
            registerCacheMap(fileName, saveCacheMap);
            saverIntent.putExtra("com.cylerio.radio.habibullahapp.extra.FILENAME", fileName);
            savingFileName = fileName;
            // This start time becomes lastSaveTime when the matching SAVED broadcast arrives.
            savingStartTime = System.currentTimeMillis();
            // On API 26 and later a service started this way must call startForeground soon after
            // it starts, which saveNotification supports.
            android.support.v4.content.ContextCompat.startForegroundService(this, saverIntent);

        }
    }

    private void saveCache(final String fileName) {
        // Always writes the current map, whatever name is given; setCurrentFile uses this to store
        // the outgoing map under the old file name.
        startSaver(fileName, cacheMap);
    }

    final void startLoader(String fileName) {
        // The dedupe key is loadingFileName, which stays set until the matching LOADED, CANCELLED,
        // FILE_NOT_FOUND or ERROR broadcast clears it.
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            // Not already loading this file, so start the loader.
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.cylerio.radio.habibullahapp.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(loaderIntent);
            // A load now running for the deferred file clears the deferral, so the saver receiver
            // will not start the same load again.
            if (fileName.equals(nextFileName)) {
                nextFileName = "";
            }
        }
    }

    private void switchCurrentFile(final String fileName, final boolean migrate) {
        AudioCacheMap newMap = findCacheMap(fileName);
        // In this branch the previous map is not merged, whatever migrate says. The fresh map is
        // registered at once and becomes current, so changes made before the load finishes land in
        // it. The LOADED handler later migrates them into the map registered under this name.
        if (newMap == null) {
            // No map found for this file, we need to create/load one.
            cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
            cacheMap.itemStatusListener = itemStatusListener;
            registerCacheMap(fileName, cacheMap);

            startLoader(fileName);
        } else {
            // Set handlers and migrate changes.
            newMap.deleteListener = deleteListener;
            newMap.itemStatusListener = itemStatusListener;
            // Merging only happens between two different maps, and the current map's entries go
            // into the registered one before it becomes current.
            if (migrate && cacheMap != null && newMap != cacheMap) {
                newMap.mergeFrom(cacheMap);
            }
            cacheMap = newMap;
        }

        // Set in both branches, so later downloads are tagged with this name in
        // AUDIO_CACHE_FILENAME.
        currentFileName = fileName;
    }

    private void saveIfChanged() {
        // If currentFileName is empty, startSaver does nothing even when changes are pending.
        if (hasUnsavedChanges()) {
            long now = System.currentTimeMillis();
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * All broadcasts from this class go through LocalBroadcastManager, so only receivers inside
     * this app process see them. Each carries CATEGORY_DEFAULT, matching filters that list that
     * category.
     */
    private void broadcastAlreadyCached(final String fileUri, final String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.cylerio.radio.habibullahapp.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cylerio.radio.habibullahapp.extra.FROM_URI", fileUri);
        intent.putExtra("com.cylerio.radio.habibullahapp.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent both for downloads finished for the current cache and for results the updater reports.
     */
    final void broadcastDownloaded(final String fileUri, final String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.cylerio.radio.habibullahapp.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cylerio.radio.habibullahapp.extra.FROM_URI", fileUri);
        intent.putExtra("com.cylerio.radio.habibullahapp.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.cylerio.radio.habibullahapp.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cylerio.radio.habibullahapp.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.cylerio.radio.habibullahapp.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cylerio.radio.habibullahapp.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries an empty FILE extra and no ERROR_MESSAGE; broadcastErrorMessage below fills both.
     * Listeners can tell the two apart by the presence of ERROR_MESSAGE.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.cylerio.radio.habibullahapp.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cylerio.radio.habibullahapp.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(final String fileUri, final String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.cylerio.radio.habibullahapp.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cylerio.radio.habibullahapp.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.cylerio.radio.habibullahapp.extra.FILE", fileUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.cylerio.radio.habibullahapp.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cylerio.radio.habibullahapp.extra.FROM_URI", fromUri);
        intent.putExtra("com.cylerio.radio.habibullahapp.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final boolean isTracked(String fileUri) {
        // A null set means no downloads are being tracked; the receivers null it out when it
        // empties.
        return pendingDownloads != null && fileUri != null && pendingDownloads.contains(fileUri);
    }

    /**
     * Wall-clock comparison. For example, a change at 1000 ms against a save at 900 ms counts as
     * unsaved, and a save started at 1200 ms clears it.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Ongoing and alerting only once, so the repeated PROGRESS updates posted through this builder
     * replace the notification silently instead of alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {

        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    private void startForegroundNotification(Notification notification) {

        // Every call adds one to the count, while all downloads share one notification id. For
        // example, three downloads started give a count of 3 but show a single notification.
        activeDownloads++;
        // Calling startForeground again with the same id only replaces the notification shown.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * The ArraySet keeps one entry per URI. The DOWNLOADING handler also calls this, so a URI can
     * be tracked without download() having raised the count; the zero clamp in the receivers
     * absorbs that case.
     */
    private void trackDownload(final String fileUri) {

        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(fileUri);
    }

    /**
     * Declared before the cacheMap field whose initializer passes it, since instance field
     * initializers run in textual order. Every AudioCacheMap made here gets this listener, which
     * turns a delete result into a DELETED broadcast or an ERROR with a message.
     */
    private AudioCacheMap.DeleteListener deleteListener =
            new AudioCacheMap.DeleteListener() {

                @Override
                public void onDeleted(String uri, String path, boolean success) {
                    if (success) {
                        broadcastDeleted(uri, path);
                    } else {
                        broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                    }
                }
            };

    /* The current cache map. */
    private AudioCacheMap cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);

    private ItemStatusListener itemStatusListener = new ItemStatusListener() {
        @Override
        public void onStatusChanged(String fileUri, CacheItem.CacheState cacheState) {
            // Stamping the time here makes hasUnsavedChanges true until a save that starts after
            // this moment reports SAVED.
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.cylerio.radio.habibullahapp.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The state is sent as its enum constant name, so receivers must convert the string
            // back with the enum's name-based lookup.
            intent.putExtra("com.cylerio.radio.habibullahapp.extra.STATUS", cacheState.name());
            intent.putExtra("com.cylerio.radio.habibullahapp.extra.FILE", fileUri);
            localBroadcastManager.sendBroadcast(intent);

            if (statusListener != null) {
                statusListener.onStatusChanged(fileUri, cacheState);
            }
        }
    };

    /**
     * The independent if blocks each test one action, so at most one of them runs for a given
     * broadcast.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            final String actionFileName = intent.getStringExtra("com.cylerio.radio.habibullahapp.extra.AUDIO_CACHE_FILENAME");
            // download() tags each request with the current file name at request time. If the
            // current file has changed since, forCurrentCache is false, and the event still
            // updates the current map when that map holds the URI.
            final boolean forCurrentCache = (actionFileName != null && actionFileName.equals(currentFileName));

            if ("com.cylerio.radio.habibullahapp.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fileUri = intent.getStringExtra("com.cylerio.radio.habibullahapp.extra.FROM_URI");
                // Downloads started elsewhere for the current map become tracked here, and their
                // later end will count down activeDownloads.
                if (fileUri != null && fileUri.length() > 0 && (forCurrentCache || cacheMap.hasItem(fileUri))) {
                    // Update status.
                    final String filePath = intent.getStringExtra("com.cylerio.radio.habibullahapp.extra.TO_PATH");
                    cacheMap.setItemStatus(fileUri, CacheItem.CacheState.DOWNLOADING);
                    trackDownload(fileUri);

                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.cylerio.radio.habibullahapp.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.cylerio.radio.habibullahapp.extra.FROM_URI", fileUri);
                    downloadingIntent.putExtra("com.cylerio.radio.habibullahapp.extra.TO_PATH", filePath);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            if ("com.cylerio.radio.habibullahapp.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fileUri = intent.getStringExtra("com.cylerio.radio.habibullahapp.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0) {

                    if (forCurrentCache || cacheMap.hasItem(fileUri)) {
                        final String filePath = intent.getStringExtra("com.cylerio.radio.habibullahapp.extra.TO_PATH");
                        // The flag is set before the DOWNLOADED status, so a listener reacting to
                        // the status change already sees the flag set.
                        cacheMap.setItemFlag(fileUri, true);
                        cacheMap.setItemStatus(fileUri, CacheItem.CacheState.DOWNLOADED);

                        final boolean autoplay = intent.getBooleanExtra("com.cylerio.radio.habibullahapp.extra.AUTOPLAY", false);
                        if (autoplay) {
                            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.cylerio.radio.habibullahapp.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // A CanceledException only means the pending intent was
                                    // cancelled; the download result is still recorded and
                                    // broadcast.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignore) {
                                    ;
                                }
                            }
                        }

                        // Must be computed before the URI is removed from pendingDownloads just
                        // below, since isTracked reads that set.
                        final boolean tracked = forCurrentCache || isTracked(fileUri);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fileUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fileUri, filePath);

                        // For example, with two tracked downloads the count is 2. The first
                        // completion leaves 1 and keeps the notification; the second reaches 0,
                        // saves pending changes and removes the notification.
                        if (tracked) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveIfChanged();

                                // Stop foreground
                                stopForeground(true);
                            }
                        }
                    }

                    // Runs independently of the block above, so a download tagged for another
                    // cache file whose URI is also in the current map updates both. The result for
                    // the other file is handed to AudioCacheUpdater, and its SAVED broadcast is
                    // handled in AudioCacheUpdaterReceiver.
                    if (!forCurrentCache) {
                        // The download belongs to another cache file, which is updated by the
                        // audio cache updater service running in the foreground. The updater
                        // broadcasts the result.
                        final String filePath = intent.getStringExtra("com.cylerio.radio.habibullahapp.extra.TO_PATH");

                        if (actionFileName == null || actionFileName.isEmpty() || fileUri == null ||
                                fileUri.isEmpty() || filePath == null || filePath.isEmpty()) {
                            return;
                        }

                        final Intent serviceIntent = new Intent("com.cylerio.radio.habibullahapp.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null,
                                getApplicationContext(),
                                AudioCacheUpdater.class);
                        if (intent != null) {
                            // Copying all extras passes AUTOPLAY and AUTOPLAY_INTENT along with
                            // the downloader's other extras; KEY and PATH are added under the
                            // names the updater receiver reads back.
                            serviceIntent.putExtras(intent.getExtras());
                        }
                        serviceIntent.putExtra("com.cylerio.radio.habibullahapp.extra.AUDIO_CACHE_FILENAME", actionFileName);
                        serviceIntent.putExtra("com.cylerio.radio.habibullahapp.extra.KEY", fileUri);
                        serviceIntent.putExtra("com.cylerio.radio.habibullahapp.extra.PATH", filePath);
                        android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                    }
                }

            }

            if ("com.cylerio.radio.habibullahapp.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fileUri = intent.getStringExtra("com.cylerio.radio.habibullahapp.extra.FROM_URI");
                // Progress only updates the notification; item states and counters are left alone.
                if (fileUri != null && fileUri.length() > 0 && (forCurrentCache || cacheMap.hasItem(fileUri))) {
                    final long progress = intent.getLongExtra("com.cylerio.radio.habibullahapp.extra.PROGRESS_BYTES", 0);
                    // Missing extras default to 0. setProgress(0, 0, false) shows no progress bar.
                    final long total = intent.getLongExtra("com.cylerio.radio.habibullahapp.extra.TOTAL_BYTES", 0);

                    final String filePath = intent.getStringExtra("com.cylerio.radio.habibullahapp.extra.TO_PATH");

                    /* Get file name from file path. */
                    String fileName = "";
                    if (filePath != null) {
                        // For "/data/files/abc.mp3" pos is 11 and the text is "abc.mp3". A path
                        // without '/' falls back to '\\', and a path with neither separator is
                        // shown whole.
                        int pos = filePath.lastIndexOf('/');

                        if (pos < 0) {
                            pos = filePath.lastIndexOf('\\');
                        }

                        fileName = (pos >= 0) ? filePath.substring(pos + 1) : filePath;
                    }

                    Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) total, (int) progress, false)
                            .build();

                    // Uses the same id as startForeground, so the foreground notification itself
                    // is updated.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.cylerio.radio.habibullahapp.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fileUri = intent.getStringExtra("com.cylerio.radio.habibullahapp.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0 && (forCurrentCache || cacheMap.hasItem(fileUri))) {
                    cacheMap.setItemStatus(fileUri, CacheItem.CacheState.CANCELLED);

                    // Only a download that is tracked, or tagged for the current file, lowers the
                    // count, the same as completion.
                    if (forCurrentCache || isTracked(fileUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fileUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();

                            // Stop foreground
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.cylerio.radio.habibullahapp.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fileUri = intent.getStringExtra("com.cylerio.radio.habibullahapp.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0 && (forCurrentCache || cacheMap.hasItem(fileUri))) {
                    cacheMap.setItemStatus(fileUri, CacheItem.CacheState.ERROR);

                    final String errorMessage = intent.getStringExtra("com.cylerio.radio.habibullahapp.extra.ERROR_MESSAGE");
                    // A non-empty downloader message is forwarded in the FILE extra; otherwise
                    // broadcastError sends an empty FILE.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.cylerio.radio.habibullahapp.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.cylerio.radio.habibullahapp.extra.FILE", errorMessage);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }

                    if (forCurrentCache || isTracked(fileUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fileUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();

                            // Stop foreground
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Only the outcome of the save named in savingFileName counts; SAVED, CANCELLED or ERROR for
     * any other name is dropped. Each matching outcome clears savingFileName and then starts a
     * deferred load, if one is pending.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.cylerio.radio.habibullahapp.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = intent.getStringExtra("com.cylerio.radio.habibullahapp.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // For example, a save started at 1000 ms, a change at 1500 ms and SAVED at
                    // 2000 ms give lastSaveTime 1000, so the change is still unsaved.
                    lastSaveTime = savingStartTime;

                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.cylerio.radio.habibullahapp.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.cylerio.radio.habibullahapp.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(savedIntent);

                    savingFileName = "";

                    if (nextFileName != null && nextFileName.length() > 0) {
                        // startLoader sets loadingFileName before nextFileName is cleared here.
                        startLoader(nextFileName);
                        nextFileName = "";
                    }
                }
                return;
            }

            if ("com.cylerio.radio.habibullahapp.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.cylerio.radio.habibullahapp.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";

                    if (nextFileName != null && nextFileName.length() > 0) {
                        startLoader(nextFileName);
                        nextFileName = "";
                    }
                }
                return;
            }

            if ("com.cylerio.radio.habibullahapp.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.cylerio.radio.habibullahapp.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";

                    if (nextFileName != null && nextFileName.length() > 0) {
                        startLoader(nextFileName);
                        nextFileName = "";
                    }
                }
                return;
            }
        }
    }

    /**
     * LOADED has two modes. MERGE_AND_DELETE marks loads that preload started, which fold another
     * cache file into the current map. Without it the load is of the current file itself.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.cylerio.radio.habibullahapp.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.cylerio.radio.habibullahapp.extra.FILENAME");
                if (fileName == null || fileName.length() <= 0) {
                    return;
                }

                boolean mergeAndDelete = intent.getBooleanExtra("com.cylerio.radio.habibullahapp.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    boolean fileProcessed = false;
                    // The merge applies only to a file other than the current one that has a map
                    // registered under its name. For the current file itself, nothing happens and
                    // no LOADED is broadcast.
                    if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
                        AudioCacheMap loadedCacheMap = AudioCacheService.findCacheMap(fileName);
                        if (loadedCacheMap != null) {
                            if (loadedCacheMap != null) {
                                loadedCacheMap.deleteListener = deleteListener;
                                loadedCacheMap.itemStatusListener = itemStatusListener;
                                if (loadedCacheMap != cacheMap && cacheMap != null) {
                                    // The current map's entries are merged into the loaded map,
                                    // and the loaded map then replaces it and is registered under
                                    // currentFileName.
                                    loadedCacheMap.mergeFrom(cacheMap);
                                }
                                cacheMap = loadedCacheMap;

                                registerCacheMap(currentFileName, cacheMap);
                            }

                            /* Delete this cache file. */
                            File cacheFile = AudioCacheService.this.getFileStreamPath(fileName);
                            final String cacheFilePath = cacheFile.getAbsolutePath();
                            if (cacheFile.exists()) {
                                // The callback ignores the result; marking the file not found
                                // below happens whether or not the delete succeeds.
                                final FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public void onComplete(boolean success) {
                                    }
                                });
                                fileDeleteTask.execute(cacheFilePath);
                            }

                            // After this, preload skips this file name, since its entries now live
                            // in the current cache.
                            markNotFound(AudioCacheService.this, fileName);

                            // Remove merged cache from registry, as it's now merged into the
                            // current one and should be considered stale.
                            if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
                                cacheMaps.remove(fileName);
                            }

                            fileProcessed = true;
                        }
                    }

                    if (fileProcessed) {
                        // The merged map differs from what is on disk, so the next saveIfChanged
                        // writes it under currentFileName.
                        lastChangeTime = System.currentTimeMillis(); // Assume a change.
                        broadcastLoaded(fileName);
                    }
                } else {
                    // A normal load that completes after the current file has changed is ignored.
                    if (fileName.equals(currentFileName)) {
                        // loadingFileName is cleared only after this call. If no map is registered
                        // under the name, the startLoader inside switchCurrentFile therefore sees
                        // the same name loading and does not start a second load.
                        switchCurrentFile(fileName, true /* migrate */);

                        if (fileName.equals(nextFileName)) {
                            nextFileName = "";
                        }

                        lastChangeTime = System.currentTimeMillis(); // Assume a change.
                        broadcastLoaded(fileName);

                        loadingFileName = "";
                    }
                }
                return;
            }

            if ("com.cylerio.radio.habibullahapp.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.cylerio.radio.habibullahapp.extra.FILENAME");
                // A cancel for a load that is no longer in flight is not broadcast.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
                return;
            }

            if ("com.cylerio.radio.habibullahapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.cylerio.radio.habibullahapp.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.cylerio.radio.habibullahapp.extra.MERGE_AND_DELETE", false);
                // In merge mode the file is marked not found, so later preloads skip it; a normal
                // load instead reports an error and frees loadingFileName.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {

                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
                return;
            }

            if ("com.cylerio.radio.habibullahapp.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.cylerio.radio.habibullahapp.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.cylerio.radio.habibullahapp.extra.MERGE_AND_DELETE", false);
                // Errors in merge mode are dropped without a broadcast and leave the not-found
                // flag unset, so a later preload may try that file again.
                if (!mergeAndDelete) {

                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the results of downloads handed to AudioCacheUpdater. The URI arrives in the KEY
     * extra and the path in PATH, the names set when the download was forwarded.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            String fileUri;
            String filePath;

            if ("com.cylerio.radio.habibullahapp.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                fileUri = intent.getStringExtra("com.cylerio.radio.habibullahapp.extra.KEY");
                if (fileUri != null && fileUri.length() > 0) {
                    filePath = intent.getStringExtra("com.cylerio.radio.habibullahapp.extra.PATH");

                    final boolean autoplay = intent.getBooleanExtra("com.cylerio.radio.habibullahapp.extra.AUTOPLAY", false);
                    if (autoplay) {
                        final PendingIntent autoplayIntent = intent.getParcelableExtra("com.cylerio.radio.habibullahapp.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignore) {
                                ;
                            }
                        }
                    }

                    // True when download() started the request here or a DOWNLOADING event for the
                    // current cache recorded it; only these URIs lower activeDownloads.
                    boolean autoDownloaded = isTracked(fileUri);

                    if (autoDownloaded) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fileUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fileUri, filePath);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();

                            // Stop foreground
                            stopForeground(true);
                        }
                    } else {
                        // Not tracked here, but still broadcast the result.
                        broadcastDownloaded(fileUri, filePath);
                    }
                }
                return;
            }

            if ("com.cylerio.radio.habibullahapp.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                fileUri = intent.getStringExtra("com.cylerio.radio.habibullahapp.extra.KEY");
                if (fileUri != null && fileUri.length() > 0) {
                    // Cancelled and failed updates produce no AudioCache broadcast here; only the
                    // tracking and the count are updated.
                    boolean autoDownloaded = isTracked(fileUri);

                    if (autoDownloaded) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fileUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();

                            // Stop foreground
                            stopForeground(true);
                        }
                    }
                }
                return;
            }

            if ("com.cylerio.radio.habibullahapp.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                fileUri = intent.getStringExtra("com.cylerio.radio.habibullahapp.extra.KEY");
                if (fileUri != null && fileUri.length() > 0) {
                    boolean autoDownloaded = isTracked(fileUri);

                    if (autoDownloaded) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fileUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();

                            // Stop foreground
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * The getters from here on fall back to "", false or CacheItem.empty() when cacheMap is null,
     * which it is after onDestroy; the setters then do nothing.
     */
    public final String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }

        return "";
    }

    public final boolean hasItem(final String fileUri) {
        if (cacheMap != null) {
            return cacheMap.hasItem(fileUri);
        }
        return false;
    }

    public final CacheItem getItem(final String fileUri) {
        if (cacheMap != null) {
            return cacheMap.getItem(fileUri);
        }
        // An empty item rather than null, so callers can read fields without a null check.
        return CacheItem.empty();
    }

    /**
     * Changes made through these setters stamp lastChangeTime only if the map calls its
     * itemStatusListener.
     */
    public final void setItemCountAndStatus(final String fileUri, int count, CacheItem.CacheState cacheState) {
        if (cacheMap != null) {
            cacheMap.setItemCountAndStatus(fileUri, count, cacheState);
        }
    }

    public final void setItemCount(final String fileUri, int count) {
        if (cacheMap != null) {
            cacheMap.setItemCount(fileUri, count);
        }
    }

    public final void setItemFlag(final String fileUri, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setItemFlag(fileUri, flag);
        }
    }

    public final void setItemStatus(final String fileUri, final CacheItem.CacheState cacheState) {
        if (cacheMap != null) {
            cacheMap.setItemStatus(fileUri, cacheState);
        }
    }

    public final String getItemPath(final String fileUri) {
        if (cacheMap != null) {
            return cacheMap.getItemPath(fileUri);
        }
        return "";
    }

    public final boolean isCached(final String fileUri) {
        if (cacheMap != null) {
            return cacheMap.isCached(fileUri);
        }
        return false;
    }

    public final void setCurrentFile(final String fileName) {
        // fileName must not be null, since its length is read before any check.
        if (fileName.length() > 0) {

            if (cacheMap != null) {
                if (fileName.equals(currentFileName)) {
                    return;
                }

                // With no current file yet, the entries gathered so far are merged into the
                // target's registered map, if one exists; otherwise a fresh map is created and the
                // target file is loaded.
                if (currentFileName == null || currentFileName.length() <= 0) {
                    switchCurrentFile(fileName, true /* migrate */);
                    return;
                }

                // The outgoing map is registered and saved under the old name before the switch.
                // For example, switching from "a" to "b" saves the map as "a", then shows the map
                // registered as "b" without merging.
                registerCacheMap(currentFileName, cacheMap);
                saveCache(currentFileName);
            }

            // Reached directly when cacheMap is null, so nothing is saved in that case.
            switchCurrentFile(fileName, false /* migrate */);
        }
    }

    public final String getItemFileName(final String fileUri) {
        if (cacheMap != null) {
            return cacheMap.getItemFileName(fileUri);
        }

        return "";
    }

    public final boolean queueDownload(final String fileUri) {
        // Plain queueing: a cached file on disk is reported as already cached, and nothing
        // autoplays.
        return download(fileUri, false /* overwrite */, false /* autoplay */, null);
    }

    /**
     * Returns true when the URI is already tracked, when the cached file exists and overwrite is
     * false (reported with ALREADY_IN_CACHE), or when a new download is started. Returns false for
     * a null cacheMap, an empty URI, or when no network is available.
     */
    public final boolean download(final String fileUri, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent) {

        boolean willQueue;
        String filePath;

        if (isTracked(fileUri)) {
            // The file is already being downloaded.
            willQueue = true;
        } else {
            willQueue = false;

            if (cacheMap != null && fileUri != null && fileUri.length() > 0) {

                if (!overwrite && cacheMap.isCached(fileUri)) {
                    filePath = cacheMap.getItemPath(fileUri);
                    File itemFile = new File(filePath);
                    // A map entry whose file is missing on disk falls through and is downloaded
                    // again.
                    if (itemFile.exists()) {
                        // Already cached and no overwrite requested, so don't download it again.
                        cacheMap.setItemStatus(fileUri, CacheItem.CacheState.READY);
                        broadcastAlreadyCached(fileUri, filePath);
                        willQueue = true;
                    }
                }

                if (!willQueue) {
                    // When NetworkState.isAvailable() reports false, nothing is queued and the
                    // item status is left unchanged.
                    if (NetworkState.isAvailable()) {
                        cacheMap.setItemStatus(fileUri, CacheItem.CacheState.QUEUED);

                        File curDir = new File(cacheMap.getDirectory());
                        curDir.mkdirs();

                        // The path is stored in the map before the downloader starts, so
                        // getItemPath answers at once and the TO_PATH extra below reads it back.
                        filePath = cacheMap.createItemPath(fileUri);
                        cacheMap.setItemPath(fileUri, filePath);

                        Intent httpFileIntent = new Intent(AudioCacheService.this, FileDownloader.class);
                        httpFileIntent.putExtra("com.cylerio.radio.habibullahapp.extra.FROM_URI", fileUri);
                        httpFileIntent.putExtra("com.cylerio.radio.habibullahapp.extra.TO_PATH", cacheMap.getItemPath(fileUri));
                        httpFileIntent.putExtra("com.cylerio.radio.habibullahapp.extra.ACCEPT_HEADER", "audio/*");
                        httpFileIntent.putExtra("com.cylerio.radio.habibullahapp.extra.AUTOPLAY", autoplay);
                        // The downloader echoes this name back in its broadcasts, which is how
                        // FileDownloaderReceiver computes forCurrentCache.
                        httpFileIntent.putExtra("com.cylerio.radio.habibullahapp.extra.AUDIO_CACHE_FILENAME", currentFileName);
                        httpFileIntent.putExtra("com.cylerio.radio.habibullahapp.extra.TIMESTAMP", System.currentTimeMillis());

                        // Pending intent to send once the file has been downloaded.
                        if (autoplayIntent != null) {
                            httpFileIntent.putExtra("com.cylerio.radio.habibullahapp.extra.AUTOPLAY_INTENT", autoplayIntent);
                        }

                        // The downloader is always told not to overwrite; the overwrite parameter
                        // only decides whether the cached-file shortcut above is skipped.
                        httpFileIntent.putExtra("com.cylerio.radio.habibullahapp.extra.OVERWRITE", false);

                        // Reject HTML responses.
                        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                        unacceptableMimeTypes.add("text/html");
                        httpFileIntent.putStringArrayListExtra("com.cylerio.radio.habibullahapp.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                        // Create a notification for the file download.
                        startForegroundNotification(getNotificationBuilder()
                                .setContentText("")
                                .build());
                        startService(httpFileIntent);

                        // From here on a repeated download() for this URI returns true without
                        // sending a second request.
                        trackDownload(fileUri);
                        willQueue = true;
                    }
                }
            }
        }

        return willQueue;
    }

    public final void cancelDownload(final String fileUri) {
        if (cacheMap != null && fileUri != null && fileUri.length() > 0) {
            // Only queued or running items are cancelled. The downloader's CANCELLED broadcast
            // then updates the state and the count in FileDownloaderReceiver.
            CacheItem.CacheState state = cacheMap.getItemStatus(fileUri);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.cylerio.radio.habibullahapp.FileDownloader.action.CANCEL",
                        null,
                        getApplicationContext(),
                        FileDownloader.class);
                intent.putExtra("com.cylerio.radio.habibullahapp.extra.FROM_URI", fileUri);
                intent.putExtra("com.cylerio.radio.habibullahapp.extra.TIMESTAMP", System.currentTimeMillis());
                // Tags the cancel with the current file name, like the download request.
                intent.putExtra("com.cylerio.radio.habibullahapp.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    public final boolean deleteItem(final String fileUri) {
        // Returns true whenever the item was cached, even though the file may be deleted later or
        // was already gone. It returns false for uncached items, an empty URI, a null map, or when
        // NetworkState.isAvailable() reports false.
        boolean delete = false;

        if (cacheMap != null && fileUri != null && fileUri.length() > 0) {
            if (NetworkState.isAvailable()) {
                if (cacheMap.isCached(fileUri)) {
                    final String path = cacheMap.getItemPath(fileUri);
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        if (!file.exists()) {
                            // Set flag to ensure consistency.
                            cacheMap.setItemFlag(fileUri, false);
                            cacheMap.setItemStatus(fileUri, CacheItem.CacheState.READY);
                        } else {
                            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {

                                @Override
                                public void onComplete(boolean success) {
                                    if (success) {
                                        // This callback runs after the delete task finishes, so
                                        // the flag and status change only after the file is
                                        // removed.
                                        cacheMap.setItemFlag(fileUri, false);
                                        cacheMap.setItemStatus(fileUri, CacheItem.CacheState.READY);
                                        broadcastDeleted(fileUri, path);
                                    } else {
                                        broadcastErrorMessage(fileUri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            deleteTask.execute(path);

                            // The caller needs to be prepared that deletion is delegated.
                        }
                    }
                    delete = true;
                }
            }
        }

        return delete;
    }

    public final void preload(final String fileName) {
        // fileName must not be null, since its length is read here before the null check below.
        if (fileName.length() > 0) {

            // Skip cache files that an earlier load reported as not found; that status is
            // kept in SharedPreferences.
            boolean mightExist = false;
            if (fileName != null && fileName.length() > 0) {
                SharedPreferences shpref = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (shpref != null) {
                    // The value is the "notfound_" flag that markNotFound writes; when it is true
                    // the file is skipped.
                    mightExist = shpref.getBoolean("notfound_" + fileName, false);
                }
            }

            // A preload bypasses startLoader and leaves loadingFileName unset, so repeated calls
            // each start a load. Results come back through the MERGE_AND_DELETE branches of
            // AudioCacheLoaderReceiver.
            if (!mightExist && !fileName.equals(currentFileName)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.cylerio.radio.habibullahapp.extra.FILENAME", fileName);
                loaderIntent.putExtra("com.cylerio.radio.habibullahapp.extra.MERGE_AND_DELETE", true);
                startService(loaderIntent);
            }
        }
    }

}
