/*
 * Returns a directory's total size in bytes through Commons IO sizeOfDirectory.
 */
package com.aditya.filebrowser.utils;

import org.apache.commons.io.FileUtils;

import java.io.File;

public class FolderUtils {

	public static long folderSize(File directory) {
		return FileUtils.sizeOfDirectory(directory);
	}
}
