// Stand-in for the outside drag-and-drop list widget library (com.ericharlow.DragNDrop), written from
// its callers' use.
package com.ericharlow.DragNDrop;

import android.view.View;
import android.widget.ListView;

/**
 * Told when a row's drag starts, moves (list coordinates) and stops.
 */
public interface DragListener {
	void onStartDrag(View itemView);

	void onDrag(int x, int y, ListView listView);

	void onStopDrag(View itemView);
}
