package com.belnovio.myjavalibrary;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

@SuppressLint("DefaultLocale")
public class MyMediaUtils {
	private static String logtag = "myjavalibrary";

	/**
	 * Allows getting the MediaStore's Audio ID from the path
	 *
	 * @param filePath Pathname of the audio file, like
	 *           /mnt/sdcard/mysong.mp3
	 *           or whatever you use. This one needs to be exactly like
	 *           the _data column of the MediaStore
	 * @return ID of the database entry, or -1 if not found. You
	 *         can use the audio id to build your own query. */
	private static long getAudioIdFromFilePath(String filePath, ContentResolver contentResolver)
	{
		Cursor cursor = null;
		try {
			Uri uri = MediaStore.Audio.Media.getContentUri("external");
			String[] projection = new String[] {MediaStore.Audio.Media._ID};
			// The path is matched exactly, so "%" or "_" in filePath are plain characters.
			cursor = contentResolver.query(uri, projection, MediaStore.Audio.Media.DATA + " = ?", new String[]{ filePath }, null);
			// An empty result makes getLong throw, which is reported as -1.
			cursor.moveToFirst();
			int column_index = cursor.getColumnIndex(projection[0]);
			return cursor.getLong(column_index);
		} catch (Exception e) {
			return -1;
		} finally {
			if (cursor != null) cursor.close();
		}
	}

	/**
	 * Returns Audio Media URI
	 * mAudioUri == null if error */
	public static Uri getAudioUriFromFilePath(String filePath, ContentResolver contentResolver) {
		Uri mAudioUri = null;
		try {
			Uri baseUri = MediaStore.Audio.Media.getContentUri("external"); // Gets base URI for all audio files
			long audio_ID = getAudioIdFromFilePath(filePath, contentResolver); // Gets audio ID
			mAudioUri = null;
			// For example, ID 42 gives the base audio URI with "/42" appended.
			if (audio_ID != -1) mAudioUri = Uri.withAppendedPath(baseUri, String.format("%d", audio_ID));
		} catch (Exception e) {}
		return mAudioUri;
	}

	/**
	 * Returns filename part of full Uri */
	public static String getDisplayName(Uri mAudioUri, ContentResolver contentResolver) {
		String displayName = "";
		String[] projection = { MediaStore.Audio.AudioColumns.DISPLAY_NAME };
		// Returns "" when the query yields no cursor or no rows.
		Cursor cursor = contentResolver.query(mAudioUri, projection, null, null, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					displayName = cursor.getString(0);
				}
			} finally {
				cursor.close();
			}
		}
		return displayName;
	}

    // Works only for content URIs
    public static void getID3Info(Uri mAudioUri, ContentResolver contentResolver, String[] metaData) {
        String title = "";
        String artist = "";
        String album = "";
		String uriScheme = mAudioUri.getScheme();

        try {
			if (uriScheme.equals(ContentResolver.SCHEME_CONTENT)) {
				String[] projection = new String[]{MediaStore.Audio.AudioColumns.TITLE, MediaStore.Audio.AudioColumns.ARTIST, MediaStore.Audio.AudioColumns.ALBUM};
				Cursor cursor = contentResolver.query(mAudioUri, projection, null, null, null);

				// Only the first row is read.
				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					if (cursor.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE) != -1) {
						title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE));
					}
					if (cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST) != -1) {
						artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST));
					}
					if (cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM) != -1) {
						album = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ALBUM));
					}
				}
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}
        } catch (Exception e) {
            e.printStackTrace();
        }

		if (title != null) metaData[0] = title;
		if (artist != null) metaData[1] = artist;
		if (album != null) metaData[2] = album;
    }

    /**
     * Returns ID3 tag info as String */
    public static String getID3Info(Uri mAudioUri, ContentResolver contentResolver) {
		String[] metaData = {"", "", ""};
		getID3Info(mAudioUri, contentResolver, metaData);
		String title = metaData[0];
		String artist = metaData[1];
		String album = metaData[2];
		String s = "";
		
		if (title != null && artist != null && album != null) {
			if (title.length() != 0) s += title;
			if (s.length() != 0 && artist.length() != 0) {
				s += " - ";
				s += artist;
			}
			if (s.length() != 0 && album.length() != 0) {
				s += " - ";
				s += album;
			}
		}
		return s;
	}

	/**
	 * Does nothing when activity is null; the scan result is not awaited.
	 */
	public static void scanMediaFile(Activity activity, String filePath) {
		if (activity != null) {
			MediaScannerConnection.scanFile(activity,
                                            new String[]{filePath},
                                            null,
                                            null);
		}
	}
	
}
