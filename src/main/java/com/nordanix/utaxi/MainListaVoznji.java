package com.nordanix.utaxi;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.belrirex.glib.GLog;

import java.util.List;

import org.json.JSONObject;

/**
 * Klasa predstavlja listu prethodnih voznji u glavnoj activnosti.
 */
public class MainListaVoznji
{
    private static final String TAG = "MainListaVoznji";
    
    // Glavna aktivnost
    private final ActMain _actMain;
    //Root Viju za ovaj fragmen
    private final ViewGroup _rootView;
    // X koordinate polozaja prsta na ekranu na kraju i na pocetku pomeranja
    private float _xPositionEnd;
    private float _xPositionStart; 

    /**
     * Konstruktor
     */
    public MainListaVoznji(ActMain actMain, final ViewGroup rootView)
    {
        GLog.i(TAG, "MainListaVoznji constructor");
        
        _actMain = actMain;
        _rootView = rootView;
        // Paljenje i gasenje liste voznji
        final GridView gvLista = (GridView) _rootView.findViewById(R.id.gvVoznje);
        gvLista.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                int action;
                action = event.getAction();
                switch (action)
                {
                    case MotionEvent.ACTION_DOWN: // Pocetak pomeranja prsta
                        _xPositionStart = event.getX();
                        break;
                    case MotionEvent.ACTION_UP: // prst podignut, kraj pomeranja     
                    {
                        _xPositionEnd = event.getX();
                        // The swipe must be more than 150 px horizontally, whichever direction;
                        // vertical movement is ignored.
                        if ((Math.abs(_xPositionEnd - _xPositionStart)) > GLO.MIN_DISTANCE_FOR_SWIPE	)
                        {
                            // Prikaz liste voznji ili embeni tabele
                            _actMain.toggleMainView();
                        }
                    }
                }
                // Every touch is also passed on to the activity, and its result decides whether
                // the grid consumes the event.
                return _actMain.onTouchEvent(event);
            }
        });
        
        // Dohvati listu voznji za prikaz
        final List<JSONObject> lsVoznje = actMain.getListaVoznji();
        // Smesti listu voznji na ekran
        Runnable r = new Runnable()
        {
            public void run()
            {
                GridView gvVoznje = (GridView) _rootView.findViewById(R.id.gvVoznje);
                // Samo ako ima voznji u listi
                if(lsVoznje != null && lsVoznje.size()>0)
                {
                    AdptVoznje adpVoznje = new AdptVoznje(_actMain, R.layout.list_item_voznja, lsVoznje, _actMain.getLogedVoziloID());
                    gvVoznje.setAdapter(adpVoznje);
                    gvVoznje.setOnItemClickListener(new AdapterView.OnItemClickListener()
                    {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                        {
                            JSONObject clickedJSObject = (JSONObject)parent.getAdapter().getItem(position);
                            _actMain.onVoznjaClicked(clickedJSObject);
                        }
                    });
                }
                else
                // inace ostavi praznu listu
                {
                    gvVoznje.setAdapter(null);
                }
            }
        };
        // Runs right away on the calling thread, so the constructor must be called on the UI
        // thread.
        r.run();
    }
    
    /**
     * Dodaje sve nove voznje u listu, ako nema liste pravi je od nule
     * @param lsVoznje nova lista voznji
     */
    public void dodajNoveVoznje(List<JSONObject> lsVoznje)
    {
        final GridView gvVoznje = (GridView) _rootView.findViewById(R.id.gvVoznje);
        final AdptVoznje adptVoznje = (AdptVoznje)gvVoznje.getAdapter();
        if(adptVoznje != null) // da li imam vec inicijalizovan adapter za listu....
        {
            // Once an adapter exists, new rides are handed straight to it, even a null or empty
            // list.
            adptVoznje.addNoveVoznje(lsVoznje); // dodaje nove podatke u adapter
        }
        else //a ako jos nemam adapter... onda ga napravim prosledim mu podatke i spustim u listu
            if(lsVoznje != null && lsVoznje.size()>0)
            {
                AdptVoznje adp = new AdptVoznje(_actMain, R.layout.list_item_voznja, lsVoznje, _actMain.getLogedVoziloID());
                gvVoznje.setAdapter(adp);
                gvVoznje.setOnItemClickListener(new AdapterView.OnItemClickListener()
                {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                    {
                        JSONObject clickedJSObject = (JSONObject)parent.getAdapter().getItem(position);
                        _actMain.onVoznjaClicked(clickedJSObject);
                    }
                });
            }
            else// inace ostavi praznu listu
            {
                // With no adapter and nothing to add, the grid stays without an adapter.
                gvVoznje.setAdapter(null);
            }
    }
        
    /**
     * Provera da li je lista vidljiva
     * @return da - ako lista voznji nije skrivena, ne - ako je nije
     */
    public boolean isVisibile(){
        // Reflects the root view only; a hidden parent still reports visible here.
        return _rootView.getVisibility() == View.VISIBLE;
    }
    
    /**
     * Setuvanje prikaza liste voznji
     */
    public void setVisibility(int visibilityParam)
    {
        _rootView.setVisibility(visibilityParam);
    }
}
