/*
 * Shows a grid of stops built from the constructor's list, lets the driver pick a finishing zone
 * or clear it, and sends the choice to SignalService. onCreate first sets the layout for the build
 * flavour, then fills the grid and wires the buttons. Both of those steps need the layout in place
 * so that findViewById finds the views. Every path that sends a zone also dismisses the dialog,
 * and the cancel button dismisses without sending anything.
 */
package com.nordanix.utaxi;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;

import com.belrirex.glib.GToast;
import com.nordanix.utaxi.flavors.FlavorFactory;
import com.nordanix.utaxi.signal_service.SignalService;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DlgZonaZavrsavanja extends Dialog
{
    /**
     * Zone code sent when the zone is cleared. It is also the fallback when a clicked item has no
     * readable "broj" value.
     */
    private static final int DEFAULT_ZONA_ZAVRSAVAVANJA = -1;

    private ArrayList<JSONObject> _listaStajalista=null;
    private Context _context;

    /**
     * Konstruktor
     * @param context kontext aplikacije
     * @param listaZonaZavrsavanja Lista stajalista za izbor zone zavrsavanja.
     */
    public DlgZonaZavrsavanja(Context context, ArrayList<JSONObject> listaZonaZavrsavanja)
    {
        super(context);
        _listaStajalista=listaZonaZavrsavanja;
        _context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState); 
        // Must run before showDialogUI and the findViewById calls below, because without a content
        // view those lookups find nothing.
        prepareView();
        showDialogUI();

        Button btnOdustojiOdZone=(Button)findViewById(R.id.btnOdustani);
        btnOdustojiOdZone.setOnClickListener(new android.view.View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {           	
                dismiss();
            }
        });
        // Dugme za ponistavanje zone
        Button btnPonistiZonu = (Button) findViewById(R.id.btnPonistiZonu);
        btnPonistiZonu.setOnClickListener(new android.view.View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Sends the -1 code through the same service command that a chosen zone uses.
                sendZonaToServer(DEFAULT_ZONA_ZAVRSAVAVANJA);
                
                GToast.showShortToast(_context, R.string.zona_ponistena);
                dismiss();
            }
        });
    }

    private void showDialogUI()
    {
        JSONArray jsArray = new JSONArray();
        // A null list gives an empty array, so the grid shows no items instead of failing.
        if (_listaStajalista != null)
            for (int i=0; i<_listaStajalista.size(); i++)
                jsArray.put(_listaStajalista.get(i));
        GridView gvLista = (GridView) findViewById(R.id.gridViewStajalista);
        gvLista.setAdapter(new AdptZonaZavrsavanja(_context, jsArray));
        gvLista.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                int zona = DEFAULT_ZONA_ZAVRSAVAVANJA;
                JSONObject clickedJSObject = (JSONObject)((AdptZonaZavrsavanja)parent.getAdapter()).getItem(position);
                try
                {
                    // If the object has no integer "broj", the exception is only logged and zona
                    // stays -1, so the click acts like clearing the zone.
                    zona = clickedJSObject.getInt("broj");
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
                // Salje izabranu zonu servisu i zatvara dijalog
                sendZonaToServer(zona);
                dismiss();
            }
        });
    }
    
    /**
     * Salje servisu za komunikaciju sa serverom zahtev aa slanje zone
     * @param zona kod zone 
     */
    private void sendZonaToServer(int zona)
    {
        // The command constant and the "zona_zavrsavanja" extra travel together in one start
        // request. startService delivers it whether or not the service is already running.
        Intent si = new Intent(_context, SignalService.class);
        si.putExtra(SignalService.KEY_COMMAND, SignalService.CMD_SEND_ZONA_ZAVRSAVANJA);
        si.putExtra("zona_zavrsavanja", zona);
        getContext().startService(si);
    }

    private void prepareView()
    {
        // The AS taxi package gets its own layout. Both layouts must contain btnOdustani,
        // btnPonistiZonu and gridViewStajalista, which onCreate looks up.
        if (BuildConfig.APPLICATION_ID.contentEquals(FlavorFactory.AS_TAXI_PACKAGE_NAME))
            setContentView(R.layout.dlg_zona_zavrsavanja_as);
        else
            setContentView(R.layout.dlg_zona_zavrsavanja);
    }
}
