/*
 * Holds the display settings for one column: a key name, a shown title, a layout weight, a gravity
 * and three flags. The constructors differ only in which fields take caller values. Any field left
 * out gets a default: title equals name, weight 1, gravity Gravity.LEFT, and every flag false.
 * createColumns builds a set of all-default columns from a list of names.
 */
package com.belrirex.glib;

import android.view.Gravity;

public class GColumnData 
{
	public final String name;
	/**
	 * title is the only non-final field, so it is the one setting that can change after
	 * construction.
	 */
	public String title;
	public final int weight; //weight for use
	public final int gravity; // e.g. Gravity.CENTER_VERTICAL,Gravity.LEFT, Gravity.RIGHT
	public final boolean isList;
	public final boolean isDescription;
	public final boolean isHidden; //if this column is only as data sequence, e.g. if you just want to pass the data of title, description, or icon 

	/**
	 * Simplest form: title is the name, weight is 1, gravity is Gravity.LEFT and all three flags
	 * are false.
	 */
	public GColumnData(String name) {
		this.name = name;
		this.title = name;
		this.weight = 1;
		this.isList = false;
		this.isDescription = false;
		this.isHidden = false;
		this.gravity = Gravity.LEFT;
	}

	public GColumnData(String name, boolean isdescription, boolean isHidden) {
		this.name = name;
		this.title = name;
		this.weight = 1;
		this.isList = false;
		this.isDescription = isdescription;
		this.isHidden = isHidden;
		this.gravity = Gravity.LEFT;
	}

	public GColumnData(String name, String title, int weight,
			boolean isdescription, boolean isHidden) {
		this.name = name;
		this.title = title;
		this.weight = weight;
		this.isList = false;
		this.isDescription = isdescription;
		this.isHidden = isHidden;
		this.gravity = Gravity.LEFT;
	}

	public GColumnData(String name, int weight, boolean isdescription,
			boolean isHidden) {
		this.name = name;
		this.title = name;
		this.weight = weight;
		this.isList = false;
		this.isDescription = isdescription;
		this.isHidden = isHidden;
		this.gravity = Gravity.LEFT;
	}
	
	/**
	 * Only this constructor and the next one take a gravity value; every other one fixes
	 * Gravity.LEFT.
	 */
	public GColumnData(String name, String title, int weight, int gravity,
			boolean isdescription, boolean isHidden) {
		this.name = name;
		this.title = title;
		this.weight = weight;
		this.isList = false;
		this.isDescription = isdescription;
		this.isHidden = isHidden;
		this.gravity = gravity;
	}

	public GColumnData(String name, int weight, int gravity,boolean isdescription,
			boolean isHidden) {
		this.name = name;
		this.title = name;
		this.weight = weight;
		this.isList = false;
		this.isDescription = isdescription;
		this.isHidden = isHidden;
		this.gravity = gravity;
	}
	
	/**
	 * Only this constructor and the next one let isList be set; every other one leaves it false.
	 */
	public GColumnData(String name, String title, int weight,
			boolean isdescription, boolean isHidden, boolean isList) {
		this.name = name;
		this.title = title;
		this.weight = weight;
		this.isList = isList;
		this.isDescription = isdescription;
		this.isHidden = isHidden;
		this.gravity = Gravity.LEFT;
	}

	public GColumnData(String name, int weight, boolean isdescription,
			boolean isHidden, boolean isList) {
		this.name = name;
		this.title = name;
		this.weight = weight;
		this.isList = isList;
		this.isDescription = isdescription;
		this.isHidden = isHidden;
		this.gravity = Gravity.LEFT;
	}

	/**
	 * Returns null, not an empty array, when names is null or has no entries. For example,
	 * {"a","b"} gives two columns titled "a" and "b", each with weight 1 and left gravity.
	 */
	public static GColumnData[] createColumns(String[] names) {
		GColumnData[] cols = null;
		if (names != null && names.length > 0) {
			cols = new GColumnData[names.length];
			for (int i = 0; i < names.length; i++)
				cols[i] = new GColumnData(names[i]);
		}
		return cols;
	}
}
