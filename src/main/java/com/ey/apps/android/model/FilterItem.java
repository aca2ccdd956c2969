/*
 * Holds one selectable filter value: an id, a name, a category type and a checked flag. getKey
 * joins the category prefix to the id, so equal ids in different categories give different keys.
 */
package com.ey.apps.android.model;

public class FilterItem {
	public String Id;
	public String Name;

	/**
	 * Type codes 0 to 4, one for each category list that CMSClient fetches.
	 */
	public static final int TYPE_INSIGHTS = 0;
	public static final int TYPE_INDUSTRIES = 1;
	public static final int TYPE_SERVICES = 2;
	public static final int TYPE_TOPICS = 3;
	public static final int TYPE_COUNTRIES = 4;

	public static final String KEY_INSIGHTS_PREFIX = "insights_";
	public static final String KEY_INDUSTRIES_PREFIX = "industries_";
	public static final String KEY_SERVICES_PREFIX = "services_";
	public static final String KEY_TOPICS_PREFIX = "topics_";
	public static final String KEY_COUNTRIES_PREFIX = "countries_";
	
	public static final String KEY_CONTENT_TYPE_ARTICLES = "content_type_articles";
	public static final String KEY_CONTENT_TYPE_VIDEOS = "content_type_videos";
	

	public int Type = 0;
	public boolean Checked = false;

	public FilterItem(String id, String name, int type, boolean checked) {
		Id = id;
		Name = name;
		Type = type;
		Checked = checked;
	}

	/**
	 * Type TYPE_SERVICES with id "12" gives "services_12". Any other type returns null; the assert
	 * fires only when assertions are enabled.
	 */
	public String getKey() {
		String key = null;

		switch (Type) {
		case TYPE_INSIGHTS:
			key = KEY_INSIGHTS_PREFIX + Id;
			break;
		case TYPE_INDUSTRIES:
			key = KEY_INDUSTRIES_PREFIX + Id;
			break;
		case TYPE_SERVICES:
			key = KEY_SERVICES_PREFIX + Id;
			break;
		case TYPE_TOPICS:
			key = KEY_TOPICS_PREFIX + Id;
			break;
		case TYPE_COUNTRIES:
			key = KEY_COUNTRIES_PREFIX + Id;
			break;
		default:
			assert false;
		}
		return key;
	}
}
