package com.belnovio.asdlite;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import com.belnovio.myjavalibrary.MyFileUtils;

import java.io.File;

/**
 * Copies the stream behind a picker result's content Uri into a file the engine can read.
 */
public class ASDFileStreamCopy {

	/**
	 * Subfolder of the app's Music folder that receives the copies.
	 */
	private static final String mImportFolderName = "Imported Files";

	/**
	 * @return the copy's path, or null when the intent holds no content Uri or the copy fails.
	 */
	public String DoIt(Activity activity, Intent intent) {
		if (intent == null || intent.getData() == null) return null;

		// App-specific folder under Music, deleted with the app; getExternalFilesDir gives null
		// when external storage is not available.
		File parentFolder = activity.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
		File copiedFile = MyFileUtils.importAudioFileFromUri(activity, intent.getData(), parentFolder, mImportFolderName);
		return (copiedFile != null) ? copiedFile.getAbsolutePath() : null;
	}
}
