/*
 * Background task that opens a remote URL with MediaMetadataRetriever and turns its tags into a
 * LoadedTrack. readTags is shared with AssetInfoTask, so both sources fill artist, album and year
 * the same way.
 */
package com.ixdelin.djabanglagidimanamp3;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a remote audio file's artist, album and year from its tags. The parameter is the file's
 * URL; a file that can't be read gives {@link LoadedTrack#unknown()}.
 */
final class AudioInfoTask extends TrackInfoTask<String> {

    AudioInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected LoadedTrack doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first URL is used; the header map is empty, so no extra request headers are
            // sent.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // setDataSource throws IllegalArgumentException, or on some devices a plain
            // RuntimeException, when the source can't be opened or read.
            return LoadedTrack.unknown();
        } finally {
            try {
                // Released in every case, even when reading failed, to free the retriever's native
                // resources.
                retriever.release();
            } catch (IOException e) {
                // Nothing more to free.
            }
        }
    }

    /** The artist, album and year of the retriever's source; a missing tag gives "". */
    static LoadedTrack readTags(MediaMetadataRetriever retriever) {
        LoadedTrack info = new LoadedTrack("");
        info.artist = readTag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = readTag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = readTag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    private static String readTag(MediaMetadataRetriever retriever, int key) {
        // extractMetadata returns null for a tag the file lacks.
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
