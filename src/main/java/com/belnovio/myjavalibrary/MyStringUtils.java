/*
 * Static helpers that split path strings on File.separator and file names on the last dot. The two
 * path helpers swallow any exception and return their input unchanged.
 */
package com.belnovio.myjavalibrary;

import java.io.File;

public class MyStringUtils{
	public static String lastPathComponent(String file) {
		try {
			file = file.substring(file.lastIndexOf(File.separator) + 1, file.length());
		} catch (Exception e) {
		}
		return file;
	}
	
	public static String deleteLastPathComponent(String file)
	{
		try {
			// With no separator, lastIndexOf gives -1, so substring(0, -1) throws and the input is
			// returned as is. With "a/b.txt" and "/" as separator, the result is "a".
			file = file.substring(0, file.lastIndexOf(File.separator) );
		} catch (Exception e) {
		}
		return file;
	}
	
	public static String deleteFileExtension(String file)
	{
		int dotPosition = file.lastIndexOf('.');
		return (dotPosition >= 0?file.substring(0, dotPosition):file);
	}
	
	public static String fileExtension(String file)
	{
		int dotPosition = file.lastIndexOf('.');
		return (dotPosition >= 0?file.substring(dotPosition+1, file.length()):"");
	}	
}
