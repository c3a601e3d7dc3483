/*
 * Keeps a local copy of a remote file that is either a listed static flap file or an http URL. It
 * falls back to a bundled asset and downloads the file again once the copy is stale. fetchFile
 * decides from network state, the ready flag and the file's age whether to download. The
 * conditional request carries the stored ETag and Last-Modified values. saveResponse writes the
 * body through a ".new" file and records the new headers. Listeners then get the bytes, and
 * observe() emits this object. ready is guarded by the object's monitor for waitUntilReady.
 * fetching allows one download at a time, and refreshTask allows one pending retry.
 */
package flipboard.service;

import android.content.SharedPreferences;
import android.support.v4.util.ArrayMap;
import android.text.format.DateUtils;
import android.util.Pair;

import flipboard.toolbox.Util;
import flipboard.toolbox.events.EventRelay;
import flipboard.toolbox.events.LoggingSubscriber;
import flipboard.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.ResponseBody;

import rx.Observable;
import rx.functions.Func1;

/**
 * This object represents a file that can be loaded from flap, and will be checked for updates on a regular basis.
 */
public class WatchedFile {
    /**
     * Names allowed as static flap files; isValidStaticFile rejects a static file missing from
     * this list.
     */
    public static final List<String> watchedFiles = Arrays.asList(
            "contentGuide.json",
            "services.json",
            "config.json",
            "dynamicStrings.json",
            "trendingSearches.json",
            "externalLibraryFeeds.json",
            "apiClients.json",
            "firstLaunchFeedDirect.json",
            "briefing-category-map-v2.json");
    static final Log log = FlipboardManager.getInstance().getServiceLog();

    /**
     * Asset paths for files shipped with the app. readBytes uses them when no download exists, and
     * a file with a bundled path counts as ready from construction.
     */
    private static final Map<String, String> bundledPaths;

    static {
        bundledPaths = new ArrayMap<>();
        bundledPaths.put("config.json", "config/config.json");
        bundledPaths.put("dynamicStrings.json", "config/dynamicStrings.json");
        bundledPaths.put("services.json", "config/services.json");
        bundledPaths.put("briefing-category-map-v2.json", "briefing-category-map.json");
    }

    final String fileName;
    /**
     * Posts this object on each notifyReady; observe() returns its event stream.
     */
    private EventRelay<WatchedFile> loader = new EventRelay<>();
    final List<FileListener> listeners = new ArrayList<>();
    /**
     * Non-null while a retry is scheduled; scheduleRetry uses it to keep at most one pending.
     */
    TimerTask refreshTask;
    private File localFile;
    private boolean staticFile;
    boolean ready;
    /**
     * One-shot override set by requestRefresh and cleared at the end of fetchFile.
     */
    private boolean forceRefresh;
    /**
     * Set while a download is in flight and cleared when its Rx chain terminates, whether it
     * completes or errors.
     */
    private final AtomicBoolean fetching = new AtomicBoolean();

    WatchedFile(String fileName) {
        this.fileName = fileName;
        updateLocalFile();
    }

    void updateLocalFile() {
        FlipboardManager flap = FlipboardManager.getInstance();

        String key = fileName;
        // A static file is keyed by the flap cache key, a URL by itself. Anything else throws
        // here, including from the constructor.
        staticFile = flap.getFlap().isStaticFile(fileName);
        if (staticFile)
            key = flap.getFlap().staticFileCacheKey(fileName);
        else if (!key.startsWith("http"))
            throw new IllegalArgumentException("Remote watched files must be either static flap files or valid urls. This is neither: " + key);

        // The file name is the SHA-1 of the key with "_1" appended, inside the shared directory.
        // Changing the suffix would orphan every copy saved earlier.
        localFile = new File(flap.getSharedDirectory(), Util.sha1(key) + "_1");
        setReady(localFile.exists() || hasBundledFile());
    }

    boolean hasBundledFile() {
        return bundledPaths.containsKey(fileName);
    }

    public File getLocalFile() {
        return localFile;
    }

    /**
     * Duplicates are ignored. If the file is already ready, the new listener is served at once
     * from the local or bundled copy with fresh set to false.
     */
    void addListener(FileListener listener) {
        if (!listeners.contains(listener))
            listeners.add(listener);
        if (ready) {
            notifyListener(listener, false);
        }
    }

    public void removeListener(FileListener listener) {
        listeners.remove(listener);
    }

    /**
     * Recomputes the local file location and fetches the file, notifying listeners.
     */
    public void reload() {
        updateLocalFile();
        fetchFile(true);
    }

    /**
     * Marks the file as not ready and fetches it again, notifying listeners.
     */
    public void refresh() {
        setReady(false);
        fetchFile(true);
    }

    /**
     * Lets the next fetch run even when background fetching is deferred.
     */
    public void requestRefresh() {
        forceRefresh = true;
    }

    /**
     * Fetches the file if needed; listeners are not notified when no fetch happens.
     */
    public void fetch() {
        fetchFile(false);
    }

    /**
     * deadline is an absolute wall-clock time in milliseconds. The loop handles spurious wakeups.
     * Because now < deadline is checked first, wait never gets zero, which would block with no
     * timeout.
     */
    public synchronized void waitUntilReady(long deadline) throws InterruptedException {
        long now = System.currentTimeMillis();
        while (now < deadline && !ready) {
            wait(deadline - now);
            now = System.currentTimeMillis();
        }
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Waiters are woken only when the value actually changes.
     */
    private synchronized void setReady(boolean ready) {
        if (this.ready != ready) {
            this.ready = ready;
            notifyAll();
        }
    }

    private void fetchFile(final boolean notifyWhenReady) {
        FlipboardManager flipboard = FlipboardManager.getInstance();
        boolean online = flipboard.getNetworkManager().isNetworkAvailable();
        // While the network manager is paused, downloads are skipped unless requestRefresh was
        // called first.
        boolean backgroundDeferred = flipboard.getNetworkManager().isPausedNow() && !forceRefresh;
        long refetchDuration = flipboard.getBackgroundRefetchDurationMillis();
        // On a metered network the interval is at least one day. Example: a one-hour setting
        // becomes 24 hours, so a copy saved two hours ago is not stale.
        if (flipboard.getNetworkManager().getMetered())
            refetchDuration = Math.max(refetchDuration, DateUtils.DAY_IN_MILLIS);
        // lastModified() returns 0 for a missing file, so a never-downloaded file is always stale.
        boolean stale = System.currentTimeMillis() - localFile.lastModified() >= refetchDuration;
        // A download happens only when online and not deferred, and then only if the file is not
        // ready or is stale.
        boolean refetchFile = online && !backgroundDeferred && (!ready || stale);
        if (refetchFile) {
            if (!isValidStaticFile(this)) {
                throw new IllegalArgumentException("Illegal static file: " + fileName);
            }
            if (!fetching.compareAndSet(false, true)) {
                // A download of this file is already running: its answer serves this fetch too.
                forceRefresh = false;
                return;
            }
            // Validators are sent only when a local copy exists, so a missing file always gets a
            // full response.
            Pair<String, String> cacheHeaders = getCacheHeaders();
            String etag = cacheHeaders.first;
            String lastModified = cacheHeaders.second;

            if (staticFile) {
                FlipboardManager.getInstance().getFlapClient().fetchStaticFile2(fileName, etag, lastModified)
                        .filter(new Func1<retrofit2.Response<ResponseBody>, Boolean>() {
                            @Override
                            public Boolean call(retrofit2.Response<ResponseBody> response) {
                                // Responses for which saveResponse returns false are dropped by
                                // the filter, so neither listeners nor observers hear of them.
                                return saveResponse(response.code(), response.body(), response.headers(), WatchedFile.this);
                            }
                        })
                        .doOnTerminate(() -> fetching.set(false))
                        .subscribe(new LoggingSubscriber<retrofit2.Response<ResponseBody>>() {
                            @Override
                            public void onNext(retrofit2.Response<ResponseBody> response) {
                                log.info("%s: ready", fileName);
                                notifyListeners(true);
                                notifyReady();
                            }

                            @Override
                            public void onError(Throwable e) {
                                // The maintenance cause comes from saveResponse's 418 handling.
                                // Listeners get the reason and a retry is set for one minute.
                                if (e.getCause() instanceof Flap.ServiceDownForMaintenanceException) {
                                    for (FileListener listener : listeners) {
                                        listener.onMaintenance(e.getMessage());
                                    }
                                    scheduleRetry(60000);
                                } else {
                                    log.debug("failed to load %s: %s", fileName, e.getMessage());
                                    // Retries after one minute when a usable copy exists, and
                                    // after five seconds when there is none.
                                    scheduleRetry(ready ? 60000 : 5000);
                                }
                            }
                        });
            } else {
                FlipboardManager.getInstance().getFlapClient().fetchConditionalFile(fileName, etag, lastModified)
                        .filter(new Func1<okhttp3.Response, Boolean>() {
                            @Override
                            public Boolean call(okhttp3.Response response) {
                                return saveResponse(response.code(), response.body(), response.headers(), WatchedFile.this);
                            }
                        })
                        .doOnTerminate(() -> fetching.set(false))
                        .subscribe(new LoggingSubscriber<okhttp3.Response>() {
                            @Override
                            public void onNext(okhttp3.Response response) {
                                log.info("%s: ready", fileName);
                                notifyListeners(true);
                                notifyReady();
                            }

                            @Override
                            public void onError(Throwable e) {
                                log.debug("failed to load %s: %s", fileName, e.getMessage());
                                scheduleRetry(ready ? 60000 : 5000);
                            }
                        });
            }
            // ready will be set when fetch completes
        } else if (notifyWhenReady) {
            // With no download, a caller that asked for notification still gets the current copy
            // with fresh set to false, and observers get an event.
            log.debug("not fetching %s: ready=%s", fileName, ready, true);
            notifyListeners(false);
            notifyReady();
        }
        // Cleared on every call that reaches here, so requestRefresh affects only the next fetch.
        forceRefresh = false;
    }

    /**
     * Prefers the downloaded copy and falls back to the bundled asset. Returns null when neither
     * exists or reading fails.
     */
    public byte[] readBytes() {
        try {
            InputStream in = null;
            if (localFile.exists()) {
                log.debug("Reading from downloaded version for " + fileName);
                in = new FileInputStream(localFile);
            } else if (bundledPaths.containsKey(fileName)) {
                log.debug("Reading bundled version for " + fileName);
                in = FlipboardManager.getInstance().getAssets().open(bundledPaths.get(fileName));
            }
            if (in != null) {
                // The buffer is sized by available(), and readFully fills exactly that many bytes.
                byte[] b = new byte[in.available()];
                try {
                    new DataInputStream(in).readFully(b);
                } finally {
                    in.close();
                }
                return b;
            }
            log.error("failed to load %s", fileName);
            return null;
        } catch (IOException e) {
            log.error("failed to load %s", fileName);
            return null;
        }
    }

    /**
     * An IOException from onData means the listener rejected the bytes, and onLoadError then
     * discards the copy.
     */
    private void notifyListener(WatchedFile.FileListener listener, boolean fresh) {
        try {
            byte[] bytes = readBytes();
            if (bytes != null) {
                setReady(true);
                listener.onData(fileName, bytes, fresh);
            } else {
                listener.onError("missing local file for: " + fileName);
            }
        } catch (IOException e) {
            onLoadError(e);
        }
    }

    void notifyReady() {
        setReady(true);
        loader.post(this);
    }

    void notifyListeners(boolean fresh) {

        // Missing bytes turn into one error message sent to every listener, though ready is still
        // set to true.
        byte[] bytes = readBytes();
        String error = bytes==null?"failed to load file: " + fileName:null;

        try {
            setReady(true);
            // Walking from the end lets a listener remove itself during its callback without
            // another listener being skipped.
            for (int i = listeners.size(); --i >= 0; ) {
                WatchedFile.FileListener listener = listeners.get(i);
                if(error!=null)
                    listener.onError(error);
                else
                    listener.onData(fileName, bytes, fresh);
            }
        } catch (IOException e) {
            onLoadError(e);
        }
    }

    synchronized void scheduleRetry(long delay) {
        // No retry is scheduled while the network manager is paused; a later fetch call has to
        // start again.
        if (FlipboardManager.getInstance().getNetworkManager().isPausedNow()) {
            return;
        }
        if (refreshTask == null) {
            refreshTask = new TimerTask() {
                @Override
                public void run() {
                    // The task calls fetch(), so listeners hear from a retry only when it
                    // downloads. It clears refreshTask under the lock so the next failure can
                    // schedule again.
                    fetch();
                    synchronized (WatchedFile.this) {
                        refreshTask = null;
                    }
                }
            };
            FlipboardManager.getInstance().getSharedTimer().schedule(refreshTask, delay);
        }
    }

    /**
     * Runs when a listener rejects the data. It deletes the copy and clears ready, so the retry
     * two seconds later downloads the file again instead of reusing it.
     */
    private void onLoadError(IOException e) {
        Log.MAIN.error("Removing local copy of remote %s: exception=%E", fileName, e);
        setReady(false);
        localFile.delete();
        scheduleRetry(2000);
    }

    public Observable<WatchedFile> observe() {
        return loader.events();
    }

    /**
     * Preference keys are built from the file name, which keeps validators separate per file.
     */
    public String getETagKey() {
        return "ETag-" + fileName;
    }

    public String getLastModifiedKey() {
        return "LastModified-" + fileName;
    }

    public Pair<String, String> getCacheHeaders() {
        String etagKey = getETagKey();
        String lastModifiedKey = getLastModifiedKey();

        String etag = null;
        String lastModified = null;
        // Validators stored for a copy that has since been deleted are ignored.
        if (getLocalFile().exists()) {
            etag = FlipboardManager.getInstance().getPreferences().getString(etagKey, null);
            lastModified = FlipboardManager.getInstance().getPreferences().getString(lastModifiedKey, null);
        }

        return new Pair<>(etag, lastModified);
    }

    /**
     * Returns true on 304 or on a saved 200, and false only on an IOException. Other statuses
     * throw an Error that the Rx chain passes to onError. The body is closed in every case.
     */
    public static boolean saveResponse(int statusCode, ResponseBody body, okhttp3.Headers headers, WatchedFile item) {
        boolean result = false;

        File localFile = item.getLocalFile();
        File localFileNew = new File(localFile.toString() + ".new");

        boolean done = false;
        try {

            if (statusCode == 304) {
                // Triggers re-check after the file has expired again.
                localFile.setLastModified(System.currentTimeMillis());
                done = true;
                result = true;
            } else if (statusCode == 418) {
                // The reason header, or a default text, becomes the message the listeners receive
                // through onMaintenance.
                String message = headers.get("X-Flipboard-Reason");
                if (message == null) message = "service down for maintenance";
                // Thrown as an Error through the Rx chain; its cause tells the subscriber's onError
                // that the service is down for maintenance.
                throw new Error(message, new Flap.ServiceDownForMaintenanceException());
            } else if (statusCode != 200 || body == null) {
                String message = body != null ? "unexpected http response: " + body.toString() :
                        "unexpected http response";
                throw new Error(message);
            }

            if (!done) {
                // Writing to the ".new" file first keeps a partial download from replacing the
                // working copy if the transfer fails.
                okio.Sink writer = okio.Okio.sink(localFileNew);
                try {
                    body.source().readAll(writer);
                } finally {
                    writer.close();
                }

                // The old copy is deleted before the rename because File.renameTo may fail when
                // the target exists. If the rename still fails, an Error is thrown and no headers
                // are stored.
                if (localFile.exists())
                    localFile.delete();
                if (!localFileNew.renameTo(localFile))
                    throw new Error("couldn't rename " + localFileNew + " to " + localFile);

                // Saved!
                SharedPreferences.Editor editor = FlipboardManager.getInstance().getPreferences().edit();

                // Each validator is stored or removed so that the saved headers always match the
                // file just written, and old validators are never sent for new content.
                String lastModified = headers.get("Last-Modified");
                if (lastModified != null) {
                    editor.putString(item.getLastModifiedKey(), lastModified);
                } else {
                    editor.remove(item.getLastModifiedKey());
                }

                String etag = headers.get("Etag");
                if (etag != null) {
                    editor.putString(item.getETagKey(), etag);
                } else {
                    editor.remove(item.getETagKey());
                }

                editor.apply();
                result = true;
            }
        } catch (IOException error) {
            error.printStackTrace();
        } finally {
            if (body != null)
                body.close();
        }
        return result;
    }

    /**
     * Static files must appear in watchedFiles; any other file must start with "http". fetchFile
     * throws when this returns false.
     */
    public static boolean isValidStaticFile(WatchedFile file) {
        if (file.staticFile) {
            if (!watchedFiles.contains(file.fileName)) {
                log.error("flap static files must be one of Flap.{SECTIONS,SERVICES,CONFIG,POPULAR_SEARCHES}_JSON");
                return false;
            }
        } else if (!file.fileName.startsWith("http")) {
            log.error("Remote watched files must be either static flap files or valid urls. This is neither: " + file.fileName);
            return false;
        }
        return true;
    }

    /**
     * onData may throw IOException to reject bytes, which leads to onLoadError. onMaintenance is
     * called only for static-file fetches.
     */
    public interface FileListener {
        void onData(String filename, byte[] bytes, boolean fresh) throws IOException;

        void onError(String s);

        void onMaintenance(String reason);
    }
}
