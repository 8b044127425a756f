package com.nordanix.utaxi;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordanix.utaxi.db.TBStaVozila;
import com.nordanix.utaxi.signal_service.SignalService;
import com.nordanix.utaxi.utils.Stajaliste;

import java.util.ArrayList;

/**
 * Upravljanje donjom Status Trakom
 */
public class MainStatusBar {
    private ActMain _actMain;

    //Define Status View
    private final TextView _tvStatus;
    private final TextView _tvDodatniInfo;

    private final Button _btnStaPrijava;
    private final Animation _blinkStaPrijava;

    private final Button _btnStaOdjava;

    //pamtimo stanje trake (iskljucena, prijavljen sa stajalista, slobodan, u voznji, ...)
    private int _status = 0;
    //status koji ce se prikazati na sredini trake sa lijeve strane
    private String _statusText = "";

    private String _adresa = "";

    private int _sta_broj      = -1;
    private String _sta_ime    = "";
    private int _sta_rbr       = -1;
    private int _sta_status    = -1;
    private int _povratakSekundi        = -1;  //vreme_povratka  (OFFLINE)

    private final String _statusStr;
    private String _zonaZavrsavanja;

    /**
     * Binds to views of the given activity, so the activity layout must already be inflated and
     * contain every id looked up here, or a later call fails on a null view.
     */
    MainStatusBar(ActMain actMain) {
        _actMain = actMain;

        _tvStatus       = (TextView) _actMain.findViewById(R.id.txtSBStatus);
        _tvDodatniInfo  = (TextView) _actMain.findViewById(R.id.txtSBDodatniInfo);
        // A TextView only marquee-scrolls while selected, so long extra info keeps scrolling.
        _tvDodatniInfo.setSelected(true);   //scroll text on focus

        _btnStaPrijava    = (Button) _actMain.findViewById(R.id.btnStaPrijava);
        _blinkStaPrijava  = AnimationUtils.loadAnimation(actMain, R.anim.blink);

        _btnStaOdjava   = (Button) _actMain.findViewById(R.id.btnStaOdjava);

        _statusStr = actMain.getString(R.string.lab_status);
    }

    //poziva se prilikom promjene statusa taksimetra (npr. prilikom pocetka voznje)
    public void setStatus(int status, String statusStr) {
        this._status = status;
        // The stored prefix is built once per status change; updateStausText only appends a suffix
        // to it.
        this._statusText = _statusStr + " " + statusStr;

        // Keeps the suffix of the extra text shown; updateDodatniText below changes it only when
        // that text changes.
        updateStausText(_tvDodatniInfo.getText().length() > 0 ? " - " : "");

        // ovisno o statusu taksimetra prikazuju se ili sakrivaju dugmad stajalista/zona
        if (GLO.NACIN_RADA == GLO.WORKTYPE.WT_STAJALISTA){
            // Status 20 is the only state in which the stand sign-in button stays visible.
            if (this._status != TBStaVozila.STA_SLOBODAN){
                //sakrij prijavu za stajaliste jer nismo u toku prijave sa stajalista
                showStajalisteBtnPrijava(false);
            }

            // Zero or negative status hides sign-out; positive statuses leave the button as it
            // was.
            if(this._status <= TBStaVozila.STA_ODJAVLJEN){
                //sakrij odjavu sa stajalise
                showStajalisteOdjavaBtn(false);
            }
        }else{   //za rad sa zonama
            // Status 50 clears the zone buttons in zone mode, so no zone sign-in can be started in
            // that state.
            if (this._status == TBStaVozila.STA_STARTOVANA){
                //sakrij listu zona
                ((LinearLayout) _actMain.findViewById(R.id.layZone)).removeAllViews();
            }
        }

        //ovisno o stanju taksimetra moguce je prikazati ili sakriti dodatnu grupu sa RBR i adresom
        if (this._status == TBStaVozila.STA_STARTOVANA ||
            this._status == TBStaVozila.STA_NASTAJALISTU ||
            this._status == TBStaVozila.STA_STAJALISTE_POVRATAK ){
            // Only statuses 50, 10 and 13 show address or zone text; every other status clears it.
            updateDodatniInfo();
        }else{
            updateDodatniText("");
        }
    }

    //poziva se prilikom prijma novog broja kolone
    public void setStajalisteRbr(int rbr) {
        _sta_rbr = rbr;
        updateDodatniInfo();
    }

    public void setTarifa(String tarifa) {
        updateDodatniInfo();
    }

    //poziva se prilikom promjene iznosa
    public void setIznos(double iznos) {
        updateDodatniInfo();
    }

    //poziva se prilikom promjene adrese
    public void setAdresa(String adresa) {
        this._adresa = adresa;
        updateDodatniInfo();
    }

    //poziva se prilikom promjene zone zavrsavanja
    public void setZonaZavrsavanja(String zonaZavrsavanja) {
        this._zonaZavrsavanja = zonaZavrsavanja;
        updateDodatniInfo();
    }



    //Generise text koji ce se prikazati na lijevoj strani trake
    public void updateDodatniInfo() {
        // Order matters: 50 is tested before the broader ">= 40" branch so it can add the end zone
        // in brackets.
        if (_status == TBStaVozila.STA_STARTOVANA) {
            // A null end zone drops the bracket; an empty string still prints "()".
            if (_zonaZavrsavanja != null){
                updateDodatniText(" adresa: " + _adresa + "(" + _zonaZavrsavanja + ")");
            } else {
                updateDodatniText(" adresa: " + _adresa);
            }
        }else if(_status  >= TBStaVozila.STA_PRIHVACENA){
            updateDodatniText(" adresa: " + _adresa);
        }else if(_status  == TBStaVozila.STA_NASTAJALISTU){
            updateDodatniText(getZonaInfo());
        } else if (_status == TBStaVozila.STA_STAJALISTE_POVRATAK) {
            String dodatniText = getZonaInfo();
            // _povratakSekundi is shown as MM:SS; for example 135 gives "(02:15)". -1 means
            // no return time.
            if (_povratakSekundi > -1){
                dodatniText += "("+String.format("%02d",(_povratakSekundi / 60))+":"+String.format("%02d",(_povratakSekundi % 60))+")";
            }
            updateDodatniText(dodatniText);
        }

    }

    /**
     * An rbr of -1 prints as an empty number, giving " zona: name, rbr: ".
     */
    private String getZonaInfo() {
        String zona_rbr = "";
        if (_sta_rbr != -1) {
            zona_rbr = "" + _sta_rbr;
        }
        return " zona: " + _sta_ime + ", rbr: " + zona_rbr;
    }

    private void showStajalisteBtnPrijava(boolean bShow) {
        if (bShow){
            _btnStaPrijava.setVisibility(View.VISIBLE);

            _btnStaPrijava.setEnabled(true);
            _btnStaPrijava.setText(_actMain.getString(R.string.btnStaPrijava) + " " + _sta_ime);
            _btnStaPrijava.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Disabled until the next status change re-shows it, so repeated taps send
                    // only one sign-in.
                    _btnStaPrijava.setEnabled(false);

                    Intent intent = new Intent(_actMain, SignalService.class);
                    // Command 13 is also used by the zone buttons; the service tells them apart
                    // only by "broj".
                    intent.putExtra(SignalService.KEY_COMMAND, SignalService.CMD_STAJALISTE_PRIJAVA);  //posalji prijavu sa stajalista
                    intent.putExtra("broj", _sta_broj);
                    _actMain.startService(intent);
                }
            });

            // Blinks while shown; hiding it clears the animation so a hidden button does not keep
            // animating.
            _btnStaPrijava.startAnimation(_blinkStaPrijava);
        } else {
            //sakrij prijavu za stajaliste
            _btnStaPrijava.clearAnimation();
            _btnStaPrijava.setVisibility(View.GONE);
        }
    }

    private void showStajalisteOdjavaBtn(boolean bShow) {
        if (bShow) {
            _btnStaOdjava.setVisibility(View.VISIBLE);
            _btnStaOdjava.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // upucuje se zahtjev za odjavu sa zone/stajalista
                    Intent intent = new Intent(_actMain, SignalService.class);
                    // Sends the stand number held when clicked, as _sta_broj is read at click time
                    // and not when bound.
                    intent.putExtra(SignalService.KEY_COMMAND, SignalService.CMD_STAJALISTE_ODJAVA);  //posalji odjavu sa stajalista
                    intent.putExtra("broj", _sta_broj);
                    _actMain.startService(intent);
                }
            });
        } else {
            _btnStaOdjava.setVisibility(View.GONE);
        }
    }

    /**
     * Prilikom promjene statusa zone potrebno je ugasiti animaciju i ponovo iscrtati ekran
     *
     * @param data object sa informacijama o zoni koji ce se prikazati u statusnoj traci
     */
    public void onStajalisteStatusChanged(Bundle data) {
        //sakrij dugmad stajalista
        showStajalisteBtnPrijava(false);
        // Both buttons are hidden first, so only the one matching the new stand status is shown
        // again.
        showStajalisteOdjavaBtn(false);
        //ucitaj novi objekt sa informacijama o zoni iz receivera
        _sta_broj = data.getInt("broj", -1);
        _sta_ime = data.getString("ime", "");
        _sta_rbr = data.getInt("rbr", -1);
        _sta_status = data.getInt("sta_status", -1);


        // 10 offers sign-in, 30 offers sign-out, 40 and 50 show progress text, any other value
        // clears the text.
        if (_sta_status == Stajaliste.ST_UZONI) {
            showStajalisteBtnPrijava(true);
        } else if (_sta_status == Stajaliste.ST_NA_STAJALISTU) {
            //prijavljen
            showStajalisteOdjavaBtn(true);
        } else {
            if (_sta_status == Stajaliste.ST_ODJAVA) {
                //ako je u toku odjava, prikazi nesto
                updateDodatniText(" Odjava sa stajalista: " + _sta_ime + " u toku.. ");
            } else if (_sta_status == Stajaliste.ST_ODJAVA_TIMEOUT) {
                updateDodatniText(" Auto-odjava sa stajalista: " + _sta_ime + " u toku.. ");
            } else {
                //a inace, isprazni to polje
                updateDodatniText("");
            }
        }
    }

    //provjerava da li se moze odjaviti
    public boolean checkMozeOdjava() {
        boolean bCheck=true;
        // Sign-out is refused for statuses 40 to 50 inclusive.
        if (this._status >= TBStaVozila.STA_PRIHVACENA &&
            this._status <= TBStaVozila.STA_STARTOVANA) {
        bCheck = false;
        }
        return bCheck;
    }

    //provjerava da li se moze online licitirati
    public boolean checkMozeLicitacija() {
        boolean bCheck=false;
        // Bidding is allowed only in statuses 50, 13, 20 and 10.
        if (this._status == TBStaVozila.STA_STARTOVANA ||
            this._status == TBStaVozila.STA_STAJALISTE_POVRATAK ||
            this._status == TBStaVozila.STA_SLOBODAN ||
            this._status == TBStaVozila.STA_NASTAJALISTU) {
            bCheck = true;
        }
        return bCheck;
    }

    //metode koje koristi licitacija
    public int getStatus()          {return _status;}
    public String getStajalisteIme()   {return _sta_ime;}
    public int getStajalisteStatus()  {return _sta_status;}
    /**
     * Only stored; the shown text changes at the next updateDodatniInfo or zone status call.
     */
    public void setPovratakTime(int newTime) {_povratakSekundi = newTime;}

    /**
     * Prilikom promjene statusa zone potrebno je ponovo iscrtati tekst u statusnoj traci
     *
     * @param data object sa informacijama o zoni koji ce se prikazati u statusnoj traci
     */
    public void onZoneStatusChanged(Bundle data) {
        //ucitaj novi objekt sa informacijama o zoni iz receivera
        _sta_broj = data.getInt("broj", -1);
        _sta_ime = data.getString("ime", "");
        _sta_rbr = data.getInt("rbr", -1);
        _sta_status = data.getInt("sta_status", -1);
        //iscrtaj tekst zone ili stajalista
        if (this._status == TBStaVozila.STA_NASTAJALISTU) {
            updateDodatniText(getZonaInfo());
        } else if (this._status == TBStaVozila.STA_STAJALISTE_POVRATAK) {
            String dodatniText = getZonaInfo();
            if (_povratakSekundi > -1){
                dodatniText += "("+String.format("%02d",(_povratakSekundi / 60))+":"+String.format("%02d",(_povratakSekundi % 60))+")";
            }
            updateDodatniText(dodatniText);
        } else if (this._status == TBStaVozila.STA_STARTOVANA) {
            // Status 50 keeps the address text and skips the zone progress text below.
            return;
        }
        //prilikom prijave ili odjave za zonu
        // tekst o tom procesu se unosi u dodatniInfo koji se prikazuje na lijevoj strani trake
        if (_sta_status == Stajaliste.ST_PRIJAVA) {
            updateDodatniText(" Prijava u zonu: " + _sta_ime + " u toku... ");
        } else if (_sta_status == Stajaliste.ST_ODJAVA) {
            updateDodatniText(" Odjava iz zone: " + _sta_ime + " u toku... ");
        } else if (_sta_status == Stajaliste.ST_ODJAVA_TIMEOUT) {
            updateDodatniText(" Auto-odjava iz zone: " + _sta_ime + " u toku... ");
        } else if (this._status != TBStaVozila.STA_NASTAJALISTU && this._status != TBStaVozila.STA_STAJALISTE_POVRATAK) {
            //a inace, isprazni to polje (10 i 13 zadrzavaju upravo ispisanu zonu)
            updateDodatniText("");
        }

    }

    private void updateDodatniText(String dodatniText) {
        // Skipped when the text is unchanged, so the status suffix and marquee are not reset on
        // each update.
        if (!_tvDodatniInfo.getText().equals(dodatniText)) {
            _tvDodatniInfo.setText(dodatniText);

            if (dodatniText.length() > 0) {
                updateStausText(" - ");
            } else {
                updateStausText("");
            }
        }
    }

    private void updateStausText(String sufix) {
        _tvStatus.setText(_statusText + sufix);
    }

    public void onZoneListShow(Bundle data) {
        //show the zone list on the left side
        ArrayList<String> listZone = data.getStringArrayList("zone_ime");

        if (listZone != null){
            LinearLayout zoneList = (LinearLayout) _actMain.findViewById(R.id.layZone);
            //ukloni zone koje se vec nalaze na status traci
            zoneList.removeAllViews();

            for (int iCnt = 0; iCnt < listZone.size(); iCnt++){
                // Inflated with no parent, so the layout params of button_zone's root are not
                // applied.
                final Button btnZone = (Button) _actMain.getLayoutInflater().inflate(R.layout.button_zone , null);
                String zone = listZone.get(iCnt);
                // Each entry is expected as "number name"; the text after the first space is used
                // as the button label.
                btnZone.setText(zone.substring(zone.indexOf(" ")+1).trim()); //iz stringa izdvajaj samo ime koje se nalazi poslije broja i razmaka
                // An entry with no space or a non-numeric prefix throws here and stops the rest of
                // the list.
                final int brZone = Integer.parseInt(zone.substring(0, zone.indexOf(" ")));
                btnZone.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //prijavi se u zadani rejon
                        Intent intent = new Intent(_actMain, SignalService.class);
                        intent.putExtra(SignalService.KEY_COMMAND, SignalService.CMD_STAJALISTE_PRIJAVA);  //posalji prijavu u zonu
                        intent.putExtra("broj", brZone);
                        _actMain.startService(intent);
                    }
                });
                //dodaj novu zonu u layout na status traci
                zoneList.addView(btnZone);
            }
        }
    }

    public void onZoneListHide() {
        LinearLayout zoneList = (LinearLayout) _actMain.findViewById(R.id.layZone);
        //ukloni zone koje se vec nalaze na status traci
        zoneList.removeAllViews();
    }
}
