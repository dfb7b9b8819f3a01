// Stand-in for the outside drag-and-drop list widget library (com.ericharlow.DragNDrop), written from
// its callers' use.
package com.ericharlow.DragNDrop;

/**
 * Told when a dragged row is let go: from is its old position, to the row under the finger.
 */
public interface DropListener {
	void onDrop(int from, int to);
}
