/*
 * Holds the immutable status values that StreamInfoTask parses, plus one shared empty instance
 * that stands for a status that could not be read.
 */
package com.mivorio.dev905094.app1036756;

/**
 * Status of a live stream as reported by its server's /7.html line.
 */
final class TaskResult {

    /**
     * All zeros and an empty title. Because empty() returns this same object, == tells it apart
     * from a real status that happens to be all zero.
     */
    private static final TaskResult EMPTY = new TaskResult(0, 0, 0, 0, 0, 0, "");

    /** Non-zero when the stream is online. */
    final int online;
    final int currentListeners;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    /** In kbit/s. */
    final int bitrate;
    private final String streamTitle;

    /**
     * The parameters follow the status line, where the stream status is the second field, so
     * online comes after currentListeners.
     */
    TaskResult(int currentListeners, int online, int peakListeners, int maxListeners,
               int uniqueListeners, int bitrate, String streamTitle) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // A null title is stored as "", which is why getStreamTitle never returns null.
        this.streamTitle = streamTitle != null ? streamTitle : "";
    }

    /**
     * The one result that stands for "no status"; callers compare it with ==.
     */
    static TaskResult empty() {
        return EMPTY;
    }

    /**
     * The title the stream is playing now; never null, "" when the server gives none.
     */
    String getStreamTitle() {
        return streamTitle;
    }
}
