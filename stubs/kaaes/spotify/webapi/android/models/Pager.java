// Stand-in for the outside Spotify Web API wrapper (kaaes.spotify.webapi.android), written from its callers' use.
package kaaes.spotify.webapi.android.models;

import java.util.List;

// Stand-in for the Spotify Web API wrapper's page of results: next is null on the last page.
public class Pager<T> {
    public List<T> items;
    public int limit;
    public int offset;
    public int total;
    public String next;
}
