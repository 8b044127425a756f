/*
 * Callback that receives the row GListView removed after a confirmed delete.
 */
package com.belrirex.glib;

import org.json.JSONObject;

public interface GItemRemove {

	public void onGItemRemove( JSONObject row );

}
