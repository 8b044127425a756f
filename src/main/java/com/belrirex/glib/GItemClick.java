/*
 * Callback that receives the stored row when a GListView cell is clicked.
 */
package com.belrirex.glib;

import org.json.JSONObject;

public interface GItemClick {

	public void onGItemClick( JSONObject row );

}
