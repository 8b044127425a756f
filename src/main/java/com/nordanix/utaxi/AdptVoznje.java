/*
 * Feeds a list of rides, each a JSONObject, into list rows, using either a full or a compact row
 * layout chosen by the resource id given to the constructor. The constructor picks one set of nine
 * row background drawables from the app theme, once. For each row, getView clears the reused row's
 * texts, fills them from the ride's fields, shows or hides the option icons, and picks one
 * background. The background depends on the cancel flag, the ride status and whether the ride
 * belongs to this adapter's vehicle id. addNoveVoznje swaps the whole list for a new one.
 */
package com.nordanix.utaxi;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordanix.utaxi.db.TBKriterijum;
import com.nordanix.utaxi.db.TBStaVoznje;
import com.nordanix.utaxi.db.TBTipPoziva;
import com.nordanix.utaxi.utils.Voznja;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AdptVoznje extends ArrayAdapter<JSONObject> {

    /**
     * True for any resource id other than the full row layout. In that case getView inflates the
     * compact layout and skips the call type, criterion, confirmation and description fields.
     */
    private final boolean _maliItem;
    /**
     * Vehicle id compared with each ride's id_vozila to decide whether a ride counts as this
     * driver's. Only such rides can get the prihvacena, startovana, zavrsena and propala
     * backgrounds.
     */
    private final int _mojIdVozila;
    private Context ctx;

    /**
     * Background drawables are fixed in the constructor, so a theme change made later does not
     * reach an adapter that already exists.
     */
    private final int _bkgOtkazana;
    private final int _bkgLicitacija;
    private final int _bkgLicitZakljuc;
    private final int _bkgPropala;
    private final int _bkgZavrsena;
    private final int _bkgDodela;
    private final int _bkgPrihvacena;
    private final int _bkgStartovana;
    private final int _bkgTudja;


    //**********************************************************
    public AdptVoznje(Context context, int textViewResourceId, List<JSONObject> items, int idMojegVozila) {
        // The resource id is passed on, but getView here inflates its own layouts, so its main use
        // in this class is setting _maliItem.
        super(context, textViewResourceId, items);

        _maliItem = (textViewResourceId != R.layout.list_item_voznja);
        _mojIdVozila = idMojegVozila;

        this.ctx = context;

        // Only uctAppStyle gets the light set, and every other theme value falls to the dark set.
        // getView, however, tints icons white only for uctAppStyleDark.
        if (GLO.CURR_APP_THEME == R.style.uctAppStyle) {
            _bkgOtkazana = R.drawable.bkg_gradient_otkazana_light;
            _bkgLicitacija = R.drawable.bkg_gradient_licitacija_light;
            _bkgLicitZakljuc = R.drawable.bkg_gradient_licit_zakljuc_light;
            _bkgPropala = R.drawable.bkg_gradient_propala_light;
            _bkgZavrsena = R.drawable.bkg_gradient_zavrsena_light;
            _bkgDodela = R.drawable.bkg_gradient_dodela_light;
            _bkgPrihvacena = R.drawable.bkg_gradient_prihvacena_light;
            _bkgStartovana = R.drawable.bkg_gradient_startovana_light;
            _bkgTudja = R.drawable.bkg_gradient_tudja_light;
        }
        else {
            _bkgOtkazana = R.drawable.bkg_gradient_otkazana_dark;
            _bkgLicitacija = R.drawable.bkg_gradient_licitacija_dark;
            _bkgLicitZakljuc = R.drawable.bkg_gradient_licit_zakljuc_dark;
            _bkgPropala = R.drawable.bkg_gradient_propala_dark;
            _bkgZavrsena = R.drawable.bkg_gradient_zavrsena_dark;
            _bkgDodela = R.drawable.bkg_gradient_dodela_dark;
            _bkgPrihvacena = R.drawable.bkg_gradient_prihvacena_dark;
            _bkgStartovana = R.drawable.bkg_gradient_startovana_dark;
            _bkgTudja = R.drawable.bkg_gradient_tudja_dark;
        }

    }

    //**********************************************************
    public void addNoveVoznje(List<JSONObject> array) {
        // Replaces the contents rather than appending, so an empty list leaves the adapter with no
        // rows.
        clear();
        addAll(array);
        notifyDataSetChanged();
    }

    //**********************************************************
    @Override
    public View getView(int pos, View curView, ViewGroup parent) {

        View v = curView;

        // A recycled row is reused as it is. Because _maliItem is fixed for the adapter, the row
        // came from the same layout and has the same view ids.
        if (v == null) {
            LayoutInflater vi = LayoutInflater.from(getContext());

            if (_maliItem)
                v = vi.inflate(R.layout.list_item_voznja_mali, null);
            else
                v = vi.inflate(R.layout.list_item_voznja, null);
        }

        JSONObject jSON = this.getItem(pos);

        if (!_maliItem) {
            TextView txtKriterijum = (TextView) v.findViewById(R.id.txtKriterijum);
            // Fields are cleared first because a recycled row still holds the previous ride's
            // text. When a key is null or parsing stops on a JSONException, the row then shows
            // blanks instead of the old ride's data.
            txtKriterijum.setText("");

            TextView txtOpis = (TextView) v.findViewById(R.id.txtOpis);
            txtOpis.setText("");
            // A TextView scrolls a marquee only while selected, so this keeps any marquee set in
            // the layout moving. The same is done for the address and zone name.
            txtOpis.setSelected(true);

            ImageView imageViewType = (ImageView) v.findViewById(R.id.imageViewType);
            ImageView imageViewPotvrda = (ImageView) v.findViewById(R.id.imageViewPotvrda);

            // The white tint keeps these icons visible on the dark theme's backgrounds.
            if (GLO.CURR_APP_THEME == R.style.uctAppStyleDark) {
                imageViewType.setColorFilter(0xFFFFFFFF);   // bele ikone za tamnu temu
                imageViewPotvrda.setColorFilter(0xFFFFFFFF);
            }

            if (jSON != null) {
                try {
                    // getInt throws JSONException when the key is missing or not numeric. The
                    // catch below then leaves the rest of this block unfilled, with fields at
                    // their cleared values.
                    int tipPoziva = jSON.getInt("tip_poziva");

                    if (tipPoziva == TBTipPoziva.TP_ZIVA) {
                        imageViewType.setImageResource(R.drawable.ic_action_person);
                    } else if (tipPoziva == TBTipPoziva.TP_TELEFON) { // glas
                        imageViewType.setImageResource(R.drawable.ic_action_phone);
                    } else if (tipPoziva == TBTipPoziva.TP_APPLICATION) { // gprs
                        imageViewType.setImageResource(R.drawable.ic_action_smartphone);
                    } else if (tipPoziva == TBTipPoziva.TP_SMS) { // sms
                        imageViewType.setImageResource(R.drawable.ic_action_sms);
                    }

                    if (!jSON.isNull("kriterijum")) {
                        // The numeric criterion is turned into display text through TBKriterijum,
                        // which needs the context.
                        txtKriterijum.setText(TBKriterijum.getKriterijumOpis(ctx, jSON.getInt("kriterijum")));
                    }

                    int potvrda = jSON.getInt("potvrda");

                    if (potvrda == Voznja.PT_NEPOTVRDJENA) {
                        imageViewPotvrda.setImageResource(R.drawable.ic_action_help);
                    } else if (potvrda == Voznja.PT_POTVRDJENA) {
                        imageViewPotvrda.setImageResource(R.drawable.ic_action_confirmed);
                    } else if (potvrda == Voznja.PT_OTKAZANA) {
                        imageViewPotvrda.setImageResource(R.drawable.ic_action_cancel);
                    }

                    if (!jSON.isNull("opis")) {
                        txtOpis.setText(jSON.getString("opis"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // These views are looked up for both layouts and null-checked below, because the inflated
        // layout may not contain them.
        ImageView imageViewPet = (ImageView) v.findViewById(R.id.imageViewPet);
        ImageView imageViewDelivery = (ImageView) v.findViewById(R.id.imageViewDelivery);
        ImageView imageViewKablovi = (ImageView) v.findViewById(R.id.imageViewKablovi);
        ImageView imageViewPasos = (ImageView) v.findViewById(R.id.imageViewPasos);
        ImageView imageViewLargeVehicle = (ImageView) v.findViewById(R.id.imageViewLargeVehicle);
        ImageView imgKasnimIcon = (ImageView) v.findViewById(R.id.imgKasnimIcon);

        // These four fields are reset for both layouts before the ride is read, for the same
        // recycled-row reason as above.
        TextView txtVreme = ((TextView) v.findViewById(R.id.txtVreme));
        txtVreme.setText("");

        TextView txtAdresa = ((TextView) v.findViewById(R.id.txtAdresa));
        txtAdresa.setText("");
        txtAdresa.setSelected(true);

        TextView textStatus = (TextView) v.findViewById(R.id.textStatus);
        textStatus.setText("");

        TextView txtZonaIme = ((TextView) v.findViewById(R.id.txtZonaIme));
        txtZonaIme.setText("");
        txtZonaIme.setSelected(true);

        if (jSON != null) {
            try {
                // napravi da prikaze vreme poziva samo hh:mm
                String dtStart = jSON.getString("vreme_poziva");

                // vreme u bazi je po formatu za sqlite sto bi recimo moglo biti '2013-05-02 22:39:22'
                // dakle ucita samo ono hh:mm iz ovog stringa
                if (dtStart.length() >= 16)
                    txtVreme.setText(dtStart.substring(11, 16));
                else
                    txtVreme.setText(dtStart);

                // adresa_start is read with getString, so a missing key throws and skips every
                // icon and background update below.
                txtAdresa.setText(jSON.getString("adresa_start"));

                // Stays false for rides without interni_broj, so such rides never get the own-ride
                // backgrounds, whatever their id_vozila.
                boolean mojaVoznja = false;

                if (!jSON.isNull("interni_broj")) {
                    textStatus.setText(jSON.getString("interni_broj"));
                    if (jSON.getInt("id_vozila") == _mojIdVozila)
                        mojaVoznja = true;
                }

                // Each option flag shows its icon only when its value is exactly 1. Any other
                // number, for example karavan 2, hides it with GONE, so the row closes up the
                // space.
                if ((imageViewLargeVehicle != null) && (jSON.getInt("karavan") == 1)) {
                    imageViewLargeVehicle.setVisibility(View.VISIBLE);

                    if (GLO.CURR_APP_THEME == R.style.uctAppStyleDark) {
                        imageViewLargeVehicle.setColorFilter(0xFFFFFFFF);
                    }
                } else if (imageViewLargeVehicle != null) {
                    imageViewLargeVehicle.setVisibility(View.GONE);
                }

                if ((imageViewPet != null) && (jSON.getInt("ljubimci") == 1)) {
                    imageViewPet.setVisibility(View.VISIBLE);

                    if (GLO.CURR_APP_THEME == R.style.uctAppStyleDark) {
                        imageViewPet.setColorFilter(0xFFFFFFFF);
                    }
                } else if (imageViewPet != null) {
                    imageViewPet.setVisibility(View.GONE);
                }

                if ((imageViewDelivery != null) && (jSON.getInt("dostava") == 1)) {
                    imageViewDelivery.setVisibility(View.VISIBLE);

                    if (GLO.CURR_APP_THEME == R.style.uctAppStyleDark) {
                        imageViewDelivery.setColorFilter(0xFFFFFFFF);
                    }
                } else if (imageViewDelivery != null) {
                    imageViewDelivery.setVisibility(View.GONE);
                }

                if ((imageViewKablovi != null) && (jSON.getInt("kablovi") == 1)) {
                    imageViewKablovi.setVisibility(View.VISIBLE);

                    if (GLO.CURR_APP_THEME == R.style.uctAppStyleDark) {
                        imageViewKablovi.setColorFilter(0xFFFFFFFF);
                    }
                } else if (imageViewKablovi != null) {
                    imageViewKablovi.setVisibility(View.GONE);
                }

                if ((imageViewPasos != null) && (jSON.getInt("pasos") == 1)) {
                    imageViewPasos.setVisibility(View.VISIBLE);

                    if (GLO.CURR_APP_THEME == R.style.uctAppStyleDark) {
                        imageViewPasos.setColorFilter(0xFFFFFFFF);
                    }
                } else if (imageViewPasos != null)
                    imageViewPasos.setVisibility(View.GONE);

                if (imgKasnimIcon != null) {
                    // A null kasnim counts as not late. For example, kasnim 0 hides the icon and
                    // kasnim 3 shows it.
                    if (jSON.isNull("kasnim") || (jSON.getInt("kasnim") < 1)) {
                        imgKasnimIcon.setVisibility(View.GONE);
                    } else {
                        imgKasnimIcon.setVisibility(View.VISIBLE);

                        if (GLO.CURR_APP_THEME == R.style.uctAppStyleDark) {
                            imgKasnimIcon.setColorFilter(0xFFFFFFFF);
                        }
                    }
                }

                if ((!jSON.isNull("ime_stajalista")))
                    txtZonaIme.setText(jSON.getString("ime_stajalista"));

                // Read before the layout lookup, so a missing status_voznje ends the try block
                // even for a layout without layItemBackground.
                int statusVoznje = jSON.getInt("status_voznje");
                LinearLayout layout = (LinearLayout) v.findViewById(R.id.layItemBackground);

                // Branches are tested in order and the first match wins. Cancellation by potvrda
                // overrides any status, and the two auction statuses come next. The propala test
                // comes before the zavrsena test, so a status that satisfies both ends up propala.
                // The dodela range is the only status branch that does not require mojaVoznja, so
                // other vehicles' rides in that range get it too. Anything unmatched falls to
                // _bkgTudja.
                if (layout != null) {
                    // otkazana
                    if (jSON.getInt("potvrda") == Voznja.PT_OTKAZANA)
                        layout.setBackgroundResource(_bkgOtkazana);
                    else if (statusVoznje == TBStaVoznje.SV_LICITACIJA) {
                        layout.setBackgroundResource(_bkgLicitacija);
                    } else if (statusVoznje == TBStaVoznje.SV_LICITACIJA_ZAKLJUC) {
                        layout.setBackgroundResource(_bkgLicitZakljuc);
                    }
                    else if (mojaVoznja && (statusVoznje > TBStaVoznje.SV_ZAVRSENA) && (statusVoznje != TBStaVoznje.SV_EVIDENTIRANA)) {
                        layout.setBackgroundResource(_bkgPropala);
                    }
                    // gotove za mene
                    else if (mojaVoznja && ((statusVoznje == TBStaVoznje.SV_ZAVRSENA) || (statusVoznje >= TBStaVoznje.SV_EVIDENTIRANA))) {
                        layout.setBackgroundResource(_bkgZavrsena);
                    }
                    // voznje sa statusom 1, 2 su u dodeli
                    else if ((statusVoznje >= TBStaVoznje.SV_TRAZENJE) && (statusVoznje < TBStaVoznje.SV_PRIHVACENA)) {
                        layout.setBackgroundResource(_bkgDodela);
                    }
                    // voznje sa statusom 3 i 4 su prihvacene
                    else if (mojaVoznja && ((statusVoznje >= TBStaVoznje.SV_PRIHVACENA) && (statusVoznje <= TBStaVoznje.SV_NAADRESI))) {
                        layout.setBackgroundResource(_bkgPrihvacena);
                    }
                    // voznje sa statusom 5 su startovane
                    else if (mojaVoznja && (statusVoznje == TBStaVoznje.SV_STARTOVANA)) {
                        layout.setBackgroundResource(_bkgStartovana);
                    }
                    else {
                        // tudja voznja
                        layout.setBackgroundResource(_bkgTudja);
                    }
                }
            } catch (JSONException e) {
                // Only the stack trace is printed. The row is still returned, holding whatever was
                // set before the failing key.
                e.printStackTrace();
            }
        }

        return v;
    }

}
