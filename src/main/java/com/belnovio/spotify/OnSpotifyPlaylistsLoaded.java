/*
 * Callback that receives the user's simplified playlists once they have been loaded.
 */
package com.belnovio.spotify;

import java.util.List;

import kaaes.spotify.webapi.android.models.PlaylistSimple;

public interface OnSpotifyPlaylistsLoaded {
    void onPlaylistsLoaded(List<PlaylistSimple> playlistSimples);
}
