package com.caldavio.SHDA.carinsurancequotesonline;

import java.io.Serializable;

/**
 * The state of one cached URL: its key, the path of its file, whether the file is downloaded, its
 * status and its download progress.
 */
public class CacheItem implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum CacheStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String key = "";
    public String filePath = "";
    public boolean downloaded;
    public CacheStatus status = CacheStatus.READY;
    public int progress;

    /**
     * A new item that stands for a URL the cache does not hold.
     */
    public static CacheItem empty() {

        return new CacheItem();
    }
}
