// Stand-in for the outside Spotify Web API wrapper (kaaes.spotify.webapi.android), written from its callers' use.
package kaaes.spotify.webapi.android;

import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import kaaes.spotify.webapi.android.models.Track;
import kaaes.spotify.webapi.android.models.UserPrivate;

/**
 * Stand-in for the Spotify account behind the Web API: one user, read once from account.json
 * beside this class on the class path. The player stand-in plays its tracks.
 */
public class StandInAccount {

    static class Playlist {
        String id;
        String name;
        String href;
        List<String> tracks;
    }

    UserPrivate user;
    List<Playlist> playlists;
    List<String> saved_tracks;
    List<Track> tracks;

    private static StandInAccount sAccount;

    public static synchronized StandInAccount get() {
        if (sAccount == null) {
            try (Reader reader = new InputStreamReader(
                    StandInAccount.class.getResourceAsStream("account.json"), StandardCharsets.UTF_8)) {
                sAccount = new Gson().fromJson(reader, StandInAccount.class);
            } catch (Exception e) {
                throw new IllegalStateException("account.json not readable", e);
            }
        }
        return sAccount;
    }

    /**
     * The catalog track with this id, or null.
     */
    public Track track(String id) {
        for (Track t : tracks) {
            if (t.id.equals(id))
                return t;
        }
        return null;
    }
}
