package com.mivorio.dev728034.app872487;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * The tags of an audio file, for the track-info dialog. Every field is a String, "" when the file
 * has no such tag.
 */
public class TagInfo {

    private static final TagInfo EMPTY = new TagInfo("", "", "", "", "");

    private final String title;
    private final String artist;
    private final String album;
    private final String year;
    private final String notes;

    private TagInfo(String title, String artist, String album, String year, String notes) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.notes = notes;
    }

    public static TagInfo empty() {
        return EMPTY;
    }

    /**
     * The tags of a bundled file (an AssetFileDescriptor) or of a file on the web (a url); null
     * when the file cannot be read. The artist falls back to the album artist, the author and the
     * composer, in that order; the year to the first four characters of the date (as in
     * "20080101T000000.000Z"). The notes are the genre.
     */
    static TagInfo read(Object source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (source instanceof AssetFileDescriptor) {
                AssetFileDescriptor file = (AssetFileDescriptor) source;
                retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            } else {
                // Only the form with request headers reads over HTTP; the plain one takes local paths.
                retriever.setDataSource((String) source, new HashMap<String, String>());
            }
            String date = tag(retriever, MediaMetadataRetriever.METADATA_KEY_DATE);
            String year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
            return new TagInfo(tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST,
                            MediaMetadataRetriever.METADATA_KEY_AUTHOR, MediaMetadataRetriever.METADATA_KEY_COMPOSER),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    year.length() > 0 || date.length() < 4 ? year : date.substring(0, 4),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE));
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /** The first of the keys' values that is not blank, trimmed; "" when there is none. */
    private static String tag(MediaMetadataRetriever retriever, int... keys) {
        for (int key : keys) {
            String value = retriever.extractMetadata(key);
            if (value != null && value.trim().length() > 0) {
                return value.trim();
            }
        }
        return "";
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getYear() {
        return year;
    }

    /** What the dialog shows as the description. */
    public String getNotes() {
        return notes;
    }
}
