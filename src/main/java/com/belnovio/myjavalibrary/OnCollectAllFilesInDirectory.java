package com.belnovio.myjavalibrary;

import java.io.File;
import java.util.List;

/**
 * Callback for collecting all files in a directory.
 * onAllFilesCollected will be called when all files are collected.
 */
public interface OnCollectAllFilesInDirectory {
	/**
	 * Receives the files gathered for one directory.
	 */
	void onAllFilesCollected(List<File> xi_FileList);
	/**
	 * Called instead of onAllFilesCollected when collection stops early.
	 */
	void onAllFilesCollectedWasCanceled();
}
