/*
 * Routes each message to a SignalService method chosen by msg.what. Messages posted from other
 * threads, such as ServerThread's socket threads, are therefore handled on the thread whose looper
 * this handler uses. The service is held only through a WeakReference, so the handler does not
 * keep it alive; once it is gone, or when the message is null, messages are dropped. Codes 1 to 16
 * and 100 go to per-feature service methods, and 1001 carries the JSON text of a ServerMessage.
 * The 4xx and 5xx codes report taximeter connection state and meter events.
 */
package com.nordanix.utaxi.signal_service;

import android.os.Handler;
import android.os.Message;

import com.belrirex.glib.GLog;
import com.nordanix.utaxi.utils.TaxiToast;
import com.nordanix.utaxi.utils.Taximetar;

import java.lang.ref.WeakReference;

public class ServiceHandler extends Handler {
     public static final String TAG = "ServiceHandler";

    public static final int MSG_PING_RESPONSE=1;
    public static final int MSG_RECOVERY_REQUEST=2;
    public static final int MSG_POOLED_POST_RESPONSE=3;
    public static final int MSG_PAUZA =4;
    public static final int MSG_PAUZA_KRAJ=5;
    public static final int MSG_LICITACIJA=6;
    public static final int MSG_VOZNJA_VREME=7;
    public static final int MSG_CHANGE_STATUS_VOZNJE =8;
    public static final int MSG_STA_PRIJAVA =9;
    public static final int MSG_STA_ODJAVA =10;
    public static final int MSG_NOVA_ZIVA_VOZNJA =11;
    public static final int MSG_REKLAME_SIHRONIZOVANE =12;
    public static final int MSG_ODJAVA=13;
    public static final int MSG_ZONA_CHANGE =14;
    public static final int MSG_VOZILA_SYNC =15;
    public static final int MSG_VOZACI_SYNC=16;

    public static final int MSG_DODELA_PREKO_PINGA =100;

    /**
     * ServerThread sends this for both pushed messages and its own socket errors, always with a
     * ServerMessage JSON string as obj.
     */
    public static final int MSG_FROM_SERVER=1001;

    public static final int MESSAGE_TAXIMETER_STATE_CHANGE=401;
    public static final int MESSAGE_READ=402;
    public static final int MESSAGE_WRITE=403;
    public static final int MESSAGE_TAXIMETER_DEVICE_NAME=404;
    public static final int MESSAGE_TOAST=405;

    public static final int MESSAGE_TAXIMETER_FREE=501;
    public static final int MESSAGE_TAXIMETER_OCCUPIED=502;
    public static final int MESSAGE_TAXIMETER_PAYMENT=503;


    /**
     * Bundle keys read from msg.getData() by the taximeter cases below.
     */
    public static final String DEVICE_NAME="device_name";
    public static final String TOAST="toast";
    public static final String TAXIMETER_AMOUNT="taximeter_amount";
    public static final String TAXIMETER_RATE ="taximeter_rate";

    /**
     * Weak so that a stopped service can be collected while messages are still queued.
     */
    private WeakReference<SignalService> _targetService;

    ServiceHandler(SignalService srv){
        _targetService = new WeakReference<SignalService>(srv);
    }

    /**
     * Points the handler at a new service instance; messages already queued are delivered to it.
     */
    public void setTarget(SignalService target)
    {_targetService = new WeakReference<SignalService>(target);}

    public void handleMessage(Message msg) {

        SignalService srv = _targetService.get();

        if (srv != null && msg != null) {
            switch (msg.what) {
                case MSG_PING_RESPONSE:
                    srv.handlePingResponse(msg);
                    break;
                case MSG_RECOVERY_REQUEST:
                    srv.handleRequestStatusResponse(msg);
                    break;
                case MSG_POOLED_POST_RESPONSE:
                    srv.handlePooledPostResponse(msg);
                    break;
                // Both pause codes go to one method, which receives the whole message, so msg.what
                // still tells them apart.
                case MSG_PAUZA:
                case MSG_PAUZA_KRAJ:
                    srv.handlePauzaResponse(msg);
                    break;
                case MSG_LICITACIJA:
                    srv.handleLicitiacija(msg);
                    break;
                case MSG_VOZNJA_VREME:
                    srv.handlePrihvatanjeVoznje(msg);
                    break;
                case MSG_CHANGE_STATUS_VOZNJE:
                    srv.handleChangeStatusVoznje(msg);
                    break;
                case MSG_STA_PRIJAVA:
                    srv.handleStajalistePrijava(msg);
                    break;
                case MSG_STA_ODJAVA:
                    // This case passes no message, so any payload sent with it is not used.
                    srv.handleStajalisteOdjava();
                    break;
                case MSG_NOVA_ZIVA_VOZNJA:
                    srv.handleNovaZivaVoznjaReponse(msg);
                    break;
                case MSG_REKLAME_SIHRONIZOVANE:
                    srv.handleReklameSihronizovane(msg);
                    break;

                case MSG_ODJAVA:
                    srv.handleOdjava(msg);
                    break;
                case MSG_ZONA_CHANGE:
                    srv.handleZonaChange(msg);
                    break;
                case MSG_DODELA_PREKO_PINGA:
                    srv.handleDodelaPrekoPingaOdgovor(msg);
                    break;
                // Both sync codes share handleAutoSync, which receives the whole message and so
                // can still read msg.what.
                case MSG_VOZACI_SYNC:
                case MSG_VOZILA_SYNC:
                    srv.handleAutoSync(msg);
                    break;

                case MSG_FROM_SERVER:
                    srv.handleDirectMessageFromServer(msg);
                    break;
                case  MESSAGE_TAXIMETER_DEVICE_NAME:
                    // The name is read from the Bundle under DEVICE_NAME; a missing entry passes
                    // null.
                    srv.handleTaximetarNameChange(msg.getData().getString(DEVICE_NAME));
                    break;
                case MESSAGE_TAXIMETER_STATE_CHANGE:{
                    // arg1 carries the taximeter connection state
                    switch (msg.arg1) {
                        // Only state 3 counts as connected. States 2, 1 and 0 each show their own
                        // toast but all report not connected, and any other value does nothing.
                        case 3:
                            TaxiToast.showShortToast(srv, "Taximetar povezan");
                            GLog.i(TAG, "Taximetar povezan");
                            srv.handleTaximetarConected(true);

                            break;
                        case 2:
                            TaxiToast.showShortToast(srv, "Taximetar nije povezan, CONNECTING");
                            GLog.i(TAG, "Taximetar nije povezan, CONNECTING");
                            srv.handleTaximetarConected(false);

                            break;
                        case 1:
                            TaxiToast.showShortToast(srv, "Taximetar nije povezan, LISTEN");
                            GLog.i(TAG, "Taximetar nije povezan, LISTEN");
                            srv.handleTaximetarConected(false);

                            break;
                        case 0:
                            TaxiToast.showShortToast(srv, "Taximetar nije povezan, NONE");
                            GLog.i(TAG, "Taximetar nije povezan, NONE");
                            srv.handleTaximetarConected(false);

                            break;
                    }
                    }
                    break;
                case MESSAGE_TAXIMETER_FREE:
                    // Rates and amounts are trimmed, so the Bundle must hold every key a case
                    // reads. FREE sends no amount and PAYMENT no rate, each passed as "".
                    srv.handleTaximetarEvent(Taximetar.TXM_FREE, msg.getData().getString(TAXIMETER_RATE).trim(),"");
                    break;
                case MESSAGE_TAXIMETER_OCCUPIED:
                    srv.handleTaximetarEvent(Taximetar.TXM_OCCUPIED, msg.getData().getString(TAXIMETER_RATE).trim(),msg.getData().getString(TAXIMETER_AMOUNT).trim() );
                    break;
                case MESSAGE_TAXIMETER_PAYMENT:
                    srv.handleTaximetarEvent(Taximetar.TXM_PAYMENT, "",msg.getData().getString(TAXIMETER_AMOUNT).trim() );
                    break;


                // These codes are accepted and ignored, as is any code not listed in the switch.
                case MESSAGE_READ:
                    break;
                case MESSAGE_WRITE:
                    break;
                case MESSAGE_TOAST:
                 break;
             }

        }
    }
}
