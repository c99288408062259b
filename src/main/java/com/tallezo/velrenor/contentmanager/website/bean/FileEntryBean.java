package com.tallezo.velrenor.contentmanager.website.bean;

import java.io.Serializable;

/**
 * One line of the class web site tree: a folder or a file, its depth, whether it is on the
 * selected path (open) or in the selected folder (target), and whether it ends its folder.
 */
public class FileEntryBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String parentFolder;
	private String path;
	private boolean folder;
	private int level;
	private int icon;
	private boolean emptyFolder;
	private boolean open;
	private boolean target;

	public FileEntryBean(String name, String parentFolder, String path, boolean folder, int level, int icon,
			boolean open, boolean target) {
		this.name = name;
		this.parentFolder = parentFolder;
		this.path = path == null ? null : path.replace('\\', '/');
		this.folder = folder;
		this.level = level;
		this.icon = icon;
		this.open = open;
		this.target = target;
	}

	public String getName() {
		return name;
	}

	public String getParentFolder() {
		return parentFolder;
	}

	/** The folder path, with "/" between its parts (for a file, the folder it is in). */
	public String getPath() {
		return path;
	}

	public boolean isFolder() {
		return folder;
	}

	public int getLevel() {
		return level;
	}

	/** 1 for the last entry of its folder, else 0. */
	public int getIcon() {
		return icon;
	}

	public void setIcon(int icon) {
		this.icon = icon;
	}

	/** True for a folder entry whose folder holds nothing listed. */
	public boolean isEmptyFolder() {
		return emptyFolder;
	}

	public void setEmptyFolder(boolean emptyFolder) {
		this.emptyFolder = emptyFolder;
	}

	public boolean isOpen() {
		return open;
	}

	public boolean isTarget() {
		return target;
	}
}
