// Stand-in for the outside Spotify Web API wrapper (kaaes.spotify.webapi.android), written from its callers' use.
package kaaes.spotify.webapi.android;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kaaes.spotify.webapi.android.models.Pager;
import kaaes.spotify.webapi.android.models.PlaylistSimple;
import kaaes.spotify.webapi.android.models.PlaylistTrack;
import kaaes.spotify.webapi.android.models.SavedTrack;
import kaaes.spotify.webapi.android.models.Track;
import kaaes.spotify.webapi.android.models.Tracks;
import kaaes.spotify.webapi.android.models.UserPrivate;

import retrofit.client.Response;

/**
 * Stand-in for the Spotify Web API service: answers from StandInAccount, pages with the "limit"
 * (default 20) and "offset" (default 0) options, and fails with SpotifyError without an access
 * token. Blocking calls answer on the calling thread; the callback form answers on the main thread.
 */
public class SpotifyService {

    private final SpotifyApi mApi;

    SpotifyService(SpotifyApi api) {
        mApi = api;
    }

    private StandInAccount account() {
        if (mApi.mAccessToken == null || mApi.mAccessToken.isEmpty())
            throw new SpotifyError(401, "No token provided");
        return StandInAccount.get();
    }

    private static int option(Map<String, Object> options, String key, int defaultValue) {
        Object value = options.get(key);
        return value == null ? defaultValue : Integer.parseInt(value.toString());
    }

    private static <T> Pager<T> page(List<T> all, Map<String, Object> options) {
        int limit = option(options, "limit", 20);
        int offset = option(options, "offset", 0);
        Pager<T> pager = new Pager<T>();
        pager.total = all.size();
        pager.items = new ArrayList<T>(all.subList(Math.min(offset, pager.total),
                Math.min(offset + limit, pager.total)));
        return pager;
    }

    public UserPrivate getMe() {
        return account().user;
    }

    public Pager<PlaylistSimple> getPlaylists(String userId, Map<String, Object> options) {
        StandInAccount account = account();
        List<PlaylistSimple> all = new ArrayList<PlaylistSimple>();
        for (StandInAccount.Playlist pl : account.playlists) {
            PlaylistSimple simple = new PlaylistSimple();
            simple.id = pl.id;
            simple.name = pl.name;
            simple.href = pl.href;
            all.add(simple);
        }
        return page(all, options);
    }

    public Pager<PlaylistTrack> getPlaylistTracks(String userId, String playlistId, Map<String, Object> options) {
        StandInAccount account = account();
        for (StandInAccount.Playlist pl : account.playlists) {
            if (pl.id.equals(playlistId) && pl.href.contains("/users/" + userId + "/playlists/")) {
                List<PlaylistTrack> all = new ArrayList<PlaylistTrack>();
                for (String id : pl.tracks) {
                    PlaylistTrack plt = new PlaylistTrack();
                    plt.track = account.track(id);
                    plt.is_local = false;
                    all.add(plt);
                }
                return page(all, options);
            }
        }
        throw new SpotifyError(404, "Not found.");
    }

    public void getPlaylistTracks(final String userId, final String playlistId, final Map<String, Object> options,
                                  final SpotifyCallback<Pager<PlaylistTrack>> callback) {
        final String url = "https://api.spotify.com/v1/users/" + userId + "/playlists/" + playlistId + "/tracks";
        Pager<PlaylistTrack> pager = null;
        SpotifyError error = null;
        try {
            pager = getPlaylistTracks(userId, playlistId, options);
        } catch (SpotifyError e) {
            error = e;
        }
        final Pager<PlaylistTrack> result = pager;
        final SpotifyError failure = error;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Unlike the real wrapper, whose callback gets the Retrofit response of an HTTP
                // call, this stub sends no request and hands success a fixed 200 "OK" response
                // with no headers and a null body.
                if (failure != null)
                    callback.failure(failure);
                else
                    callback.success(result, new Response(url, 200, "OK", Collections.emptyList(), null));
            }
        });
    }

    public Pager<SavedTrack> getMySavedTracks(Map<String, Object> options) {
        StandInAccount account = account();
        List<SavedTrack> all = new ArrayList<SavedTrack>();
        for (String id : account.saved_tracks) {
            SavedTrack st = new SavedTrack();
            st.track = account.track(id);
            all.add(st);
        }
        return page(all, options);
    }

    /**
     * ids are comma-separated; an unknown id gives a null entry in its place.
     */
    public Tracks getTracks(String ids) {
        StandInAccount account = account();
        Tracks tracks = new Tracks();
        tracks.tracks = new ArrayList<Track>();
        // The real endpoint takes at most 50 ids and rejects a longer list, while this stub
        // accepts any number of ids and looks each one up in the local account.
        for (String id : ids.split(","))
            tracks.tracks.add(account.track(id));
        return tracks;
    }
}
