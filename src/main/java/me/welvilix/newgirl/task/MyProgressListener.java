package me.welvilix.newgirl.task;

/**
 * Download progress in bytes; an empty or null answer stops the download.
 */
public interface MyProgressListener {
    String onProgress(long total, long current);
}
