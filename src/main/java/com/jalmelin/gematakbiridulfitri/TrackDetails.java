package com.jalmelin.gematakbiridulfitri;

/** The tags of an audio file; a missing tag is null. */
public class TrackDetails {
    public String title;
    public String artist;
    public String album;
    public String year;
    public String genre;
}
