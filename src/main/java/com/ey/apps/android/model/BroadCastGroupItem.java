/*
 * Holds one broadcast group from the server and converts its type between the text labels below
 * and the SearchItem file-type codes.
 */
package com.ey.apps.android.model;

public class BroadCastGroupItem {
	public static final String FILE_TYPE_PDF = "PDF";
	public static final String FILE_TYPE_VEDIO = "Video";
	public static final String FILE_TYPE_VOICE = "Audio";

	public int id;
	public String name;
	private int mGroup = 0;

	public boolean enable = false;

	/**
	 * Matching is case-insensitive; a label matching none of the three leaves the current code
	 * unchanged, and a null label throws.
	 */
	public void setGroup(String group) {
		if (group.equalsIgnoreCase(FILE_TYPE_PDF)) {
			setGroup(SearchItem.FILE_TYPE_PDF);
		} else if (group.equalsIgnoreCase(FILE_TYPE_VEDIO)) {
			setGroup(SearchItem.FILE_TYPE_VIDEO);
		} else if (group.equalsIgnoreCase(FILE_TYPE_VOICE)) {
			setGroup(SearchItem.FILE_TYPE_VOICE);
		}
	}

	public void setGroup(int group) {
		mGroup = group;
	}

	/**
	 * A code matching none of the three gives an empty string.
	 */
	public String getGroupString() {
		String groupName = "";
		switch (mGroup) {
		case SearchItem.FILE_TYPE_PDF:
			groupName = FILE_TYPE_PDF;
			break;
		case SearchItem.FILE_TYPE_VOICE:
			groupName = FILE_TYPE_VOICE;
			break;
		case SearchItem.FILE_TYPE_VIDEO:
			groupName = FILE_TYPE_VEDIO;
			break;
		default:
			break;
		}
		return groupName;
	}

	public int getGroup() {
		return mGroup;
	}
}
