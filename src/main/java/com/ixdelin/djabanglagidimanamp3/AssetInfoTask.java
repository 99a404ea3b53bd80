/*
 * Background task for packaged audio: it points a MediaMetadataRetriever at the asset's slice of
 * the APK, reads the tags through AudioInfoTask.readTags, and always releases the retriever and
 * closes the descriptor.
 */
package com.ixdelin.djabanglagidimanamp3;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset track's artist, album and year from its tags. The parameter is the asset's open
 * descriptor, which the task closes; an asset that can't be read gives {@link LoadedTrack#unknown()}.
 */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    AssetInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected LoadedTrack doInBackground(AssetFileDescriptor... descriptors) {
        // Only the first descriptor is read; any further ones passed in are neither used nor
        // closed.
        AssetFileDescriptor afd = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset is a slice of the APK, so the offset and length pick it out.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // Shares the tag reader with remote tracks, so both kinds fill the same fields in the
            // same way.
            return AudioInfoTask.readTags(retriever);
        } catch (RuntimeException e) {
            // setDataSource throws IllegalArgumentException, or on some devices a plain
            // RuntimeException, when the source can't be read.
            return LoadedTrack.unknown();
        } finally {
            try {
                // Released before the descriptor is closed, since the retriever reads from that
                // descriptor.
                retriever.release();
            } catch (IOException e) {
                // Nothing more to free.
            }
            try {
                afd.close();
            } catch (IOException e) {
                // Already closed or not closable; nothing to do.
            }
        }
    }
}
