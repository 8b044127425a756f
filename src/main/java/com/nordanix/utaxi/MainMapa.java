/*
 * Runs the driver's map screen. The constructor wires the ride-panel buttons and map controls to
 * the activity, then loads the street list and, on a background thread, the GraphHopper graph and
 * zone polygons; only after that does initializeMap create the osmdroid MapView, so `_mapView` and
 * `_hopper` stay null until then and each map method checks for them. Location fixes move the
 * position marker, redraw the current zone and recompute the route to the client while a path is
 * shown. updateLerUI turns the current-ride JSON into either the ride panel with its countdown or
 * the ride list. A client coordinate of 0.0 means "no destination" throughout.
 */
package com.nordanix.utaxi;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.graphhopper.GHRequest;
import com.graphhopper.GHResponse;
import com.graphhopper.GraphHopper;
import com.graphhopper.PathWrapper;
import com.graphhopper.util.Constants;
import com.graphhopper.util.PointList;
import com.graphhopper.util.StopWatch;
import com.graphhopper.util.shapes.GHPlace;
import com.belrirex.glib.GLog;
import com.belrirex.glib.GToast;
import com.nordanix.utaxi.db.DBHelper;
import com.nordanix.utaxi.db.TBStaVozila;
import com.nordanix.utaxi.db.TBStajalista;
import com.nordanix.utaxi.db.TBTipEventa;
import com.nordanix.utaxi.db.TBUlice;
import com.nordanix.utaxi.db.TBVozila;
import com.nordanix.utaxi.flavors.FlavorFactory;
import com.nordanix.utaxi.signal_service.SignalService;
import com.nordanix.utaxi.utils.NominatimGeocoder;
import com.nordanix.utaxi.utils.SoundNotifications;
import com.nordanix.utaxi.utils.TaxiToast;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.Polygon;
import org.osmdroid.views.overlay.Polyline;

public class MainMapa {
	private final static String TAG = "MainMapa";
	/**
	 * Gates only the constructor's log line; the other log calls ignore it.
	 */
	private static final boolean D = true;
	
	/**
	 * Every view lookup in this class goes through this layout, and its visibility is what
	 * isVisibile and setVisibility read and change.
	 */
	private final ViewGroup			_rootView;
	private final ActMain			_actMain;
	/**
	 * The same listener instance is attached to both the ride list and the ride panel, so both
	 * share one swipe start position.
	 */
	private final View.OnTouchListener _swipeListener;
	/**
	 * Stays null until the graph load finishes and initializeMap runs; if that load reports an
	 * error it is never created.
	 */
	private MapView 				_mapView = null;
	
	/**
	 * Assigned from the background thread in loadGraphStorage; drawRute only starts a route
	 * calculation once it is non-null.
	 */
	private GraphHopper 			_hopper = null;
	/**
	 * Last non-zero position from OnLocationChanged; used as the route start and as the target of
	 * zoomOnMe and the zoom-to-location button.
	 */
	private double 					_lat, _lng;
	//end point
	private double 					_klijent_lat, _klijent_lng;
	/**
	 * Bounding box of a route, computed only for the first result after a clear and used for a
	 * single auto-zoom.
	 */
	private BoundingBox 			_area = null;

	
	//controls
	ImageButton 					_imgBtnZoomToLocation;
	/**
	 * Its icon follows `_showPathToKlijent`: clear-path while a route is shown, search otherwise
	 * (see setShowPath).
	 */
	ImageButton 					_imgBtnGoToLocation;
	ImageButton						_imgBtnToggleAutoRottation;
	/**
	 * Written both by the internal countdown (doTick) and by the activity through doLerTick;
	 * doLerTimeOut and setLerBtnsVisibility hide it.
	 */
	TextView						_tvVremeCekanja;
	/**
	 * While true, every location fix recalculates the route to the client point and checks for
	 * arrival.
	 */
	private boolean					_showPathToKlijent = false;
	/**
	 * Active warning markers, one entry per "id"; osveziMarkere adds and removes entries and
	 * rebuilds `_markersOverlay` from this list.
	 */
	List<JSONObject> 				_markersList = new ArrayList<>();
	
	/**
	 * Rebuilt on every location update; clearRute removes and re-adds it so it is drawn above the
	 * route line.
	 */
	ItemizedIconOverlay<OverlayItem> _currentLocationOverlay = null;
	ItemizedIconOverlay<OverlayItem> _markersOverlay = null;
   	/**
   	 * One Polyline reused for every route: its points are replaced, and its style is set once in
   	 * the constructor.
   	 */
   	final Polyline _currentPathOverlay = new Polyline();
   	
   	/**
   	 * Zone polygon currently shown, taken from `_stajalistaOverlays`; null when no zone is drawn.
   	 */
   	Polygon _currentStajlaisteOverlay = null;
   	private int _brojIscrtanogStajalista = -1;
   	/**
   	 * Zone number ("broj") to polygon, filled in the background by loadGraphStorage and read by
   	 * drawStajaliste.
   	 */
   	private SparseArray<Polygon> _stajalistaOverlays = new SparseArray<>();	
   	
	/**
	 * Temporary "position on map" item set by prikaziNaMapi and cleared by its 10 s timer.
	 */
	private OverlayItem				_markerPrikazNaMapi = null;
	
	private final float PATH_STROKE_WIDTH = 6f;
	private final float ZONE_STROKE_WIDTH = 2f;
	/**
	 * Pixel margin passed to zoomToBoundingBox so the route ends are not drawn at the screen edge.
	 */
	private final int ZOOM_BOX_MARGIN_SIZE = 25;
	
	/**
	 * Ensures the map auto-zooms to a route only once; clearRute resets it so the next route zooms
	 * again.
	 */
	private boolean 				_zoomedToArea = false;
	/**
	 * Null until loadUliceAdapter runs 50 ms after construction; the address dialog then has no
	 * suggestions.
	 */
	private ArrayAdapter<TBUlice.UlicaInfo> _adapterUlice = null;
	/**
	 * Set only when the user picks a suggestion from the list; typed text alone leaves it null and
	 * goes to the geocoder instead.
	 */
	private TBUlice.UlicaInfo		_izabranaUlica = null;
	/**
	 * Follow mode: while true, updateLocationOverlay recenters the map on every fix.
	 */
	boolean							pracenje = true  ;
	
	/**
	 * Last successfully parsed ride JSON; null when updateLerUI gets null or unparsable text.
	 */
	private JSONObject				_jsoLer = null;
	
	/**
	 * Counts route requests dropped while a calculation was running; it is only logged and reset.
	 */
	private int 					_skipCalcPathNum = 0;
	/**
	 * Allows one routing task at a time; set in calcPath and cleared in its onPostExecute, both on
	 * the main thread.
	 */
	private boolean 				_calcPathInProgress = false;
	private float 					_xPositionStart, _xPositionEnd;
	private boolean 				_autoRotateMap = true;
	/***
	 * 
	 * @param app
	 * @param rootView - ciljni layout control, glavni kont. za map view / control
	 */
	public MainMapa(final ActMain app, ViewGroup rootView) {	
		if (D) GLog.i(TAG, "MainMapa contructor ");
		_rootView = rootView;
		_actMain = app;
		
		// A horizontal swipe longer than GLO.MIN_DISTANCE_FOR_SWIPE (150 px) toggles the main view.
		// A shorter release on layLer opens the current ride info. Events are still forwarded to
		// the activity.
		_swipeListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                // Returning true on ACTION_DOWN keeps the rest of the gesture coming to this view,
                // which is needed to see ACTION_UP; the down event itself is not forwarded to the
                // activity.
                switch (e.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        _xPositionStart = e.getX();
                        return true;
                    case MotionEvent.ACTION_UP:
                    	_xPositionEnd = e.getX();
                        // JUST show one view
                        if (Math.abs(_xPositionEnd-_xPositionStart) > GLO.MIN_DISTANCE_FOR_SWIPE) {
                        	_actMain.toggleMainView();
                        }
                        else {
                        	if (v.getId() == R.id.layLer) {
                        		_actMain.showCurrVoznjaInfo();
                        	}                    		
                        	
                        }
                        return _actMain.onTouchEvent(e);
                    // Any other action, such as a move, triggers performClick and then falls
                    // through to forwarding the event to the activity.
                    default:
                        v.performClick();
                }
                return _actMain.onTouchEvent(e);
            }

        };
        
        // Each ride-panel button passes a fixed code to `_actMain.onLerBtnClick`; what the codes
        // mean is decided by the activity. btnKasnim uses its own handler.
        Button btnLerStigo = (Button)_rootView.findViewById(R.id.btnLerStigo);
        btnLerStigo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				_actMain.onLerBtnClick(20);	
			}
		});
        
        //not OK (nemoguce stati) Dugme 
        Button btnLerNemoguStati = (Button)_rootView.findViewById(R.id.btnLerNemoguStati);
        btnLerNemoguStati.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				_actMain.onLerBtnClick(30);		
			}
		});
        
        //not OK (Pravim krug) Dugme 
        Button btnPravimKrug = (Button)_rootView.findViewById(R.id.btnLerPravimKrug);
        btnPravimKrug.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				_actMain.onLerBtnClick(50);		
			}
		});
        
        Button btnLerNeplanirni = (Button)_rootView.findViewById(R.id.btnLerNeplaniraniLer);
        btnLerNeplanirni.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				_actMain.onLerBtnClick(200);		
			}
		});
        
        Button btnKasnim = (Button)_rootView.findViewById(R.id.btnKasnim);
        btnKasnim.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				_actMain.onKasnimClick();	
			}
		});
        
        Button btnLer = (Button)_rootView.findViewById(R.id.btnLer);
        btnLer.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				_actMain.onLerBtnClick(101);		
			}
		});
        
        Button btnLerPijan = (Button)_rootView.findViewById(R.id.btnLerPijan);
        btnLerPijan.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				_actMain.onLerBtnClick(102);		
			}
		});
        // Tapping the status text does the same as a short tap on the ride panel.
        TextView txtLerStatus = (TextView)_rootView.findViewById(R.id.txtLerStatus);
        txtLerStatus.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				_actMain.showCurrVoznjaInfo();		
			}
		});
        // A TextView set to marquee ellipsizing only scrolls while selected, so it is selected
        // once here.
        txtLerStatus.setSelected(true);
      
        // Each press recenters and flips follow mode. Since `pracenje` starts true, the first
        // press centers the map but turns following off and shows the crossed icon; the next press
        // turns it back on.
        _imgBtnZoomToLocation = (ImageButton)_rootView.findViewById(R.id.btnZoomToLocation);
        _imgBtnZoomToLocation.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Every map control first calls the activity's delay hook, then acts on the map
				// only if it exists.
				_actMain.delayReklamaAfterUIInteraction();
				if (_mapView != null)
					_mapView.getController().setCenter(new GeoPoint(_lat,_lng));
				if (!pracenje) {
					_imgBtnZoomToLocation.setImageResource(R.drawable.ic_action_cursor);
					pracenje = true;
				}
				else {
					_imgBtnZoomToLocation.setImageResource(R.drawable.ic_action_cursor_red_cros);
					pracenje = false;
				}
			}
		});
        
        ImageButton btnZoomOut = (ImageButton)_rootView.findViewById(R.id.btnZoomOut);
        btnZoomOut.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				_actMain.delayReklamaAfterUIInteraction();
				if (_mapView != null)
					_mapView.getController().zoomOut();
			}
		});
        
        ImageButton btnZoomIn = (ImageButton)_rootView.findViewById(R.id.btnZoomIn);
        btnZoomIn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				_actMain.delayReklamaAfterUIInteraction();
				if (_mapView != null) {
					_mapView.getController().zoomIn();
					
					GLog.i(TAG, "Zoooom  " +"  " + _mapView.getZoomLevelDouble());
				}
			}
		});
        
        _imgBtnGoToLocation = (ImageButton)_rootView.findViewById(R.id.btnGoToLocation);
        _imgBtnGoToLocation.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onGoToLocationClick();
			}
		});
        
        _imgBtnToggleAutoRottation = (ImageButton)_rootView.findViewById(R.id.btnToggleAutoMapRotate);
        _imgBtnToggleAutoRottation.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onToggleAutoMapRotation();
			}
		});
        
        
        // At construction the flag is still false, so this always shows the search icon;
        // setShowPath keeps it in step later.
        if (_showPathToKlijent)
        	_imgBtnGoToLocation.setImageResource(R.drawable.ic_action_clear_path);
        else
        	_imgBtnGoToLocation.setImageResource(R.drawable.ic_action_search);
              
        
        _tvVremeCekanja = (TextView)_rootView.findViewById(R.id.txtVremeCekanja);
        
		// The ride list and the ride panel both use the swipe listener, so a horizontal swipe on
		// either toggles the main view.
		ListView lvVoznje = (ListView)_rootView.findViewById(R.id.lvVoznje);
		lvVoznje.setOnTouchListener(_swipeListener);
		
		LinearLayout layLer = (LinearLayout)_rootView.findViewById(R.id.layLer);
		layLer.setOnTouchListener(_swipeListener);
		
   	 	// Styled once here because the same Polyline is reused for every route.
   	 	_currentPathOverlay.setColor(_actMain.getResources().getColor(R.color.map_path_color));
   	 	_currentPathOverlay.getPaint().setStyle(Paint.Style.STROKE);
   	 	_currentPathOverlay.setWidth(PATH_STROKE_WIDTH);
	
   	 	// `_jsoLer` is still null here, so this takes the no-ride branch: the panel is hidden and
   	 	// the ride list shown.
   	 	updateLerUI(_jsoLer != null ? _jsoLer.toString() : null);   	 	
    	
    	//prvo ucitamo adapter sa ulicama grada, pa tek onda graf
		Handler handler = new Handler();
		// Both tasks run on the main looper after the constructor returns; the 50 ms versus 100 ms
		// delays put the street adapter before the graph load.
		handler.postDelayed(new Runnable() {

		    @Override
		    public void run() {
		    	loadUliceAdapter();
		    }
		}, 50);
		handler.postDelayed(new Runnable() {

		    @Override
		    public void run() {	        	
		    	loadGraphStorage();
		    }
		}, 100);
    }
	
	
	/**
	 * Builds the autocomplete adapter from the activity's street list; the address dialog reuses
	 * it each time it opens.
	 */
	protected void loadUliceAdapter() {
		ArrayList<TBUlice.UlicaInfo> uliceOdGrada = _actMain.getUlice();
		_adapterUlice = new ArrayAdapter<TBUlice.UlicaInfo>(_actMain, android.R.layout.simple_list_item_1, uliceOdGrada);
	}


	/**
	 * Loads the routing graph and zone polygons off the main thread, then creates the map in
	 * onPostExecute only when hasError() reports none. Until then `_mapView` and `_hopper` are
	 * null and map calls do nothing.
	 */
	private void loadGraphStorage() {
		GLog.i(TAG, "loading graph (" + Constants.VERSION + ") ... ");
		final TBStajalista tb = new TBStajalista(new DBHelper(_actMain));
		new GHAsyncTask<Void, Void, Path>() {
			protected Path saveDoInBackground(Void... v) throws Exception {			
				// The graph is read from the "uctaxi/routes/serbia-latest" folder under external
				// storage.
				String spath = Environment.getExternalStorageDirectory() + "/uctaxi/routes"; 
				GraphHopper tmpHopp = new GraphHopper().forMobile();
				// Contraction hierarchies are set up for the "shortest" weighting before loading,
				// using GraphHopper's mobile settings.
				tmpHopp.getCHFactoryDecorator().setWeightingsAsStrings("shortest");
				tmpHopp.load(new File(spath , "serbia-latest").getAbsolutePath());			
				GLog.i(TAG, "found graph " + tmpHopp.getGraphHopperStorage().toString() + ", nodes:" + tmpHopp.getGraphHopperStorage().getNodes());
				// The graph is published before the zones are read, so routing is available even
				// if zone loading fails.
				_hopper = tmpHopp;			
				try {			    	
			    	// Each row carries a zone number "broj" and a "tb_rejoni" array of {lat, lng}
			    	// boundary points.
			    	ArrayList<JSONObject> list = tb.getAllWithReons();				    	
			    			    	
			    	GeoPoint tmpPoint;
					
				    for (int i = 0; i < list.size(); i++) {
				    	ArrayList<GeoPoint> tmpArr = new ArrayList<>();

				    	// A zone with an empty "tb_rejoni" array yields a polygon with no points.
				    	JSONArray jsaTmp = list.get(i).getJSONArray("tb_rejoni");
				    	for (int k = 0;k < jsaTmp.length();k++) {
				    		JSONObject tmpJsObj = jsaTmp.getJSONObject(k);
				    		tmpPoint = new GeoPoint(tmpJsObj.getDouble("lat"), tmpJsObj.getDouble("lng"));
				    		tmpArr.add(tmpPoint);
				    	}
				    			
				    	Polygon tmpPoly = new Polygon();
				    	tmpPoly.setFillColor(_actMain.getResources().getColor(R.color.map_zone_fill_color));	
				    	tmpPoly.setStrokeWidth(ZONE_STROKE_WIDTH);
				    	tmpPoly.setStrokeColor(_actMain.getResources().getColor(R.color.map_zone_border_color));
				    	tmpPoly.setPoints(tmpArr);
				    	// SparseArray.append falls back to put for keys that are not increasing,
				    	// so a repeated zone number replaces the earlier polygon.
				    	_stajalistaOverlays.append(list.get(i).getInt("broj"), tmpPoly);
				    }				
				} catch (SQLException e) {
					GLog.e(TAG, "loadStajalista SQL error: " + e.getMessage());
					TaxiToast.showErrToast(_actMain, R.string.err_int_sql, e.getMessage());
				} catch (JSONException e) {
					GLog.e(TAG, "loadStajalista JSON error: " + e.getMessage());
					TaxiToast.showErrToast(_actMain, R.string.err_int_sql, e.getMessage());
				}
				return null;
			}

			protected void onPostExecute(Path o) {
				if (hasError()) {
					GLog.e(TAG, "An error happend while creating graph: "
							+ getErrorMessage());
				} else {
					GLog.i(TAG, "Finished loading graph.");
					initializeMap();
				}
			}
		}.execute();
	}
	
	private void initializeMap() {
		// osmdroid needs the user agent set before the MapView starts requesting tiles; the
		// application id is used.
		Configuration.getInstance().setUserAgentValue(BuildConfig.APPLICATION_ID);
		//Create a new map
		_mapView = new MapView(_actMain);
		//Set the map source to MAPNIK
		_mapView.setTileSource(TileSourceFactory.MAPNIK);
		// With the dark theme the map is drawn at 70% opacity.
		if (GLO.CURR_APP_THEME == R.style.uctAppStyleDark){
			_mapView.setAlpha(0.7f);
		}
		//Add controls to the map
		_mapView.setBuiltInZoomControls(false);
		//Set a default zoom level
		_mapView.getController().setZoom(GLO.DEFAULT_MAP_ZOOM);
		_mapView.getController().setCenter(GLO.cnf.getCityCenter());
		//Enable multitouch
		_mapView.setMultiTouchControls(true);

		
		// The container is emptied first, so only one map view sits in it.
		FrameLayout mapHolder = (FrameLayout) _rootView.findViewById(R.id.map_container);
        mapHolder.removeAllViews();
        mapHolder.addView(_mapView);

            
            // Invisible overlay that only handles long presses. It converts the touch pixel to a
            // GeoPoint through the map projection and reports it to the activity. Returning true
            // consumes the press.
            Overlay touchOverlay = new Overlay(){
                ItemizedIconOverlay<OverlayItem> anotherItemizedIconOverlay = null;

                @Override
                public void draw(Canvas arg0, MapView arg1, boolean arg2) {}

                @Override
                public boolean onLongPress(MotionEvent e, MapView mapView) {
                    GeoPoint p = (GeoPoint)mapView.getProjection().fromPixels((int)e.getX(), (int)e.getY());
                    
                    _actMain.onMapMarkerClicked(p.getLatitude(), p.getLongitude());
                    
                    if(anotherItemizedIconOverlay != null)
                        _mapView.getOverlays().remove(anotherItemizedIconOverlay);
                    return true;
                }
            };
            // Added before any other overlay, so it is at the bottom of the overlay list.
            _mapView.getOverlays().add(touchOverlay);        
	}   

	/**
	 * Shows the polygon of the given zone. A number of -1 or lower removes the current polygon,
	 * and a map that does not exist yet leaves the overlays unchanged.
	 */
	private void drawStajaliste(int brojStajaliste){    
        if (_mapView != null){
        	if (brojStajaliste > -1) {
        		// `_brojIscrtanogStajalista` is -1 here and brojStajaliste is above -1, so the
        		// numbers always differ: any shown polygon is removed and the requested one is
        		// added again at index 0.
        		if (brojStajaliste != _brojIscrtanogStajalista && _currentStajlaisteOverlay != null){
        			_mapView.getOverlays().remove(_currentStajlaisteOverlay);
        			_currentStajlaisteOverlay = null;
        		}
        		if (_currentStajlaisteOverlay == null){
	        		// The polygon may be missing if loadGraphStorage has not finished or the zone
	        		// had no reon data. Nothing is drawn in that case. It goes under the other
	        		// overlays: on top it would take the taps meant for the markers inside it.
	        		_currentStajlaisteOverlay = _stajalistaOverlays.get(brojStajaliste);
	        		if (_currentStajlaisteOverlay != null)
	        			_mapView.getOverlays().add(0, _currentStajlaisteOverlay);
        		}
        	}
        	else 
    			if (_currentStajlaisteOverlay != null){
    				_mapView.getOverlays().remove(_currentStajlaisteOverlay);
    				_currentStajlaisteOverlay = null;
    			}
        }
    }
	
	/**
	 * Merges new rides into the existing adapter. Without an adapter, a non-empty list creates one
	 * and a click listener that passes the tapped ride to the activity; an empty or null list sets
	 * no adapter.
	 */
	public void dodajNoveVoznje(final List<JSONObject> rezervacije){
		ListView voznjeList = (ListView)_rootView.findViewById(R.id.lvVoznje);
		AdptVoznje adptVoznje = (AdptVoznje)voznjeList.getAdapter();
		if (adptVoznje != null)
			adptVoznje.addNoveVoznje(rezervacije);
		else 
			if (rezervacije != null && rezervacije.size() > 0) {
				voznjeList.setAdapter(new AdptVoznje(_actMain, R.layout.list_item_voznja_mali , rezervacije, _actMain.getLogedVoziloID()));			
				voznjeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		            @Override
		            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {    
		                AdptVoznje adapter = (AdptVoznje)parent.getAdapter();
		                _actMain.onVoznjaClicked(adapter.getItem(position));                 
		            }
		        });
			}
			else voznjeList.setAdapter(null);			
	}
	
	/**
	 * Stores the destination first, even when the call is rejected. A coordinate of exactly 0.0
	 * anywhere means "unknown" and stops the call before the path flag is set.
	 */
	public void drawRute(final double from_lat, final double from_lng, final double to_lat, final double to_lng) {	

    	GLog.i(TAG, "Route from to: " + from_lat + ", " + from_lng+" -> "+to_lat+", "+to_lng);
    	_klijent_lat = to_lat;
    	_klijent_lng = to_lng;
     	
    	if (from_lat == 0.0 || from_lng == 0.0 || to_lat == 0.0 || to_lng == 0.0){
    		GLog.w(TAG, "At last one given coordinate is inccorect(0.0): " + from_lat + ", " + from_lng+" -> "+to_lat+", "+to_lng);
    		return;
    	}
    	
    	// Set before checking `_hopper` and `_mapView`, so a route requested while the map is
    	// still loading is retried by the next location fix once both exist.
    	setShowPath(true);
    	
		// A request that arrives while a calculation is running is dropped, not queued; the next
		// location fix issues a fresh one.
		if (_hopper != null && _mapView != null) {
			if (!_calcPathInProgress){
				_skipCalcPathNum = 0;
				calcPath(from_lat, from_lng, to_lat, to_lng);
			}
			else {
				_skipCalcPathNum++;
				GLog.w(TAG, "Calc path skip "+_skipCalcPathNum+" times!");
			}
		}		
    }

	/**
	 * Routes from the last good position. Before the first non-zero fix `_lat`/`_lng` are 0.0, so
	 * drawRute stores the destination and returns.
	 */
	public void drawRuteFromLastPosition(final double to_lat, final double to_lng){
		drawRute(_lat, _lng, to_lat, to_lng);
    }
	
	/**
	 * Converts the GraphHopper points to GeoPoints and shows them. With calcBoundingBox set,
	 * `_area` is recomputed. The first drawn route after a clear triggers a single zoom to its
	 * box.
	 */
	private void drawPathOverlay(PointList list, boolean calcBoundingBox){	
		ArrayList<GeoPoint> geoPoints = new ArrayList<GeoPoint>();
		
		for (int i = 0; i < list.getSize(); ++i)
			geoPoints.add(new GeoPoint(list.getLatitude(i), list.getLongitude(i)));

		if (calcBoundingBox)
			_area = BoundingBox.fromGeoPoints(geoPoints);
		
		_currentPathOverlay.setPoints(geoPoints);
		_mapView.getOverlays().add(_currentPathOverlay);

		if (_area != null && !_zoomedToArea) {
			_zoomedToArea = true;
			GLog.i(TAG, "calcPath: Zoom map to area " + _area.toString() + ", " + geoPoints.size());
			_mapView.zoomToBoundingBox(_area, true, ZOOM_BOX_MARGIN_SIZE);
			// A short route has a tiny box, which zoomToBoundingBox would zoom into very closely,
			// so the level is capped at GLO.BEST_MAP_ZOOM.
			if (_mapView.getZoomLevel() > GLO.BEST_MAP_ZOOM){
				_mapView.getController().setZoom(GLO.BEST_MAP_ZOOM);
			}			
		}		        
		_mapView.invalidate();
	}
	
	/**
	 * Routes on a background thread with bidirectional Dijkstra and times the query. The best path
	 * is drawn on the main thread. The in-progress flag is cleared in onPostExecute on success,
	 * error and null response alike.
	 */
	private void calcPath(final double from_lat, final double from_lng, final double to_lat, final double to_lng) {
		GLog.i(TAG, "calcPath: START ");
		_calcPathInProgress = true;
		new AsyncTask<Void, Void, GHResponse>() {
			float time;

			protected GHResponse doInBackground(Void... v) {
				StopWatch sw = new StopWatch().start();
				GHRequest req = new GHRequest(from_lat, from_lng, to_lat, to_lng).	setAlgorithm("dijkstrabi");
				GHResponse resp = _hopper.route(req);
				time = sw.stop().getSeconds();
				return resp;
			}

			protected void onPostExecute(GHResponse resp) {
				if (resp == null || resp.hasErrors()) {
					if (resp == null)
						GLog.e(TAG, "Error: _hopper.route(req) = NULL !");
					else
						GLog.w(TAG, "Error:" + resp.getErrors());
				} else {
					PathWrapper alt = resp.getBest();
					GLog.i(TAG, "from:" + from_lat + "," + from_lng + " to:" + to_lat + "," + to_lng + " found path with distance:" + alt.getDistance() / 1000.0
							+ ", nodes:" + alt.getPoints().getSize() + ", time:" + time + " " + resp.getDebugInfo());
					// Passing !_zoomedToArea means only the first result after a clear recomputes
					// the bounding box; later fixes just replace the line.
					drawPathOverlay(alt.getPoints(), !_zoomedToArea);
				}
				_calcPathInProgress = false;
				GLog.i(TAG, "calcPath: FINISH. ");
			}
		}.execute();
	}
	
	/**
	 * Applies the ride JSON. Status 10 starts a countdown and any other status cancels it. Status
	 * 20 and above clears the route. Statuses 1 to 99 show the ride panel and return. Anything
	 * else, as well as null input, bad JSON or a missing key, falls through to hiding the panel
	 * and showing the ride list.
	 */
	public void updateLerUI(final String lerJsonStr){
		  _jsoLer = null;
		  if (lerJsonStr != null){
			  try {
				  _jsoLer = new JSONObject(lerJsonStr);
			} catch (JSONException e) {
				GLog.e(TAG, e.getLocalizedMessage());
			}
		  }
		  if (_jsoLer!= null)
			try {
				int ler_status = _jsoLer.getInt("status");
			    // Only status 10 starts the countdown. Any other status cancels a running one. A
			    // new timer for status 10 replaces the previous one.
			    if (ler_status == 10) {
			    	// Only one countdown may run: the old one is cancelled before the new one
			    	// replaces it.
			    	if (_cdt != null)
			    		_cdt.cancel();
			    	_tvVremeCekanja.setText(String.format("%02d", _jsoLer.getInt("lic_vreme")) + ":" + String.format("%02d", _jsoLer.getInt("lic_vreme")/60));
					// "vreme_prih_full" is parsed in the device's default time zone. If it fails
					// to parse, date stays at the current time, so elapsed_ms is about 0 and the
					// full window is used.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US );
					Date date = Calendar.getInstance().getTime();
		    	    try {
						date = sdf.parse(_jsoLer.getString("vreme_prih_full"));
					} catch (ParseException e) {
						e.printStackTrace();
					}
		    	    Date now = Calendar.getInstance().getTime();  
		    	    long elapsed_ms = (now.getTime() - date.getTime());
		    	    // Duration is (lic_vreme + 20) minutes minus the time since acceptance. With
		    	    // lic_vreme = 5 and acceptance 2 minutes ago: 25 * 60 * 1000 - 120000 =
		    	    // 1380000 ms, ticking every second.
		    	    _cdt = new CountDownTimer((((_jsoLer.getInt("lic_vreme") + 20) * 60)*1000) - elapsed_ms, 1000) {
		    			@Override
		    			public void onTick(long millisUntilFinished) {
		    				doTick((int)(millisUntilFinished/1000));
		    			}
		    			@Override
		    			public void onFinish() {
		    				doTimeout();
		    			}
		    		};
		    		_cdt.start();
				}
			    else {
			    	 if (_cdt != null)
			    		 _cdt.cancel();   
			    }
			    // Status 10 keeps the route to the client; from 20 up it is cleared.
			    if (ler_status >= 20) 
			    	clearRute();
				// Returning here skips the hiding code at the end, which is only for the no-panel
				// case.
				if (ler_status > 0 && ler_status < 100){
					setLerBtnsVisibility(_rootView, ler_status, _jsoLer.getBoolean("ler_timeout_done"));
					LinearLayout layLer = (LinearLayout)_rootView.findViewById(R.id.layLer);
					layLer.setVisibility(View.VISIBLE);
					
					ListView lvVoznje = (ListView)_rootView.findViewById(R.id.lvVoznje);
					lvVoznje.setVisibility(View.GONE);
					
					TextView txtLerStatus = (TextView)_rootView.findViewById(R.id.txtLerStatus);
					txtLerStatus.setText(_jsoLer.getString("adresa"));
						
					TextView txtLerLicVreme = (TextView)_rootView.findViewById(R.id.txtLerLicVreme);
					txtLerLicVreme.setText(_actMain.getString(R.string.lab_licVreme) + " " + 
							_jsoLer.getInt("lic_vreme") + "min (" + _jsoLer.getString("stv_vreme")+")");
					
					TextView txtLerVremePrihvatanja = (TextView)_rootView.findViewById(R.id.txtLerVremePrihvatanja);
					txtLerVremePrihvatanja.setText(_actMain.getString(R.string.lab_vremePrih) + " " + 
							_jsoLer.getString("vreme_prih"));
					
					return;
				}
				else {
					// Forgetting the client point stops the destination marker and the per-fix
					// rerouting in OnLocationChanged.
					_klijent_lat = 0.0;
					_klijent_lng = 0.0;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		
		Button btnLer = (Button)_rootView.findViewById(R.id.btnLer);
		btnLer.setVisibility(View.GONE);
		
		LinearLayout layLer = (LinearLayout)_rootView.findViewById(R.id.layLer);
		layLer.setVisibility(View.GONE);
		
		ListView lvVoznje = (ListView)_rootView.findViewById(R.id.lvVoznje);
		lvVoznje.setVisibility(View.VISIBLE);
	}
	
	/**
	 * The single live countdown; updateLerUI cancels or replaces it and doTimeout cancels it once
	 * finished.
	 */
	private CountDownTimer _cdt = null;
	
	/**
	 * t is the seconds left in the whole window, and the last 1200 s (20 min) show as overtime.
	 * Example: t = 1380 gives 180 and "03:00"; t = 1200 gives 0 and "-00:00"; t = 1140 gives -60
	 * and "-01:00".
	 */
	public void doTick(int t) {
		int vreme = (t-1200);
        if (vreme > 0)
                _tvVremeCekanja.setText(String.format("%02d", vreme/60) + ":" + String.format("%02d", vreme%60));
        else {
                _tvVremeCekanja.setText("-"+String.format("%02d", Math.abs(vreme/60)) + ":" + String.format("%02d", Math.abs(vreme%60)));
        }
	}
	
	/**
	 * Called when the countdown ends; the last text shown on the label stays.
	 */
	public void doTimeout() {
		_cdt.cancel();
	}
	
	/**
	 * Chooses the panel buttons by status. Below 20: the three lower-row buttons are hidden and
	 * "kasnim" shown. From 20 up: those three are shown and "stigo" and "kasnim" hidden. A timeout
	 * then shows btnLer and hides two of the three along with the countdown; status 30 always
	 * shows btnLer.
	 */
	private void setLerBtnsVisibility(View parentView, int lerStatus, boolean timeout){
		
		if (lerStatus < 20) {
			Button btnLerNemoguStati = (Button)parentView.findViewById(R.id.btnLerNemoguStati);
			btnLerNemoguStati.setVisibility(View.GONE);
			
			Button btnPravimKrug = (Button)parentView.findViewById(R.id.btnLerPravimKrug);	
			btnPravimKrug.setVisibility(View.GONE);
			
			Button btnPijan = (Button)parentView.findViewById(R.id.btnLerPijan);
			btnPijan.setVisibility(View.GONE);
			
			// Outside the AS taxi package the "stigo" button is shown; in that package it is left
			// alone and the unplanned button is hidden instead. btnLer is not touched in this
			// branch.
			if (!BuildConfig.APPLICATION_ID.contentEquals(FlavorFactory.AS_TAXI_PACKAGE_NAME)) {
				Button btnLerStigo = (Button)parentView.findViewById(R.id.btnLerStigo);
				btnLerStigo.setVisibility(View.VISIBLE);
			}
			else {
				Button btnLerNeplaniraniLer = (Button)parentView.findViewById(R.id.btnLerNeplaniraniLer);
				btnLerNeplaniraniLer.setVisibility(View.GONE);
			}
			
			Button btnKasnim = (Button)parentView.findViewById(R.id.btnKasnim);
			btnKasnim.setVisibility(View.VISIBLE);
		}
		else {
			Button btnLerNemoguStati = (Button)parentView.findViewById(R.id.btnLerNemoguStati);
			btnLerNemoguStati.setVisibility(View.VISIBLE);
			
			Button btnPravimKrug = (Button)parentView.findViewById(R.id.btnLerPravimKrug);	
			btnPravimKrug.setVisibility(View.VISIBLE);
			
			Button btnPijan = (Button)parentView.findViewById(R.id.btnLerPijan);
			btnPijan.setVisibility(View.VISIBLE);
			
			Button btnLerStigo = (Button)parentView.findViewById(R.id.btnLerStigo);
			btnLerStigo.setVisibility(View.GONE);
			
			Button btnKasnim = (Button)parentView.findViewById(R.id.btnKasnim);
			btnKasnim.setVisibility(View.GONE);
			
			if (timeout){
				Button btnLer = (Button)parentView.findViewById(R.id.btnLer);
				btnLer.setVisibility(View.VISIBLE);
				
				btnLerNemoguStati.setVisibility(View.GONE);
				
				btnPravimKrug.setVisibility(View.GONE);
				
				_tvVremeCekanja.setVisibility(View.GONE);
			}
			
			if (lerStatus == 30) {
				Button btnLer = (Button)parentView.findViewById(R.id.btnLer);
				btnLer.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Empties the route line rather than removing it, and resets the auto-zoom flag. The client
	 * coordinates are not touched; onGoToLocationClick and updateLerUI clear those themselves.
	 * Re-adding the location overlay puts it last, so it draws above the line.
	 */
	public void clearRute(){
		GLog.i(TAG, "clearRute.. ");
		setShowPath(false);
		_zoomedToArea = false;
		if (_mapView != null) {			
			_currentPathOverlay.setPoints(new ArrayList<GeoPoint>());
			if (_currentLocationOverlay != null) {
				_mapView.getOverlays().remove(_currentLocationOverlay);
				_mapView.getOverlays().add(_currentLocationOverlay);
			}
			_mapView.invalidate();
		}
	}
	
	/**
	 * Zero coordinates do not replace the last good position. While a path is shown, arrival is
	 * checked before rerouting. On arrival with an accepted ride it reports code 20, the same as
	 * btnLerStigo. It then clears the route and returns, skipping this fix's marker and zone
	 * update.
	 */
	public void OnLocationChanged(final double lat, final double lng, int stajalisteBroj) {
		if (lat != 0.0 && lng != 0.0){
			_lat = lat;
			_lng = lng;
		}
		
		if (_mapView != null){
			if (_showPathToKlijent && _klijent_lat != 0.0 && _klijent_lng != 0.0){
				if (GLO.locationInArea(lat, lng, _klijent_lat, _klijent_lng, 30.0)){
					GLog.i(TAG, "Detektovano je da smo stigli na lokaciju klijenta..");
					if (_actMain.getVoziloStatus() == TBStaVozila.STA_PRIHVACENA)
						_actMain.onLerBtnClick(20);
					clearRute();
					return;
				}										
				// Each fix requests a new route from the stored position; it is dropped if a
				// calculation is still running.
				drawRuteFromLastPosition(_klijent_lat, _klijent_lng);
			}								
			updateLocationOverlay(lat, lng);
						
			//updejt stajalista
			drawStajaliste(stajalisteBroj);

		}
	}

	/**
	 * Shows an externally driven counter in seconds, e.g. t = 125 gives "02:05", and makes the
	 * label visible again if it was hidden.
	 */
	public void doLerTick(int t) {
		if (_tvVremeCekanja.getVisibility() != View.VISIBLE)
			_tvVremeCekanja.setVisibility(View.VISIBLE);
		String vremeStr = String.format("%02d", t/60) + ":" + String.format("%02d", t%60);
		_tvVremeCekanja.setText(vremeStr);
	}

	public void doLerTimeOut() {
		Button btnLer = (Button)_rootView.findViewById(R.id.btnLer);
		btnLer.setVisibility(View.VISIBLE);
		
		_tvVremeCekanja.setText("");
		_tvVremeCekanja.setVisibility(View.GONE);
	}
		
	/**
	 * Merges incoming warnings into `_markersList` by "id". Active and unknown ones are added, and
	 * a panic one triggers the toast and alarm only then. Inactive known ones are removed. Active
	 * known ones keep their stored object. Inactive unknown ones are ignored. The overlay is then
	 * rebuilt if the map exists.
	 */
	public void osveziMarkere(final ArrayList<JSONObject> markerList){
			//updejt markera
			
			for (JSONObject marker : markerList) {			
				try {
					long UL_id = marker.getLong("id");
					boolean markerAktivan = marker.getInt("aktivan") == 1;
					
					boolean found = false;
					// Walks backwards so removal by index cannot skip an entry; the break ends the
					// scan once the entry is gone.
					for (int i = _markersList.size() - 1; i >= 0; i--){
						if (_markersList.get(i).getLong("id") == UL_id ) { 
							found = true;
							if (!markerAktivan){											
								_markersList.remove(i);
								break;
								
							}
						}
					}
					if (!found && markerAktivan) {
						_markersList.add(marker);
						int tipMarkera = marker.getInt("tip");
						// 8 = panik
						if (tipMarkera == TBTipEventa.TIP_PANIK) {
							TaxiToast.showErrToast(_actMain, String.format(_actMain.getString(R.string.msg_panik), TBVozila.getInfoForPanic(_actMain, marker.getInt("vozilo_prijavilo"))));
							_actMain.playSound(SoundNotifications.UCTAXI_SOUNDS.SND_ALARM);
						}						
					}
					
				} catch (JSONException e) {
					GLog.e(TAG, ""+e.getLocalizedMessage());
				}	
			}
		
			// The list and the panic alarm above do not wait for the map; only drawing does.
			if (_mapView == null)
				return;
			// The overlay is rebuilt from the whole list every call instead of being patched.
			if (_markersOverlay != null){
				_mapView.getOverlays().remove(_markersOverlay);				
			}
			List<OverlayItem> markerItems = new ArrayList<OverlayItem>();		
			for (JSONObject marker : _markersList) {	
				try {
					int tipMarkera = marker.getInt("tip");
					// The uid holds the marker id, the title its type number and the snippet its
					// "opis" text; the long-press handler reads these back.
					OverlayItem item = new OverlayItem(marker.getString("id"), String.valueOf(tipMarkera), marker.getString("opis"), new GeoPoint(marker.getDouble("lat"), marker.getDouble("lng")));
					// Any type other than panic and police gets the default icon.
					Drawable dr = _actMain.getResources().getDrawable(R.drawable.btn_guzva);
					// 8 = panik, 9 = policija
					if (tipMarkera == TBTipEventa.TIP_PANIK)
						dr = _actMain.getResources().getDrawable(R.drawable.marker_panic);
					else if (tipMarkera == TBTipEventa.TIP_POLICIJA) 
						dr = _actMain.getResources().getDrawable(R.drawable.btn_policija);
					item.setMarker(dr);
					markerItems.add(item);												
				} catch (JSONException e) {
					e.printStackTrace();				
				}
			}		
			// A long press toasts the type and description and offers removal; a single tap is
			// consumed with no action.
			_markersOverlay = new ItemizedIconOverlay<OverlayItem>(markerItems, new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
				@Override
				public boolean onItemLongPress(int i, OverlayItem item) {
					TaxiToast.showShortToast(_actMain, item.getTitle() + " " + item.getSnippet());
					OnUpozorenjeMarkerClick(item.getUid());
		            return true;
				}

				@Override
				public boolean onItemSingleTapUp(int index, OverlayItem item) {
		            return true;
				}

		    }, _actMain);
			_mapView.getOverlays().add(_markersOverlay);
				
			_mapView.invalidate();
		
	}
	
	/**
	 * Looks up the warning by its id and asks for confirmation. Removal is only requested from
	 * SignalService: `_markersList` is not changed here, and within this class only osveziMarkere
	 * removes entries. A uid that is not a number is logged and ignored.
	 */
	protected void OnUpozorenjeMarkerClick(String uid){
		long remote_id;
		try{
			remote_id = Long.parseLong(uid);	
			for (JSONObject marker : _markersList) {
				if (marker.getLong("id") == remote_id){					
					AlertDialog.Builder builder = new AlertDialog.Builder(_actMain);
					// Add the buttons
					builder.setTitle(R.string.dlg_title_obavestenje_uklanjanje)
					       .setPositiveButton(_actMain.getString(R.string.btnUkloni), new DialogInterface.OnClickListener() {
					           public void onClick(DialogInterface dialog, int id) {
					               doUpozorenjeMarkerRemove(remote_id);
					           }
					       })
					       .setNegativeButton(_actMain.getString(R.string.btnOdustani), new DialogInterface.OnClickListener() {
					           public void onClick(DialogInterface dialog, int id) {
					               // User cancelled the dialog
					               dialog.cancel();
					           }
					       });
					// Create the AlertDialog
					AlertDialog dialog = builder.create();
					dialog.show();
				}
			}
		}
		catch (NumberFormatException | JSONException ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Hands removal to SignalService as a command intent carrying the warning id.
	 */
	protected void doUpozorenjeMarkerRemove(long upozorenje_id){		
		Intent intent = new Intent(_actMain, SignalService.class);
        intent.putExtra(SignalService.KEY_COMMAND, SignalService.CMD_UPOZORENJE_REMOVE);
        intent.putExtra("upozorenje_id", upozorenje_id);
        _actMain.startService(intent);
	}

	/**
	 * Rebuilds the location overlay on each call. It holds the current position, the client
	 * destination when both client coordinates are non-zero, and the temporary prikaziNaMapi item.
	 * A single tap on any of them reports that item's point to onMapHomeMarkerClicked.
	 */
	private void updateLocationOverlay(double lat, double lng){
		if (_mapView != null) {	
						
			if (_currentLocationOverlay != null){
				_mapView.getOverlays().remove(_currentLocationOverlay);
			}

			OverlayItem locationMark = new OverlayItem("Lokacija", "Trenutna lokacija", new GeoPoint(lat, lng));
			Drawable dr = _actMain.getResources().getDrawable(R.drawable.marker_current);
			locationMark.setMarker(dr);

			// Center the map on location
			if(pracenje)
				_mapView.getController().setCenter(new GeoPoint(lat,lng));
			
			List<OverlayItem> markerItems = new ArrayList<OverlayItem>();
			markerItems.add(locationMark);
			
			if (_klijent_lat != 0.0 & _klijent_lng != 0.0){
				OverlayItem clientMark = new OverlayItem("Klijent", "Lokacija klijenta", new GeoPoint(_klijent_lat, _klijent_lng));
				dr = _actMain.getResources().getDrawable(R.drawable.marker_desitnation);
				clientMark.setMarker(dr);
				markerItems.add(clientMark);
			}
			
			if (_markerPrikazNaMapi != null)
				markerItems.add(_markerPrikazNaMapi);
			
			_currentLocationOverlay = new ItemizedIconOverlay<OverlayItem>(markerItems, new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
				@Override
				public boolean onItemLongPress(int i, OverlayItem item) {
					TaxiToast.showShortToast(_actMain, item.getSnippet());
		            return true;
				}

				@Override
				public boolean onItemSingleTapUp(final int index, final OverlayItem item) {
					_actMain.onMapHomeMarkerClicked(item.getPoint().getLatitude(), item.getPoint().getLongitude());
		            return true;
				}
		    }, _actMain);

			_mapView.getOverlays().add(_currentLocationOverlay);
				
			_mapView.invalidate();
		}
	}
	
	/**
	 * Centers and zooms on the point and stores a temporary marker. The marker is drawn by the
	 * next updateLocationOverlay call and removed after 10 s, when the timer rebuilds the overlay
	 * at the last position. A zero coordinate or missing map does nothing.
	 */
	public void prikaziNaMapi(double lat, double lng) {
		if (_mapView != null && lat != 0.0 && lng != 0.0){
			_mapView.getController().setCenter(new GeoPoint(lat,lng));
    		_mapView.getController().setZoom(GLO.BEST_MAP_ZOOM);
    		_markerPrikazNaMapi = new OverlayItem("Pozicija", "Pozicija na mapi", new GeoPoint(lat, lng));
    		// 1 * 10 * 1000 = 10000 ms; only onFinish does work.
    		new CountDownTimer(1*10*1000, 1000) {
    			@Override
    			public void onTick(long millisUntilFinished) {
    				
    			}
    			@Override
    			public void onFinish() {
    				_markerPrikazNaMapi = null;
    				updateLocationOverlay(_lat, _lng);
    			}
    		}.start();
		}
	}
	
	/**
	 * Geocodes the address with Nominatim off the main thread and uses the first result. On
	 * success it routes from the last position and saves the text before the first comma of
	 * result.toString(), with the coordinates, for the "last ride" button.
	 */
	public void getLatLngFromAddress(String address) {                   
        GLog.i(TAG, "getLatLng From Address ...");
        AsyncTask<String, Void, GHPlace> taskGetLatLon = new AsyncTask<String , Void, GHPlace>() {

        	protected void onPostExecute(GHPlace result) {
        		if (result != null){
        			TaxiToast.showShortToast(_actMain, "Lokacija pronađena, lat " + result.getLat() + ", lon " + result.getLon() + " iscrtavanje rute u toku.."); 	
        			
        			drawRuteFromLastPosition(result.getLat(), result.getLon());
        			
        			//save the last voznje startna adresa(ulica) podatke da bi user mogao posle da ih pozove...
        			String[] adresa_splited = result.toString().split(",");
        			String ulicaAdrNaziv = adresa_splited[0];
        			
        			SharedPreferences settings = _actMain.getSharedPreferences(GLO.SHARED_PREF_NAME, Context.MODE_MULTI_PROCESS);
                    SharedPreferences.Editor prefsEditor = settings.edit();
                    prefsEditor.putString("poslednja_ulica_naziv", ulicaAdrNaziv);
                    prefsEditor.putString("poslednja_ulica_lat", String.valueOf(result.getLat()));
                    prefsEditor.putString("poslednja_ulica_lng", String.valueOf(result.getLon() ));
                    prefsEditor.apply();
        		} 
        		else 
        			TaxiToast.showErrToast(_actMain, "Lokacija nije pronađena"); 	
            }
        	
                @Override
                protected GHPlace doInBackground(String... locationName) {

                        // The geocoder call runs inside doInBackground, so the network request
                        // stays off the main thread.
                        NominatimGeocoder geocoder = new NominatimGeocoder();
                        List<GHPlace> results = geocoder.names2places(new GHPlace(locationName[0]));

                        if (!results.isEmpty()) {
                        		GLog.i(TAG, "Found locations " + results.size());

                                return results.get(0);
                        } else {
                        	GLog.i(TAG, "No locations");
                        }
                        return null;


                }
        };
        taskGetLatLon.execute(address);
    }
	
	/**
	 * Skipped until there is a non-zero position and a map.
	 */
	public void zoomOnMe(){
		if (_mapView != null && _lat != 0.0 && _lng != 0.0){
			_mapView.getController().setCenter(new GeoPoint(_lat,_lng));
    		_mapView.getController().setZoom(GLO.BEST_MAP_ZOOM);
    	}
	}
    
	
	/**
	 * Only sets the flag and the button icon; drawing and clearing the route are done by the
	 * callers.
	 */
	public void setShowPath(boolean pathTo){
		_showPathToKlijent = pathTo;
		if (_imgBtnGoToLocation != null){
			if (_showPathToKlijent)
				_imgBtnGoToLocation.setImageResource(R.drawable.ic_action_clear_path);
			else
				_imgBtnGoToLocation.setImageResource(R.drawable.ic_action_search);
		}
	}
	
    /**
     * Works as a two-state button. With a route shown, it forgets the client point and clears the
     * route. Otherwise it is refused while the vehicle status is accepted, and in any other status
     * it opens the address dialog.
     */
    protected void onGoToLocationClick(){
    	if (_showPathToKlijent){
    		_klijent_lat = 0.0;
    		_klijent_lng = 0.0;
    		clearRute();
    	}
    	else {
    		if (_actMain.getVoziloStatus() == TBStaVozila.STA_PRIHVACENA) {
    			TaxiToast.showErrToast(_actMain, R.string.err_no_rute_allow, "");
    			return;
    		}
    		// Reset each time so a pick from an earlier dialog cannot be reused.
    		_izabranaUlica = null;
    		LayoutInflater inflater = LayoutInflater.from(_actMain);
            View dialogView = inflater.inflate(R.layout.dlg_unos_adrese, null);

            final AutoCompleteTextView actUlicaIme = (AutoCompleteTextView) dialogView.findViewById(R.id.AutoCompleteTextDialogStreetName);
            final EditText txtHouseNumber = (EditText) dialogView.findViewById(R.id.editTextHouseNumbers);
            
            actUlicaIme.setAdapter(_adapterUlice);
            actUlicaIme.addTextChangedListener(new TextWatcher() {						
						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) {
							_actMain.delayReklamaAfterUIInteraction();
						}
						
						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after) {
							
						}
						@Override
						public void afterTextChanged(Editable s) {
							
						}
					});
            actUlicaIme.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					_izabranaUlica = _adapterUlice.getItem(position);
				}
			});
            actUlicaIme.setOnEditorActionListener(new EditText.OnEditorActionListener() {

                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    // "Done" only hides the keyboard; the address is submitted with the OK button.
                    if (actionId == EditorInfo.IME_ACTION_DONE){    	            
        	            InputMethodManager in = (InputMethodManager) _actMain.getSystemService(Context.INPUT_METHOD_SERVICE);
        	            if (in != null)
        	                in.hideSoftInputFromWindow(actUlicaIme.getWindowToken(), 0);
        	            handled = true;

                    }         
                    return handled;
                }
            });
            
            AlertDialog.Builder builder = new AlertDialog.Builder(_actMain);

            // Inflate and set the layout for the dialog
            // Pass null as the parent view because its going in the dialog layout
            builder.setView(dialogView)
            // Add action buttons
                   .setTitle(_actMain.getString(R.string.dlg_ulice_title))
                   .setPositiveButton(_actMain.getString(R.string.btnOK), new DialogInterface.OnClickListener() {
                       @Override
                       public void onClick(DialogInterface dialog, int id) {
                    	   //treba proveriti da li je ime ulice iz adapter-a
                    	   if (_izabranaUlica != null && _izabranaUlica.tip == 1) {
                    		   drawRuteFromLastPosition(_izabranaUlica.lat, _izabranaUlica.lng);
                    		   
                    		   SharedPreferences settings = _actMain.getSharedPreferences(GLO.SHARED_PREF_NAME, Context.MODE_MULTI_PROCESS);
                               SharedPreferences.Editor prefsEditor = settings.edit();
                               prefsEditor.putString("poslednja_ulica_naziv", _izabranaUlica.naziv);
                               prefsEditor.putString("poslednja_ulica_lat", String.valueOf(_izabranaUlica.lat));
                               prefsEditor.putString("poslednja_ulica_lng", String.valueOf(_izabranaUlica.lng ));
                               prefsEditor.apply();
                              
                               _izabranaUlica = null;
                               return;
                    	   }
                    	   else {
                    		   if(actUlicaIme.getText() != null){
                    			   String str_grad_ime = "";
                    			   // Text without a comma gets the configured city and country
                    			   // appended. For example "Glavna" with house number "12" becomes
                    			   // "12, Glavna, <city>, <country>".
                    			   if (!actUlicaIme.getText().toString().contains(","))
                    				   str_grad_ime = ", " + GLO.cnf.getCityName() + ", " + GLO.cnf.getCountryName();

                        	   			if(txtHouseNumber.getText().length() > 0)
                                                getLatLngFromAddress(txtHouseNumber.getText().toString() + ", " + actUlicaIme.getText().toString() + str_grad_ime);
                                        else
                                                getLatLngFromAddress(actUlicaIme.getText().toString() + str_grad_ime);                           			   
                           	   }	
                    	   }
                           
                           dialog.dismiss();
                       }
                   })
                   .setNegativeButton(_actMain.getString(R.string.btnOdustani), new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                           dialog.cancel();
                       }
                   });
            final AlertDialog dlg = builder.create();

	            // Routes to the saved coordinates. A missing entry reads as "", which
	            // Double.parseDouble rejects, so the toast is shown instead. The dialog closes
	            // either way.
	            Button btn_last_position = (Button)dialogView.findViewById(R.id.button_poslednja_lokacija);
	            btn_last_position.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						SharedPreferences settings = _actMain.getSharedPreferences(GLO.SHARED_PREF_NAME, Context.MODE_MULTI_PROCESS);
				        String ulicaLat = settings.getString("poslednja_ulica_lat", "");
				        String ulicaLng = settings.getString("poslednja_ulica_lng", "");
				        
				        try {				        	
					        drawRuteFromLastPosition(Double.parseDouble(ulicaLat), Double.parseDouble(ulicaLng));
				        }
				        catch (Exception ex){
				        	GToast.showShortToast(_actMain, "Ne postoji izabrana ulica!");
				        }
				        
				        if(dlg != null)
				        	dlg.dismiss();
					}
				});
	            // Labelled with the saved street name, or nothing if none has been saved.
	            btn_last_position.setText(String.format("Poslednja vožnja: %s", _actMain.getSharedPreferences(GLO.SHARED_PREF_NAME, Context.MODE_MULTI_PROCESS).getString("poslednja_ulica_naziv", "")));
	            dlg.show();          
    	}
	}

	public boolean isVisibile(){
		return _rootView.getVisibility() == View.VISIBLE;
	}
	
	public void setVisibility (int visibility){
		_rootView.setVisibility(visibility);
	}


	/**
	 * The heading is applied only while auto-rotation is on and the map exists; otherwise it is
	 * ignored.
	 */
	public void rotirajMapu(float mapOrientation) {		
		if (_autoRotateMap && _mapView != null) {			
			_mapView.setMapOrientation(mapOrientation);	        
	    }
	}
	
	
	/**
	 * Turning rotation off also resets the map to north-up, so it does not stay at the last
	 * heading.
	 */
	protected void onToggleAutoMapRotation(){
		_actMain.delayReklamaAfterUIInteraction();
		_autoRotateMap = !_autoRotateMap;
		if (_autoRotateMap)
			_imgBtnToggleAutoRottation.setImageResource(R.drawable.rotiranje_on);
    	else {
    		_imgBtnToggleAutoRottation.setImageResource(R.drawable.rotiranje_off);
    		if (_mapView != null)
    			_mapView.setMapOrientation(0f); //north up;
    	}
	}	
}
