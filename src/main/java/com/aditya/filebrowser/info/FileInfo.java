/*
 * Wraps a File with a display string of its size and a selection flag. The size text is computed
 * once in the constructor and can later be replaced through setInfo.
 */
package com.aditya.filebrowser.info;

import org.apache.commons.io.FileUtils;

import com.aditya.filebrowser.utils.FolderUtils;

import java.io.File;

public class FileInfo {

	File file;

	String info;
	
	boolean selected;
	
	public FileInfo(File file) {
		this.file = file;

		// Directories are summed by FolderUtils. Any exception from either size call yields
		// "Unknown | " instead.
		try {
			long size;
			if(file.isDirectory()) {
				size = FolderUtils.folderSize(file);
				setInfo(FileUtils.byteCountToDisplaySize(size) + " | ");
			}
			else {
				size = FileUtils.sizeOf(file);
				setInfo(FileUtils.byteCountToDisplaySize(size) + " | ");
			}
		} catch (Exception e) {
			setInfo("Unknown | ");
		}

	}

	public File getFile() {
		return file;
	}

	public String getInfo() {
		return info;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

}
