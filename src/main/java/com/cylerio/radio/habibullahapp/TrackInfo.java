package com.cylerio.radio.habibullahapp;

/**
 * Tags of one audio file; a field is null when the file has no such tag.
 */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;
}
