/*
 * Callback that receives a list of loaded tracks when a fetch completes.
 */
package com.belnovio.spotify;

import java.util.List;

import kaaes.spotify.webapi.android.models.Track;

public interface OnSpotifyTracksLoaded {
    void onTracksLoaded(List<Track> spotifyTracks);
}
