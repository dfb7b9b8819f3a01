package com.belnovio.spotify;

/**
 * Shared cancel flag for the fetch tasks; it is read from the background thread and written from
 * the UI thread.
 */
public class SpotifyFetchBase {

    protected boolean m_bWillCancel = false;

    // you must call this to stop an async task!
    public void SetCancelFlag()
    {
        // Has the same effect as cancelling the progress dialog.
        m_bWillCancel = true;
    }
}
