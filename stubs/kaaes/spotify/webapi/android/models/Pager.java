// Stand-in for the Spotify Web API wrapper's page of results: the page's items and the count of all.
package kaaes.spotify.webapi.android.models;

import java.util.List;

/**
 * Only the items and the total; the wrapper's Pager also has limit, offset, next and previous.
 */
public class Pager<T> {
    public List<T> items;
    public int total;
}
