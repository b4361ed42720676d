package com.caldavio.SHDA.carinsurancequotesonline;

import java.io.Serializable;

/**
 * One track: its URL, title, description, track type and duration in milliseconds.
 */
public class AudioItem implements Serializable {

    private static final long serialVersionUID = 1L;

    public String url;
    public String title;
    public String description;
    public String type;
    public long duration;

    public AudioItem(String url, String title, String description, String type) {

        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
