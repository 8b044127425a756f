/*
 * Shows JSONObject rows as horizontal LinearLayouts of TextViews inside a caller-supplied parent
 * layout, with an optional header row and an optional remove button per row, and keeps the rows in
 * _items in insertion order. Each stored row gets a string "_id" from a counter; the same id is
 * the row layout's tag, and it is the link used to match clicks, updates and deletions between
 * _items and the views. Cell clicks either toggle a highlighted selection or flash the row, then
 * pass the stored row to the GItemClick handler, while remove clicks open a confirmation dialog
 * whose answer drives delItem and the GItemRemove handler. getAll and exportToHtmlTableRows read
 * the stored rows, optionally stripping description columns or adding a totals row.
 */
package com.belrirex.glib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GListView 
{
	public static final String TAG = "GListView";
	public static final String KEY_ID = "_id";
	public static final String KEY_HEADER_ROW = "_header";
	private static final int BK_HEADER_COLOR = Color.argb(255, 30, 30, 30);
	public static final String NON_SELECTED = "-1";
			
	private final ArrayList<String> _descCols;	//ima opis kolona koje ne ulaze u export u bazu
	/**
	 * True only when the GColumnData constructor found at least one description column; getAll
	 * then strips those keys unless told to keep them.
	 */
	private final boolean _haveDescCols;
	private ArrayList<JSONObject> _items = new ArrayList<JSONObject>();
	/**
	 * Counter behind each "_id"; removals never lower it, so ids are not reused, and only clearAll
	 * resets it so the next row is "1" again.
	 */
	private int _lastId = 0;
	private final LinearLayout _layParent;
	private final boolean _showRemoveButton;
	private final GColumnData[] _cols;
	protected final int BK_SEL_COLOR = Color.parseColor( "#314b6e" );
	protected final int BK_ERR_COLOR = Color.parseColor( "#9E443C" );
	protected final int BK_DEF_COLOR = Color.TRANSPARENT;	// 0x0
	private boolean _showSelectedRow;
	private GItemClick _itemClickHandler;
	private GItemRemove _itemRemoveHandler;
	protected final String ERR_BAD_COL_DEF = "Bad columns definition!";
	protected final String ERR_BAD_KEYS = "Incorrect keys in recived data!"; 
	protected final String CONFIRM_DIALOG_TITLE = "Warrning before item remove!";
	protected final String CONFIRM_DIALOG_MSG = "Are you sure you want to remove selected row?";
	protected final String CONFIRM_DIALOG_OK = "OK";
	protected final String CONFIRM_DIALOG_CANCEL = "Cancel";
	
	private final boolean _showHeader;
	/**
	 * Pending delete state: removeRow sets both before showing the dialog, and delItem reads and
	 * then resets them; -1 means the id matched no stored row.
	 */
	private int _deleteIdx = -1;
	private String _deleteTagID = "";
	/**
	 * Ids come from a counter that is at least 1 when used, so NON_SELECTED cannot match a real
	 * row.
	 */
	private String _selectedID = NON_SELECTED;
	private LinearLayout _lastSelectedLayout;
	
	private final Context _ctx;
	
	public GListView( Context ctx, LinearLayout layout, GColumnData[] cols, boolean showRemoveButton, boolean showHeader )
	{
		_ctx = ctx;
		_layParent = layout;
		_showRemoveButton = showRemoveButton;
		_descCols = new ArrayList<String>();
		
		// Index 0 holds the _id column in both constructors, so user columns shift by one and the
		// export loops start at 1 to skip it.
		_cols = new GColumnData[ cols.length + 1 ];	//1 extra for _id
		
		_cols[ 0 ] = new GColumnData( KEY_ID, 50, false, true );
		int i = 0;
		try
		{	
			for( i = 0; i < cols.length; i++ )
			{
				_cols[ i + 1 ] = cols[ i ];
				if( cols[i].isDescription )
					_descCols.add( cols[ i ].name );
			}
		}
		catch( Exception ex )
		{
			// A failure inside the loop is reported only as a toast; construction goes on and the
			// slots after the failing entry stay null.
			GToast.showShortToast( _ctx, ERR_BAD_COL_DEF );
		}
		
		_showHeader = showHeader;
		if( _showHeader )
			showHeaderRow();
		
		_haveDescCols = ( _descCols.size() > 0);
	}
	
	/**
	 * Every column gets the same GColumnData arguments apart from its name, and there are no
	 * description columns, so getAll returns the stored rows themselves.
	 */
	public GListView( Context ctx, LinearLayout layout, String[] columns, boolean showRemoveButton, boolean showHeader )
	{
		_ctx = ctx;
		_layParent = layout;
		_showRemoveButton = showRemoveButton;
		_descCols = null;
		_haveDescCols = false; 
		
		_cols = new GColumnData[ columns.length + 1 ];   //1 extra for _id
		
		int i = 0;
		
		try
		{
			_cols[ i ] = new GColumnData( KEY_ID, 50, false, true );
			for( i = 0; i < columns.length; i++ )
				_cols[ i + 1 ] = new GColumnData( columns[ i ], 50, false, false );
		}
		catch( Exception ex )
		{
			GToast.showShortToast( _ctx, ERR_BAD_COL_DEF );
		}
		
		_showHeader = showHeader;
		if( _showHeader )
			showHeaderRow();
	}
	
	/**
	 * True makes cell clicks toggle a highlight that getSelectedItem reports; false makes them
	 * flash the row. Either way a click does nothing until a GItemClick handler is set.
	 */
	public void setSelectionType( boolean showSelectedRow )
	{
		_showSelectedRow = showSelectedRow;
	}
	
	public void setOnItemClickListener( GItemClick itemClickHandler )
	{
		_itemClickHandler = itemClickHandler;
	}
	
	public void setOnItemRemoveListener( GItemRemove itemRemoveHandler )
	{
		_itemRemoveHandler = itemRemoveHandler;
	}
	
	public void addRow( JSONObject row ) throws JSONException
	{
		addRow( row, null );
	}
	
	
	/**
	 * Stores a copy with a new "_id", so the caller's object is unchanged. Each column name must
	 * be a key in the row, or getString throws after the id is already used; the row is then not
	 * stored.
	 */
	public void addRow( JSONObject row, List<String> err_cols ) throws JSONException
	{
		_lastId++;
		JSONObject jRow = new JSONObject( row.toString() );
		
		jRow.put( KEY_ID, ""+_lastId );
		
		// The view is built first but attached to the parent only at the end of createRowView, so
		// a missing column key throws before either the view or the row is added.
		createRowView( jRow, err_cols );
		_items.add( jRow );
	}
	
	
	/**
	 * Only _items changes: the row's TextViews keep their old text, and the given object is stored
	 * without a copy, so later id lookups find it only if it carries "_id".
	 */
	public void replaceRowValues( String row_id, JSONObject row )
	{
		int idx = getRowIndex( row_id );
		if( idx >= 0 )
			_items.set( idx, row );
	}
	
	/**
	 * Visible columns get width 0 with the column weight, so the row's width is shared in
	 * proportion to the weights. Each TextView is tagged with its GColumnData, which updateView
	 * reads back to know which key to show.
	 */
	private void createRowView( JSONObject row, List<String> err_cols ) throws JSONException
	{
		LinearLayout lay = new LinearLayout( _ctx );
		lay.setPadding( 10, 8, 0, 8 );
		lay.setOrientation( LinearLayout.HORIZONTAL );
		lay.setTag( row.getString( KEY_ID ) );
		for ( GColumnData cd : _cols )
		{
			if( !cd.isHidden )
			{
				TextView txt = new TextView( _ctx );
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( 
						0,
						LinearLayout.LayoutParams.WRAP_CONTENT, cd.weight );
				txt.setTag( cd );
		    	txt.setText( row.getString( cd.name ) );
		    	txt.setGravity( cd.gravity );
		    	
		    	txt.setOnClickListener( new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						onItemClicked( (TextView) v );
					}
				} );
		    	
		    	// Cells whose column name is listed in err_cols get the error background; the
		    	// others keep the default.
		    	if( err_cols != null )
		    	{
		    		if( err_cols.indexOf( cd.name ) > -1 )
		    			txt.setBackgroundColor( BK_ERR_COLOR );
		    	}
		    		
		    	
		    	lay.addView( txt, lp );
			}
		}
		
		if( _showRemoveButton )
		{
			Button btn = new Button( _ctx );
			LinearLayout.LayoutParams lpBtn = new LinearLayout.LayoutParams( 
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT );
			btn.setText( "-" );
			btn.setTag( row.getString( KEY_ID ) );
			btn.setOnClickListener( lsRemoveBtnClick );
			lay.addView( btn, lpBtn );
		}
		_layParent.addView( lay );
	}

	private View.OnClickListener lsRemoveBtnClick = new View.OnClickListener()
	{
		@Override
		public void onClick( View v )
		{
			removeRow( v.getTag().toString() );
		}
	};
	
	/**
	 * The KEY_HEADER_ROW tag and the GColumnData cell tags let setColTitle find a header cell
	 * later.
	 */
	private void showHeaderRow()
	{
		LinearLayout lay = new LinearLayout( _ctx );
		
		lay.setPadding( 10, 8, 0, 8 );
		lay.setOrientation( LinearLayout.HORIZONTAL );
		lay.setTag( KEY_HEADER_ROW );
		for ( GColumnData cd : _cols )
		{
			if( !cd.isHidden )
			{
				TextView txt = new TextView( _ctx );
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( 
						0,
						LinearLayout.LayoutParams.WRAP_CONTENT, cd.weight );
				txt.setTag( cd );
		    	txt.setText( cd.title );
		    	txt.setGravity( Gravity.CENTER );
		    	lay.addView( txt, lp );
			}
		}
		lay.setBackgroundColor( BK_HEADER_COLOR );
		_layParent.addView( lay );
	}
	
	/**
	 * Returns the stored object itself, so changes to it change the list's data but not its views;
	 * null when no row has this id.
	 */
	public JSONObject getRowByID( String id )
	{
		for( int i = 0; i < _items.size(); i++ )
		{
			try
			{
				if( _items.get( i ).getString( KEY_ID ).equals( id ) )
					return _items.get( i );
					
			}
			catch( JSONException e )
			{
				e.printStackTrace();
			}
		}
		return null;
	}
	
	private int getRowIndex( String id )
	{
		for( int i = 0; i < _items.size(); i++ )
		{
			try
			{
				if( _items.get( i ).getString( KEY_ID ).equals( id ) )
					return i; 
			}
			catch( JSONException e )
			{
				e.printStackTrace();
			}
		}
		return -1;
	}
	
	/**
	 * The parent of a clicked cell is its row layout, whose tag is the row id. With repeat count 2
	 * in REVERSE mode the alpha animation plays three times, 0 to 1, 1 to 0, 0 to 1, each lasting
	 * 50 ms.
	 */
	private void onItemClicked( TextView v )
	{
		if( _itemClickHandler != null )
		{
			LinearLayout llay = (LinearLayout)v.getParent();
			String id = llay.getTag().toString();
			if( _showSelectedRow )
			{
				selectionChanged( id, llay );
			}			
			else
			{
				AlphaAnimation a;
				a = new AlphaAnimation( 0, 1 );
				a.setDuration( 50 );
			    a.setStartOffset( 20 );
			    a.setRepeatMode( Animation.REVERSE );
			    a.setRepeatCount( 2 );
			    llay.startAnimation( a );
			}
			_itemClickHandler.onGItemClick( getRowByID( id ) );
		}
	}
	
	/**
	 * Clicking the selected row again clears the selection: clicking "3" selects it, clicking "3"
	 * again sets NON_SELECTED, and clicking "5" next resets the old layout's color and highlights
	 * "5".
	 */
	private void selectionChanged( String id, LinearLayout ll )
	{
		if( _lastSelectedLayout != null )
		{
			_lastSelectedLayout.setBackgroundColor( BK_DEF_COLOR  );
		}
		
		if( id.equals( _selectedID ) )
		{
			ll.setBackgroundColor( BK_DEF_COLOR );
			_selectedID = NON_SELECTED ;
		}
		else
		{
			ll.setBackgroundColor( BK_SEL_COLOR );
			_selectedID = id;
		}
		
		_lastSelectedLayout = ll;
		
	}
	
	/**
	 * Returns null while selection display is off, even if an id was stored earlier, and null once
	 * the selected row has been deleted.
	 */
	public JSONObject getSelectedItem()
	{
		
		if( _showSelectedRow )
		{
			if( !_selectedID.equals( NON_SELECTED  ) )
			{
				for( JSONObject j : _items )
				{
					try
					{
						if( j.getString( KEY_ID ).equals( _selectedID ) )
							return j;
						
					}
					catch( JSONException e )
					{
						e.printStackTrace();
					}
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Only keys already present in the stored row are overwritten, and "_id" never changes. For
	 * example, stored {_id:"2", a:"x", b:"y"} updated with {_id:"2", a:"z", c:"w"} becomes
	 * {_id:"2", a:"z", b:"y"}. A row without "_id" is logged and ignored.
	 */
	public void updateItem( JSONObject row, List<String> err_cols  )
	{
		try
		{
			String id = row.getString( KEY_ID );
			int id_idx = getRowIndex( id );
			
			if( id_idx >= 0 )
			{
				JSONObject j = _items.get( id_idx );
				
				Iterator<String> its = j.keys();
				while( its.hasNext() )
				{
					String k = its.next();
					if( !k.equals( KEY_ID ) )
					{
						if( row.has( k ) )
							j.put( k, row.get( k ) );
					}
				}
				_items.set( id_idx, j );
				updateView( id, j, err_cols );
			}
		}
		catch( JSONException e )
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Finds the row layout by its id tag and rewrites every cell except the remove button. Unlike
	 * createRowView, cells not in err_cols are set back to the default color, which clears earlier
	 * error marks.
	 */
	private void updateView( String id, JSONObject row, List<String> err_cols )
	{
		LinearLayout lay;
		int cnt = _layParent.getChildCount();
		View v;
				
		for ( int i = 0; i < cnt; i++ )
		{
			v = _layParent.getChildAt( i );
			if ( v instanceof LinearLayout )
			{
				if( v.getTag().equals( id ) )
				{
					lay = (LinearLayout)v;
					int row_cnt = lay.getChildCount();
					View child ;
					TextView txt;
					GColumnData cd;
					for( int k = 0; k < row_cnt; k++ )
					{
						child = lay.getChildAt( k );
						if( !(child instanceof Button) )
						{
							cd = (GColumnData) child.getTag();				
							txt = (TextView) child;
							try
							{
								txt.setText( row.getString( cd.name ) );
								if( err_cols != null && err_cols.indexOf( cd.name ) > -1 )
									txt.setBackgroundColor( BK_ERR_COLOR );
								else
									txt.setBackgroundColor( BK_DEF_COLOR );
							} 
							catch( JSONException e )
							{
								e.printStackTrace();
							}
						}
					}
					break;
				}
			}
		}
		
		
	}
	

	/**
	 * Compares ids whether or not selection display is on; an item without "_id" gives false.
	 */
	public boolean isItemSelected( JSONObject item )
	{
		boolean selected = false;
		
		try
		{
			selected = item.getString( KEY_ID ).equals( _selectedID );
		}
		catch( JSONException e )
		{
			e.printStackTrace();
		}
		
		return selected;
	}
	
	/**
	 * Stops at the first failing row with one toast: earlier rows stay and later ones are skipped.
	 * If the third of five rows lacks a column, rows "1" and "2" are kept and id 3 is used up, so
	 * the next added row gets "4".
	 */
	public void addRows( JSONArray ja )
	{
		int i = 0;
		if( ja != null )
		{
			try
			{
				for( i = 0; i < ja.length(); i++ )
					addRow( ja.getJSONObject( i ) );
			}
			catch( JSONException e )
			{
				GToast.showShortToast( _ctx, ERR_BAD_KEYS );
				GLog.e( TAG, e.getMessage() );
			}
		}
	}
	
	public void addRows( ArrayList<JSONObject> aj ) 
	{
		int i = 0;
		if( aj != null )
		{
			try
			{
				for( i = 0; i < aj.size(); i++ )
					addRow( aj.get( i ) );
			}
			catch( JSONException e )
			{
				GToast.showShortToast( _ctx, ERR_BAD_KEYS );
				GLog.e( TAG, e.getMessage() );
			}
		}
	}
	
	public void loadRows( JSONArray ja )
	{
		clearAll();
		addRows( ja );
	}
	
	/**
	 * Only asks for confirmation; the removal itself happens in delItem once a dialog button is
	 * pressed.
	 */
	private void removeRow( String id )
	{
		int i = 0;
		for( i = 0; i < _items.size(); i++ )
		{
			try
			{
				if( _items.get( i ).getString( KEY_ID ).equals( id ) )
					break;
			}
			catch( JSONException e )
			{
				GLog.e( TAG, e.getMessage() );
			}
		}
		// row not found
		if( i >= _items.size() )
			i = -1;
		_deleteTagID = id;
		_deleteIdx = i;
		
		
			new AlertDialog.Builder( _ctx ).
			setTitle( CONFIRM_DIALOG_TITLE ).
			setMessage( CONFIRM_DIALOG_MSG ).
			setPositiveButton( CONFIRM_DIALOG_OK, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick( DialogInterface dialog, int which )
				{
					delItem( true );
				}
			} ).
			setNegativeButton( CONFIRM_DIALOG_CANCEL , new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick( DialogInterface dialog, int which )
				{
					delItem( false );
				}
			} ).show();
	}
	
	/**
	 * The index was taken when the dialog opened, so it names the right row only if _items has not
	 * changed since. The handler gets the removed object after both the list entry and its layout
	 * are gone, and either answer clears the pending state.
	 */
	private void delItem( boolean ok )
	{
		JSONObject removed;  
		if( ok )
		{
			if( _deleteIdx >= 0 )
			{
				removed = _items.get( _deleteIdx ); 
				_items.remove( _deleteIdx );
				
				int cnt = _layParent.getChildCount();
				for( int i = 0; i < cnt; i++ )
				{
					View v = _layParent.getChildAt( i );
					if( v instanceof LinearLayout )
					{
						if( v.getTag().equals( _deleteTagID ) )
						{
							_layParent.removeView( v );
							break;
						}
					}
				}
				if( _itemRemoveHandler != null )
				{
					_itemRemoveHandler.onGItemRemove( removed );
				}
			}
		}
		_deleteIdx = -1;
		_deleteTagID = "";
	}

	/**
	 * removeAllViews drops every child of the parent before the header is redrawn; the counter and
	 * selection reset, so the next row added is "1".
	 */
	public void clearAll()
	{
		_items.clear();
		_layParent.removeAllViews();
		_lastId = 0;
		_selectedID = NON_SELECTED;
		_lastSelectedLayout = null;
		if( _showHeader )
			showHeaderRow();
	}
	
	public JSONArray getAll()
	{
		return getAll( false );
	}
	
	/**
	 * Without incDescCols, description keys are removed from copies; the stored rows keep them.
	 */
	public JSONArray getAll( boolean incDescCols )
	{
		JSONArray rows = new JSONArray();
		if( !_haveDescCols || incDescCols )
		{
			// These are the stored objects, not copies, so edits to them change the list's data.
			for( JSONObject j : _items )
				rows.put( j );
		}
		else
		{
			try
			{
				for( JSONObject j : _items )
				{
					j = new JSONObject( j.toString() );
					for( String k : _descCols )
					{
						j.remove( k );
					}
					rows.put( j );
				}
			}
			catch( JSONException e )
			{
				e.printStackTrace();
			}
		}
		return rows;
	}
	
	public JSONObject getAllasOneJSON( String col_name_arr, boolean incDescCols ) throws JSONException
	{
		JSONObject j = new JSONObject();
		j.put( col_name_arr, getAll( incDescCols ) );
		
		return j;
	}
	
	public JSONObject getAllasOneJSON( String col_name_arr ) throws JSONException
	{
		return getAllasOneJSON( col_name_arr, false );
	}
	
	public int getCount()
	{
		return _items.size();
	}
	
	/**
	 * Adds the values in list order; a value that can't be read as an int ends the loop and the
	 * partial sum is returned, and int overflow wraps as usual in Java.
	 */
	public int sumDataForColumn( String col_name )
	{
		int sum = 0;
		try
		{
			for( JSONObject j : _items )
				sum += j.getInt( col_name );
		}
		catch( JSONException e )
		{
			e.printStackTrace();
		}
		
		return sum;
	}
	
	public boolean hasColumn( String col_name )
	{
		boolean has = false;
		for( GColumnData c : _cols  )
		{
			if( c.name.equals( col_name ) )
			{
				has = true;
				break;
			}
		}
		return has;
	}
	
	/**
	 * Cells are written for every column from index 1 on, hidden or not, so "_id" is left out. If
	 * any name in totalCols is not a column, no totals row is written. Example: totalCols
	 * {"price"} with prices 3 and 4 adds a last row with 7 under price and empty cells elsewhere.
	 * A missing key, or a total value that can't be read as a long, throws out of the method.
	 */
	public String exportToHtmlTableRows( boolean incHeader, String[] totalCols ) throws JSONException
	{
		String table_rows = "";
		HashMap<String, Long> totals = new HashMap<String, Long>();
		if( totalCols != null )
		{
			for( String t_col : totalCols )
			{
				if( hasColumn( t_col ) )
				{
					totals.put( t_col, 0L );
				}
				else
				{
					totals.clear();
					break;
				}
			}
		}
		if( incHeader )
		{
			table_rows += "<tr>\n";
			for( int i = 1; i < _cols.length; i++ )
			{
				table_rows += "<th>" + _cols[i].title + "</th>";
			}
			table_rows += "</tr>\n";
		}
		
		if( totals.size() > 0 )
		{
			for( JSONObject r : _items )
			{
				table_rows += "<tr>\n";
				for( int i = 1; i < _cols.length; i++ )
				{
					table_rows += "<td>" + r.getString( _cols[i].name ) + "</td>" ;
					if( totals.containsKey( _cols[i].name ) )
					{
						totals.put( _cols[i].name, totals.get( _cols[i].name ) + r.getLong( _cols[i].name ) );
					}
				}
				table_rows += "</tr>\n";
			}
			
			table_rows += "<tr>\n";
			for( int i = 1; i < _cols.length; i++ )
			{
				if( totals.containsKey( _cols[i].name ) )
					table_rows += "<td>" + totals.get( _cols[i].name ) + "</td>" ;
				else
					table_rows += "<td></td>"; 
			}
			table_rows += "</tr>\n";
		}
		else
		{
			for( JSONObject r : _items )
			{
				table_rows += "<tr>\n";
				for( int i = 1; i < _cols.length; i++ )
					table_rows += "<td>" + r.getString( _cols[i].name ) + "</td>" ;
				table_rows += "</tr>\n";
			}
		}
		
		return table_rows;
	}
	
	/**
	 * Without a header row the lookup yields null, so the exception is only logged and the stored
	 * title stays unchanged, since it is set after the view text.
	 */
	public void setColTitle( String col_name, String col_title )
	{
		int idx = -1;
		for( int i = 0; i < _cols.length; i++ )
		{
			if( _cols[i].name.equals( col_name ) )
			{
				idx = i;
				break;
			}
		}
		
		if( idx == -1 )
			return;
		
		try
		{
			LinearLayout hll;
			hll = (LinearLayout) _layParent.findViewWithTag( KEY_HEADER_ROW );
			TextView txt = (TextView) hll.findViewWithTag( _cols[ idx ] ); 
			txt.setText( col_title );
			_cols[ idx ].title = col_title;
			
		}
		catch( Exception ex )
		{
			GLog.e( TAG, ex.getMessage() );
		}
	}
}
