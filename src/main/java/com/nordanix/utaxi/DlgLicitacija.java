/*
 * Shows one ride offer described by a Bundle in a full-width dialog that ignores the back key and
 * outside touches, and reports a single answer to ActMain.onLicVremeClick. onCreate sets up the
 * window and calls initializeUI. initializeUI reads the _licitacija flag and the "kriterijum"
 * value, chooses which rows of numeric buttons or the accept/reject pair appear, hides option rows
 * according to the "opcije" character string, colours the title and starts a countdown. Every
 * numeric button, both reject buttons and the countdown's end funnel into btnOnClick, which lets
 * only the first answer through and stops the timer. The owner activity must be an ActMain, since
 * answering and ticking cast it.
 */
package com.nordanix.utaxi;

import android.app.Dialog;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrirex.glib.GLog;
import com.nordanix.utaxi.db.TBKriterijum;
import com.nordanix.utaxi.flavors.FlavorFactory;
import com.nordanix.utaxi.utils.SoundNotifications;

public class DlgLicitacija extends Dialog {
	public static final String TAG = "DlgLicitacija";
	/**
	 * Both limits are 7000 ms; initializeUI picks TIMEOUT_LICITACIJA when _licitacija is true and
	 * TIMEOUT_MOJA_VOZNJA otherwise, so changing one affects only that kind of offer.
	 */
	public static final int TIMEOUT_LICITACIJA = 7000; // ms
	public static final int TIMEOUT_MOJA_VOZNJA = 7000; // ms

	public static final String KEY_LICITACIJA = "licitacija";
	public static final String KEY_LIC_RESULT = "key_lic_result";

	/**
	 * Supplied by the caller and read in initializeUI; btnOnClick reads its "opcije" string again
	 * when answering, so the bundle is used for the whole life of the dialog.
	 */
	private final Bundle _bundle;
	private boolean _licitacija;
	private TextView _tvTimeout;

	/**
	 * Stays null until initializeUI reads "id", so getId called before onCreate unboxes null and
	 * throws NullPointerException.
	 */
	private Long _REMOTE_ID_VOZNJE;

    /**
     * Holds the bundle's "kriterijum" value (0 if absent); it drives the layout branches and the
     * title, and is passed on with the answer.
     */
    private int _KRITERIJUM = 0;
	/**
	 * Created and started at the end of initializeUI; btnOnClick cancels it so no later tick or
	 * timeout runs after an answer.
	 */
	private CountDownTimer _cd = null;
	/**
	 * Set by the first btnOnClick and never cleared, so each dialog instance delivers at most one
	 * answer.
	 */
	private boolean _vremeVecKliknuto = false;
	
    public DlgLicitacija(ActMain main, Bundle aBundle) {
        super(main);
		_bundle = aBundle;
        setOwnerActivity(main);
    }

    /**
     * True only when _licitacija is false and the criterion is anything but KRIT_LICITACIJA;
     * isLicPotvrda covers the remaining case with _licitacija false. So when _licitacija is false
     * exactly one of the two holds, and when it is true neither does. Both read fields that
     * initializeUI sets.
     */
    public boolean isMojaVoznja() {
        return (!_licitacija) && (_KRITERIJUM != TBKriterijum.KRIT_LICITACIJA);
    }

    public boolean isLicPotvrda() {
        return (!_licitacija) && (_KRITERIJUM == TBKriterijum.KRIT_LICITACIJA);
    }

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GLog.i(TAG, "onCreate..");
		
    	//remove title
        requestWindowFeature(Window.FEATURE_NO_TITLE);

		// The requestWindowFeature call above must come before setContentView, because Android
		// rejects feature requests once content is set.
		setContentView(R.layout.dlg_licitacija);

		setCanceledOnTouchOutside(false);

		// Keeps the screen on while the dialog is shown and stretches it to the full window width;
		// copying the current attributes first keeps all the others unchanged.
		Window window = this.getWindow();
		window.addFlags (WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
		wmlp.copyFrom(window.getAttributes());
		wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;
		window.setAttributes(wmlp);

		// Looked up before initializeUI starts the countdown, because doTick writes into this view
		// on every tick.
		_tvTimeout = (TextView)findViewById(R.id.txtTimeout);

		initializeUI();

		GLog.i(TAG, "Finish!");
	}

	private void initializeUI() {
        // A missing KEY_LICITACIJA counts as false and a missing "kriterijum" as 0.
        _licitacija = _bundle.getBoolean(KEY_LICITACIJA, false);

        _KRITERIJUM = _bundle.getInt("kriterijum", 0);

        // Direct and selective offers always get the extra row of larger values; which variant is
        // used depends on whether the application ID equals FlavorFactory.AS_TAXI_PACKAGE_NAME.
        if( (_KRITERIJUM == TBKriterijum.KRIT_DIREKTNA) ||
            (_KRITERIJUM == TBKriterijum.KRIT_SELEKTIVNA) ) {
            if(!BuildConfig.APPLICATION_ID.contentEquals(FlavorFactory.AS_TAXI_PACKAGE_NAME)){
                initialiseLayoutDodatnoVremeCityTaxi();
            }else{
                initializeLayoutDodatnoVremeAsTaxi();
            }
		} else if(!_licitacija){
            // With _licitacija false, a KRIT_LICITACIJA offer becomes a confirmation: the numeric
            // row layVreme is hidden and an accept/reject pair is shown, labelled with
            // "licitirano_vreme" (0 if absent). Accepting answers with that stored value, e.g. 8
            // if the bundle held 8. Rejecting answers GLO.RESULT_ODBIO.
            if (_KRITERIJUM == TBKriterijum.KRIT_LICITACIJA) {
                int lic_vreme = _bundle.getInt("licitirano_vreme", 0);
                TextView txtLabVoznjaNaLicitaciji = (TextView) findViewById(R.id.txtLabVoznjaNaLicitaciji);
                txtLabVoznjaNaLicitaciji.setText(String.format(getContext().getString(R.string.labDobiliSteLicVoznju), String.valueOf(lic_vreme)));

                LinearLayout layVreme = (LinearLayout) findViewById(R.id.layVreme);
                layVreme.setVisibility(View.GONE);
                LinearLayout layLicVoznjaDobijena = (LinearLayout) findViewById(R.id.layLicVoznjaDobijena);
                layLicVoznjaDobijena.setVisibility(View.VISIBLE);

                Button btnLicVoznjaOdbijanje = (Button) findViewById(R.id.btnLicVoznjaOdbijanje);
                btnLicVoznjaOdbijanje.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        btnOnClick(GLO.RESULT_ODBIO);
                    }
                });

                Button btnLicVoznjaPrihvatanje = (Button) findViewById(R.id.btnLicVoznjaPrihvatanje);
                btnLicVoznjaPrihvatanje.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        btnOnClick(lic_vreme);
                    }
                });

                // The pair has its own reject button, so btnOdustani is hidden here; the listener
                // it gets further down stays, but the button remains gone.
                Button btnOdustani = (Button) findViewById(R.id.btnOdustani);
                btnOdustani.setVisibility(View.GONE);
            }
        }else{
            // With _licitacija true and a criterion that is neither direct nor selective, only the
            // AS_TAXI_PACKAGE_NAME build gets the extra row here.
            if(BuildConfig.APPLICATION_ID.contentEquals(FlavorFactory.AS_TAXI_PACKAGE_NAME)){
                initializeLayoutDodatnoVremeAsTaxi();
            }
        }
        //ako zelimo duze vreme na licitaciji
        if(_licitacija && _bundle.getInt("broj_stajalista", 0) >= 100) {
            if(!BuildConfig.APPLICATION_ID.contentEquals(FlavorFactory.AS_TAXI_PACKAGE_NAME)){
                initialiseLayoutDodatnoVremeCityTaxi();
            }else{
                initializeLayoutDodatnoVremeAsTaxi();
            }
        }

		// Buttons 1 to 5 are wired in every case, even after initializeLayoutDodatnoVremeAsTaxi
		// has hidden 1, 3 and 5; each passes its own number to btnOnClick.
		Button btn1 = (Button) findViewById(R.id.btn1);
		btn1.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				btnOnClick(1);
			}
		});

		Button btn2 = (Button) findViewById(R.id.btn2);
		btn2.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				btnOnClick(2);
			}
		});

		Button btn3 = (Button) findViewById(R.id.btn3);
		btn3.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				btnOnClick(3);
			}
		});

		Button btn4 = (Button) findViewById(R.id.btn4);
		btn4.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				btnOnClick(4);
			}
		});

		Button btn5 = (Button) findViewById(R.id.btn5);
		btn5.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				btnOnClick(5);
			}
		});

        // Outside the AS_TAXI_PACKAGE_NAME build, buttons 6 to 10 are made visible here to extend
        // the first row; in that build only initializeLayoutDodatnoVremeAsTaxi shows 6, 8 and 10.
        if(!BuildConfig.APPLICATION_ID.contentEquals(FlavorFactory.AS_TAXI_PACKAGE_NAME)) {
            Button btn6 = (Button) findViewById(R.id.btn6);
            btn6.setVisibility(View.VISIBLE);
            btn6.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    btnOnClick(6);
                }
            });

            Button btn7 = (Button) findViewById(R.id.btn7);
            btn7.setVisibility(View.VISIBLE);
            btn7.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    btnOnClick(7);
                }
            });

            Button btn8 = (Button) findViewById(R.id.btn8);
            btn8.setVisibility(View.VISIBLE);
            btn8.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    btnOnClick(8);
                }
            });

            Button btn9 = (Button) findViewById(R.id.btn9);
            btn9.setVisibility(View.VISIBLE);
            btn9.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    btnOnClick(9);
                }
            });

            Button btn10 = (Button) findViewById(R.id.btn10);
            btn10.setVisibility(View.VISIBLE);
            btn10.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    btnOnClick(10);
                }
            });
        }

		// Answers GLO.RESULT_ODBIO, the same result as the reject button of the confirmation
		// layout.
		Button btnOdustani = (Button) findViewById(R.id.btnOdustani);
		btnOdustani.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				btnOnClick(GLO.RESULT_ODBIO);
			}
		});

		final TextView    tvAdresaPoziva = (TextView) findViewById(R.id.txtAdresaPoziva);
		tvAdresaPoziva.setText(_bundle.getString("adresa_start"));
		// Posted so the check runs after layout, when getLineCount reflects the wrapped text;
		// before layout it returns 0. A 2-line address drops to 30sp and a 3-line one to 24sp,
		// while 1 line or 4 and more keep the layout's size.
		tvAdresaPoziva.post(new Runnable() {
			@Override
			public void run() {
				if (tvAdresaPoziva.getLineCount() == 2){
					tvAdresaPoziva.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
				}
				if (tvAdresaPoziva.getLineCount() == 3){
					tvAdresaPoziva.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
				}
			}
		});

		TextView    txtImeZone = (TextView) findViewById(R.id.txtImeZone);
		// A missing "tb_rejoni" defaults to empty, and an empty zone name hides the label instead
		// of leaving a blank row.
		txtImeZone.setText(_bundle.getString("tb_rejoni", ""));
		if(txtImeZone.getText().equals(""))
			txtImeZone.setVisibility(View.GONE);

		TextView chbLjubimci = (TextView) findViewById(R.id.chbLjubimci);
		ImageView imgViewLjubimci = (ImageView)findViewById(R.id.imgViewLjubimci);
		// Each option row pairs a text and an icon, and is hidden when its character in "opcije"
		// is '0'; any other character keeps it shown. Positions read: 0 chbKaravan, 1 chbLjubimci,
		// 2 txtKablovi, 3 chbDostava, 5 txtPasos, 6 chb_edita, 7 chbBicikli, 8
		// chbInvalidskaKolica, 9 chbVisljeVozilo, 10 chbNizeVozilo, 11 chb_trofej; position 4 is
		// not read. The string must be present and at least 12 characters long, or charAt throws.
		// With "110000000000" only the chbKaravan and chbLjubimci rows stay.
		if (_bundle.getString("opcije").charAt(1) == '0'){
			chbLjubimci.setVisibility(View.GONE);
			imgViewLjubimci.setVisibility(View.GONE);
		}

		TextView chbDostava = (TextView) findViewById(R.id.chbDostava);
		ImageView imgViewDostava = (ImageView)findViewById(R.id.imgViewDostava);
		if (_bundle.getString("opcije").charAt(3) == '0'){
			chbDostava.setVisibility(View.GONE);
			imgViewDostava.setVisibility(View.GONE);
		}

		TextView txtKablovi = (TextView) findViewById(R.id.txtKablovi);
		ImageView ivKablovi = (ImageView)findViewById(R.id.ivKablovi);
		if (_bundle.getString("opcije").charAt(2) == '0'){
			txtKablovi.setVisibility(View.GONE);
			ivKablovi.setVisibility(View.GONE);
		}

		TextView txtPasos = (TextView) findViewById(R.id.txtPasos);
		ImageView ivPasos = (ImageView)findViewById(R.id.ivPasos);
		if (_bundle.getString("opcije").charAt(5) == '0'){
			txtPasos.setVisibility(View.GONE);
			ivPasos.setVisibility(View.GONE);
		}

		TextView chbKaravan = (TextView) findViewById(R.id.chbKaravan);
		ImageView imgViewKaravan = (ImageView)findViewById(R.id.imgViewKaravan);
		if (_bundle.getString("opcije").charAt(0) == '0'){
			chbKaravan.setVisibility(View.GONE);
			imgViewKaravan.setVisibility(View.GONE);
		}

		TextView chbInvalidskaKolica = (TextView) findViewById(R.id.chbInvalidskaKolica);
		ImageView imgInvalidksaKolica = (ImageView)findViewById(R.id.imgInvalidksaKolica);
		if (_bundle.getString("opcije").charAt(8) == '0'){
			chbInvalidskaKolica.setVisibility(View.GONE);
			imgInvalidksaKolica.setVisibility(View.GONE);
		}

		TextView chbVisljeVozilo = (TextView) findViewById(R.id.chbVisljeVozilo);
		ImageView imgVisljeVozilo = (ImageView)findViewById(R.id.imgVisljeVozilo);
		if (_bundle.getString("opcije").charAt(9) == '0'){
			chbVisljeVozilo.setVisibility(View.GONE);
			imgVisljeVozilo.setVisibility(View.GONE);
		}

		TextView chbBicikli = (TextView) findViewById(R.id.chbBicikli);
		ImageView imgBicikli = (ImageView)findViewById(R.id.imgBicikli);
		if (_bundle.getString("opcije").charAt(7) == '0'){
			chbBicikli.setVisibility(View.GONE);
			imgBicikli.setVisibility(View.GONE);
		}

		TextView chbEdita = (TextView) findViewById(R.id.chb_edita);
		ImageView imgEdita = (ImageView)findViewById(R.id.imgEdita);
		if (_bundle.getString("opcije").charAt(6) == '0'){
			chbEdita.setVisibility(View.GONE);
			imgEdita.setVisibility(View.GONE);
		}

		TextView chbTrofej = (TextView) findViewById(R.id.chb_trofej);
		ImageView imgTrofej = (ImageView)findViewById(R.id.imgTrofej);
		if (_bundle.getString("opcije").charAt(11) == '0'){
			chbTrofej.setVisibility(View.GONE);
			imgTrofej.setVisibility(View.GONE);
		}

		TextView chbNizeVozilo = (TextView) findViewById(R.id.chbNizeVozilo);
		ImageView imgViewNizeVozilo = (ImageView)findViewById(R.id.imgViewNizeVozilo);
		if (_bundle.getString("opcije").charAt(10) == '0'){
			chbNizeVozilo.setVisibility(View.GONE);
			imgViewNizeVozilo.setVisibility(View.GONE);
		}

		TextView    txtLicitacijaTitle = (TextView) findViewById(R.id.txtLicitacijaTitle);
		// Title text and background follow the same split as the layout: _licitacija first, then
		// the criterion, with the plain title for any other value. Each colour has a variant for
		// the uctAppStyle theme and a _dark one for any other theme.
		if(_licitacija){
            txtLicitacijaTitle.setText(getContext().getString(R.string.labLicitacijaTitle));
			if (GLO.CURR_APP_THEME == R.style.uctAppStyle) {
                txtLicitacijaTitle.setBackgroundColor(getContext().getResources().getColor(R.color.bkg_licitacija_dlg));
            }else{
                txtLicitacijaTitle.setBackgroundColor(getContext().getResources().getColor(R.color.bkg_licitacija_dlg_dark));
            }
		}else{
            if(_KRITERIJUM == TBKriterijum.KRIT_DIREKTNA) {
                txtLicitacijaTitle.setText(getContext().getString(R.string.labMojaVoznjaDirektnaTitle));
                if (GLO.CURR_APP_THEME == R.style.uctAppStyle) {
                    txtLicitacijaTitle.setBackgroundColor(getContext().getResources().getColor(R.color.bkg_direktna_dlg));
                }else{
                    txtLicitacijaTitle.setBackgroundColor(getContext().getResources().getColor(R.color.bkg_direktna_dlg_dark));
                }
            }else if(_KRITERIJUM == TBKriterijum.KRIT_SELEKTIVNA) {
                txtLicitacijaTitle.setText(getContext().getString(R.string.labMojaVoznjaSelektivnaTitle));
                if (GLO.CURR_APP_THEME == R.style.uctAppStyle) {
                    txtLicitacijaTitle.setBackgroundColor(getContext().getResources().getColor(R.color.bkg_propala));
                }else{
                    txtLicitacijaTitle.setBackgroundColor(getContext().getResources().getColor(R.color.bkg_propala_dark));
                }
            }else if(_KRITERIJUM == TBKriterijum.KRIT_ZONA_ZAVRSAVANJA_IZVAN_ZONE) {
                // This case uses bkg_zona_izvan_grada under both themes.
                txtLicitacijaTitle.setText(getContext().getString(R.string.labMojaVoznjaZonaZavrsavanjaIzvanZoneTitle));
                if (GLO.CURR_APP_THEME == R.style.uctAppStyle) {
                    txtLicitacijaTitle.setBackgroundColor(getContext().getResources().getColor(R.color.bkg_zona_izvan_grada));
                }else{
                    txtLicitacijaTitle.setBackgroundColor(getContext().getResources().getColor(R.color.bkg_zona_izvan_grada));
                }
            }
            else {
                txtLicitacijaTitle.setText(getContext().getString(R.string.labMojaVoznjaTitle));
                if (GLO.CURR_APP_THEME == R.style.uctAppStyle) {
                    txtLicitacijaTitle.setBackgroundColor(getContext().getResources().getColor(R.color.bkg_prihvacena_dlg));
                }else{
                    txtLicitacijaTitle.setBackgroundColor(getContext().getResources().getColor(R.color.bkg_prihvacena_dlg_dark));
                }
            }
		}

		// A missing "id" yields -1, which getId then returns.
		_REMOTE_ID_VOZNJE = _bundle.getLong("id", -1L);

		int timeout = _licitacija?TIMEOUT_LICITACIJA:TIMEOUT_MOJA_VOZNJA;

		// Ticks every 1000 ms, and onTick passes the remaining time truncated to whole seconds:
		// 4870 ms left shows 4. onFinish answers GLO.RESULT_ODBIO_TIMEOUT through doTimeout unless
		// btnOnClick has cancelled the timer first.
		_cd = new CountDownTimer(timeout, 1000) {
			@Override public void onTick(long millisUntilFinished) {
				DlgLicitacija.this.doTick( (int)(millisUntilFinished / 1000) );
			}

			@Override public void onFinish() {
				DlgLicitacija.this.doTimeout();
			}
		};
		_cd.start();
	}

    /**
     * Shows the layVremeDodatno row and wires buttons 12, 15, 20, 25, 30 and 45, each passing its
     * own number to btnOnClick.
     */
    protected void initialiseLayoutDodatnoVremeCityTaxi() {
        LinearLayout layVremeDodatno = (LinearLayout) findViewById(R.id.layVremeDodatno);
        layVremeDodatno.setVisibility(View.VISIBLE);

        Button btn12 = (Button) findViewById(R.id.btn12);
        btn12.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                btnOnClick(12);
            }
        });
        Button btn15 = (Button) findViewById(R.id.btn15);
        btn15.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                btnOnClick(15);
            }
        });
        Button btn20 = (Button) findViewById(R.id.btn20);
        btn20.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                btnOnClick(20);
            }
        });

        Button btn25 = (Button) findViewById(R.id.btn25);
        btn25.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                btnOnClick(25);
            }
        });
        Button btn30 = (Button) findViewById(R.id.btn30);
        btn30.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                btnOnClick(30);
            }
        });
        Button btn45 = (Button) findViewById(R.id.btn45);
        btn45.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                btnOnClick(45);
            }
        });
    }

    /**
     * Shows the same extra row but wires only 12, 15 and 20 in it. It also reshapes the first row:
     * buttons 6, 8 and 10 are shown and wired, while 1, 3 and 5 are hidden; a gone view takes no
     * clicks, so the listeners initializeUI adds to those later never fire.
     */
    protected void initializeLayoutDodatnoVremeAsTaxi() {
        LinearLayout layVremeDodatno = (LinearLayout) findViewById(R.id.layVremeDodatno);
        layVremeDodatno.setVisibility(View.VISIBLE);

        Button btn12 = (Button) findViewById(R.id.btn12);
        btn12.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                btnOnClick(12);
            }
        });
        Button btn15 = (Button) findViewById(R.id.btn15);
        btn15.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                btnOnClick(15);
            }
        });
        Button btn20 = (Button) findViewById(R.id.btn20);
        btn20.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                btnOnClick(20);
            }
        });

        Button btn10 = (Button) findViewById(R.id.btn10);
        btn10.setVisibility(View.VISIBLE);
        btn10.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                btnOnClick(10);
            }
        });
        Button btn8 = (Button) findViewById(R.id.btn8);
        btn8.setVisibility(View.VISIBLE);
        btn8.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                btnOnClick(8);
            }
        });
        Button btn6 = (Button) findViewById(R.id.btn6);
        btn6.setVisibility(View.VISIBLE);
        btn6.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                btnOnClick(6);
            }
		});

		Button btn1 = (Button) findViewById(R.id.btn1);
		btn1.setVisibility(View.GONE);
		Button btn3 = (Button) findViewById(R.id.btn3);
		btn3.setVisibility(View.GONE);
		Button btn5 = (Button) findViewById(R.id.btn5);
		btn5.setVisibility(View.GONE);
    }

	/**
	 * Single exit for every answer. The first call sets the guard, cancels the countdown and
	 * passes the value, _licitacija, the criterion, the ride id, false and the "opcije" string to
	 * ActMain.onLicVremeClick. Later calls only log. The dialog is not dismissed here.
	 */
	protected void btnOnClick(int aVreme) {
		GLog.i("DlgLicitacija", "dato vreme " + aVreme);
		if (!_vremeVecKliknuto){
			_vremeVecKliknuto = true;
			if (_cd != null)
				_cd.cancel();
			ActMain lActMain = (ActMain)getOwnerActivity();
			lActMain.onLicVremeClick(aVreme, _licitacija, _KRITERIJUM, _REMOTE_ID_VOZNJE,false,_bundle.getString("opcije"));
		}
	}
	
	/**
	 * Shows the remaining seconds and plays SND_TICK through the owner activity for any value
	 * below 6; with a 7000 ms limit the first tick normally shows 6 and stays silent.
	 */
	public void doTick(int seconds) {
		_tvTimeout.setText(String.valueOf(seconds));
		if (seconds < 6) ((ActMain)getOwnerActivity()).playSound(SoundNotifications.UCTAXI_SOUNDS.SND_TICK);
	}
	
	/**
	 * Routes expiry through btnOnClick so the timeout shares the one-answer guard and the ActMain
	 * call with the buttons.
	 */
	public void doTimeout() {
		btnOnClick(GLO.RESULT_ODBIO_TIMEOUT);
	}
	
	/**
	 * Ignoring the back key, together with setCanceledOnTouchOutside(false), means the user can
	 * leave the dialog only by giving an answer or by letting the countdown run out.
	 */
	@Override public void onBackPressed() {
		return;		
	}
	
	/**
	 * Unboxes _REMOTE_ID_VOZNJE, so it is valid only after onCreate; it returns -1 when the bundle
	 * had no "id".
	 */
	public long getId() {
		return _REMOTE_ID_VOZNJE;
	}
}
