/*
 * Gathers files from a directory tree, creates a sub folder that the media scanner is told about,
 * and copies audio from a content URI into that sub folder. importAudioFileFromUri gets its
 * destination path from createSubFolderInFolder, writes the stream there, then asks MyMediaUtils
 * to scan the new file. Failures come back as an empty path or a null file instead of an
 * exception.
 */
package com.belnovio.myjavalibrary;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class MyFileUtils {
	
	/**
	 * Adds matches to filesList in place and returns that same list, which the recursion shares.
	 * Extensions are tested with endsWith against the lower-cased name, so they must be lower
	 * case, for example ".mp3". A null array accepts every file.
	 */
	public static List<File> collectAllFilesInDirectory(List<File> filesList, File dir, String[] extensionsArray, boolean bIncludeSubFolders) {
		try {
			// If dir cannot be listed, listFiles returns null, the exception is caught below and
			// the list comes back with whatever it already held.
			for (File file : dir.listFiles()) {
				if (file.isDirectory()) {
					if (bIncludeSubFolders) collectAllFilesInDirectory(filesList, file, extensionsArray, bIncludeSubFolders);
				} else {
					if (extensionsArray != null) {
						for (String ext : extensionsArray) {
							if (file.getName().toLowerCase().endsWith(ext)) {
								filesList.add(file);
								break;
							}
						}
					} else {
						filesList.add(file);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return filesList;
	}

	/**
	 * Returns the sub folder's absolute path, also when it already existed, or an empty string if
	 * an exception occurs.
	 */
	public static String createSubFolderInFolder(Activity activity, File parentFolder, String subFolder) {
		String subFolderPath = "";
		try {
			// Create parent directory if it doesn't already exist
			parentFolder.mkdirs();
			
			// Check if sub folder exists in parent directory and create it if not
			subFolderPath = parentFolder.getAbsolutePath() + "/" + subFolder;
			File subFolderDir = new File(subFolderPath);
			if (!subFolderDir.exists()) {
				String dummyFolderName = "Temp";
				String pathWithExtraFolder = subFolderPath + "/" + dummyFolderName;
				File f = new File(pathWithExtraFolder);
				// mkdirs on parent/sub/Temp also creates the sub folder itself.
				f.mkdirs();
				// Make a temporary folder inside to force a scan of the media
				MyMediaUtils.scanMediaFile(activity, pathWithExtraFolder);
			}
			
			// Scan for media
			MyMediaUtils.scanMediaFile(activity, subFolderPath);
		} catch (Exception e) {
			subFolderPath = "";
		}

		return subFolderPath;
	}

	public static File importAudioFileFromUri(Activity activity, Uri mAudioUri, File parentFolder, String subFolder) {
		try {
			String scheme = mAudioUri.getScheme();
			if (!ContentResolver.SCHEME_CONTENT.equals(scheme)) return null;

			ContentResolver contentResolver = activity.getContentResolver();
			AssetFileDescriptor assetFD = contentResolver.openAssetFileDescriptor(mAudioUri, "r");
			// The reported length bounds the copy loop below; an unknown length copies to the end
			// of the stream.
			long sizeOfFileToRead = assetFD.getLength();
			if (sizeOfFileToRead == AssetFileDescriptor.UNKNOWN_LENGTH) sizeOfFileToRead = Long.MAX_VALUE;
			assetFD.close();
			InputStream fin = contentResolver.openInputStream(mAudioUri);
			if (fin != null) {
				String importFolderPathStr = MyFileUtils.createSubFolderInFolder(activity, parentFolder, subFolder);
				String fileName = MyMediaUtils.getDisplayName(mAudioUri, contentResolver);
				if (fileName.isEmpty()) {
					String path = mAudioUri.getLastPathSegment();
					if (path != null && !path.isEmpty()) {
						fileName = path;
					} else {
						fileName = "Missing file name";
					}
				}
				// getName keeps only the last path element, so a display name such as
				// "music/song.mp3" becomes "song.mp3" and the copy is written directly in the
				// import folder.
				fileName = new File(fileName).getName();
				if (fileName.isEmpty() || fileName.equals(".") || fileName.equals("..")) {
					fileName = "Missing file name";
				}
				String newFileName = importFolderPathStr + "/" + fileName;
				File file = new File(newFileName);
				
				if (file != null) {
					// Delete file if it already exists
					if (file.isFile()) file.delete();
					
					OutputStream output = null;
					try {
						output = new BufferedOutputStream(new FileOutputStream(file));
						byte data[] = new byte[100000];
						int count;
						while (true) {
							// Each read asks for no more than the bytes still expected. With a
							// reported length of 250000, the reads request 100000, 100000 and then
							// 50000, after which the count reaches 0 and the loop ends.
							final int bytesToReadThisTime = (int) Math.min(data.length, sizeOfFileToRead);
							if ((count = fin.read(data, 0, bytesToReadThisTime)) == -1) break;
							
							output.write(data, 0, count);
							sizeOfFileToRead -= count;
							if (sizeOfFileToRead == 0) break;
						}
					} catch (IOException e) {
						// On a read or write error the method returns null, but the finally block
						// still closes both streams and scans whatever was written.
						file = null;
					} finally {
						fin.close();
						if (output != null) {
							output.close();
							MyMediaUtils.scanMediaFile(activity, newFileName);
						}
					}
					return file;
				} else {
					return null;
				}
			}
		} catch (Exception e1) {
			return null;
		}
		return null;
	}

}
