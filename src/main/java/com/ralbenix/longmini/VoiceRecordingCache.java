/*
 * Keeps a voice-dictation directory under the canonical cache root, where each reservation owns
 * one id.pcm file and sweeps delete unowned files with that name pattern. Callers reserve a file,
 * call beginWrite and finishWrite around writing, and may discard at any time. Removal waits until
 * writing ends. Every entry point is synchronized on the instance, and scheduled sweeps take the
 * same lock, so the owners map, the retry counter and the queued flag only change under it.
 */
package com.ralbenix.longmini;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Dedicated cache for short-lived dictation buffers. Files are reserved per
 * recording id, and files no longer owned are swept with bounded retries.
 */
final class VoiceRecordingCache {
    /**
     * With two files and 9,440,000 bytes per recording, this leaves room for about two full
     * recordings.
     */
    static final long MAX_CACHE_BYTES = 20L * 1000L * 1000L;
    static final int MAX_CACHE_FILES = 2;

    /**
     * Waits before each retry after a failed sweep; after the third one, retrying stops until
     * cleanupNow or cleanupAsync runs again.
     */
    private static final long[] RETRY_DELAYS_MILLIS = {1000L, 5000L, 30000L};
    /**
     * One daemon thread for every instance, so pending retries never keep the process alive.
     */
    private static final ScheduledExecutorService CLEANER =
            Executors.newSingleThreadScheduledExecutor(task -> {
                Thread thread = new Thread(task, "longmini-voice-cache");
                thread.setDaemon(true);
                return thread;
            });

    /**
     * Keyed by file name; the stored object tells the live reservation apart from a stale one with
     * the same name.
     */
    private final Map<String, Recording> owners = new HashMap<>();
    private final File directory;
    private final DeleteOperation deleteOperation;
    private final RetryScheduler scheduler;
    private int retryAttempt;
    private boolean cleanupQueued;

    VoiceRecordingCache(File cacheRoot) throws IOException {
        this(cacheRoot, File::delete,
                (task, delayMillis) -> CLEANER.schedule(task, delayMillis, TimeUnit.MILLISECONDS));
    }

    VoiceRecordingCache(File cacheRoot, DeleteOperation deleteOperation, RetryScheduler scheduler)
            throws IOException {
        // The root is resolved before the subdirectory is appended, so ensureDirectory compares
        // the canonical path with the absolute path.
        this.directory = new File(cacheRoot.getCanonicalFile(), "voice-dictation");
        this.deleteOperation = deleteOperation;
        this.scheduler = scheduler;
        ensureDirectory();
    }

    /**
     * started allows only one write per reservation, writing holds the file while the worker uses
     * it, and discarded postpones removal until writing ends.
     */
    static final class Recording {
        final File file;
        private boolean started;
        private boolean writing;
        private boolean discarded;

        private Recording(File file) {
            this.file = file;
        }
    }

    interface DeleteOperation {
        boolean delete(File file);
    }

    interface RetryScheduler {
        void schedule(Runnable task, long delayMillis);
    }

    synchronized void cleanupAsync() {
        retryAttempt = 0;
        queueCleanup(0);
    }

    synchronized Recording reserve(String id) throws IOException {
        if (id == null || !id.matches("[A-Za-z0-9-]{8,80}")) {
            throw new IOException("invalid_recording_id");
        }
        ensureDirectory();
        cleanupNow();
        File[] entries = directory.listFiles();
        if (entries == null) throw new IOException("voice_cache_unreadable");
        // Each live reservation is charged the full MAX_PCM_BYTES, because it may grow that large.
        long bytes = (long) owners.size() * VoiceRecordingLimits.MAX_PCM_BYTES;
        int files = owners.size();
        for (File entry : entries) {
            if (!isDirectFile(entry)) {
                throw new IOException("unsafe_voice_cache_entry");
            }
            long length = entry.length();
            if (length > MAX_CACHE_BYTES) throw new IOException("voice_cache_full");
            if (owners.containsKey(entry.getName())) {
                // An owned file counts only for bytes beyond its reserved share; an unowned one
                // counts fully and takes a file slot.
                bytes += Math.max(0L, length - VoiceRecordingLimits.MAX_PCM_BYTES);
            } else {
                files += 1;
                bytes += length;
            }
            if (bytes > MAX_CACHE_BYTES) throw new IOException("voice_cache_full");
        }
        // One live owner gives files 1 and bytes 9,440,000, under the 10,560,000 allowed, so the
        // reservation succeeds; a second owner makes files 2 and is refused.
        if (files >= MAX_CACHE_FILES
                || bytes > MAX_CACHE_BYTES - VoiceRecordingLimits.MAX_PCM_BYTES) {
            throw new IOException("voice_cache_full");
        }
        File file = new File(directory, id + ".pcm");
        // createNewFile also fails when a leftover file with this name could not be deleted.
        if (owners.containsKey(file.getName()) || !file.createNewFile()) {
            throw new IOException("voice_cache_in_use");
        }
        Recording recording = new Recording(file);
        owners.put(file.getName(), recording);
        return recording;
    }

    synchronized boolean beginWrite(Recording recording) {
        if (!owns(recording) || recording.discarded || recording.started) return false;
        recording.started = true;
        recording.writing = true;
        return true;
    }

    synchronized void finishWrite(Recording recording) {
        if (!owns(recording)) return;
        recording.writing = false;
        if (recording.discarded) release(recording);
    }

    synchronized void discard(Recording recording) {
        if (!owns(recording)) return;
        recording.discarded = true;
        if (!recording.writing) release(recording);
    }

    private boolean owns(Recording recording) {
        // Compares identity, so a Recording that was already released or replaced is ignored.
        return recording != null && owners.get(recording.file.getName()) == recording;
    }

    private void release(Recording recording) {
        owners.remove(recording.file.getName());
        // Ownership is dropped before the sweep, so the sweep deletes this file.
        cleanupNow();
    }

    private void cleanupNow() {
        // Resets the counter so that a new failure retries again from the 1 s delay.
        retryAttempt = 0;
        if (!sweep()) queueRetry();
    }

    private void queueRetry() {
        // The queued flag keeps at most one pending sweep.
        if (cleanupQueued || retryAttempt >= RETRY_DELAYS_MILLIS.length) return;
        long delay = RETRY_DELAYS_MILLIS[retryAttempt++];
        queueCleanup(delay);
    }

    private void queueCleanup(long delayMillis) {
        if (cleanupQueued) return;
        cleanupQueued = true;
        scheduler.schedule(() -> {
            synchronized (VoiceRecordingCache.this) {
                cleanupQueued = false;
                if (sweep()) retryAttempt = 0;
                else queueRetry();
            }
        }, delayMillis);
    }

    private boolean sweep() {
        try {
            ensureDirectory();
            File[] entries = directory.listFiles();
            if (entries == null) return false;
            boolean emptied = true;
            for (File entry : entries) {
                // Deletes only unowned files that match the recording name pattern and pass
                // isDirectFile; anything else in the directory is left in place.
                if (!owners.containsKey(entry.getName())
                        && entry.getName().matches("[A-Za-z0-9-]{8,80}\\.pcm")
                        && isDirectFile(entry)) {
                    try {
                        // A failed delete counts only if the file still exists afterwards.
                        if (!deleteOperation.delete(entry) && entry.exists()) emptied = false;
                    } catch (SecurityException denied) {
                        emptied = false;
                    }
                }
            }
            return emptied;
        } catch (IOException | SecurityException unavailable) {
            return false;
        }
    }

    private boolean isDirectFile(File entry) throws IOException {
        // Symbolic links and paths that resolve elsewhere fail this check; reserve then refuses
        // the whole cache, while sweep just skips the entry.
        return entry.getCanonicalFile().equals(entry.getAbsoluteFile()) && entry.isFile();
    }

    private void ensureDirectory() throws IOException {
        if (!directory.getCanonicalFile().equals(directory.getAbsoluteFile())) {
            throw new IOException("unsafe_voice_cache_directory");
        }
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("voice_cache_unavailable");
        }
    }
}
