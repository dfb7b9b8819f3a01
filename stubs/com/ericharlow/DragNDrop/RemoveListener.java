// Stand-in for the outside drag-and-drop list widget library (com.ericharlow.DragNDrop), written from
// its callers' use.
package com.ericharlow.DragNDrop;

/**
 * Told when the delete handle of a row is tapped.
 */
public interface RemoveListener {
	void onRemove(int which);
}
