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
     * when the file cannot be read. The notes are the genre.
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
            return new TagInfo(tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR),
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

    /** The key's value; "" when the file has none. */
    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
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
