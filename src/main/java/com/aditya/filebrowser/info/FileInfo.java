package com.aditya.filebrowser.info;

import g.a.a.a.b_2;

import com.aditya.filebrowser.utils.FolderUtils;

import java.io.File;

public class FileInfo {

	File file;

	String info;
	
	boolean selected;
	
	public FileInfo(File file) {
		this.file = file;

		try {
			long size;
			if(file.isDirectory()) {
				size = FolderUtils.folderSize(file);
				setInfo(b_2.a(size) + " | ");
			}
			else {
				size = b_2.u(file);
				setInfo(b_2.a(size) + " | ");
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
