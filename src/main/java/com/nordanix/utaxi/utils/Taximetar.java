/*
 * Keeps the Taximetar state of tariff, amount, a free, occupied or payment status and the time of
 * the last message, and turns incoming messages into events for one listener. onTaximetarMessage
 * is the input path. It refreshes the last-response time, then applies tariff, amount and status
 * in that order, so trip events carry the values from the same message. checkTaximetarConnStatus
 * grades the silence since the last message as OK, warning or timeout. The connection status
 * changes only when that method or setConnectStatus is called from outside.
 */
package com.nordanix.utaxi.utils;

import com.belrirex.glib.GLog;
import com.nordanix.utaxi.GLO;

import java.util.Calendar;

public class Taximetar {
    public static final String TAG = "Taximetar";

    public static final int TX_CONN_OK = 1, TX_CONN_WARNING = 2, TX_CONN_TIMEOUT = 3;

    public static final int  TXM_UNDEFINED = -1, TXM_FREE = 1, TXM_OCCUPIED = 2, TXM_PAYMENT = 3;

    public static final String TRF_GRADSKA = "1", TRF_VAN_GRADA = "3", TRF_NOCNA= "2";

    private double _iznos;
    private String _tarifa;
    private int _status;
    private String _device_name;
    private int _connect_status;
    /**
     * Set only by the constructor and by onTaximetarMessage, in wall-clock milliseconds.
     */
    private long _lastResponseTime;

    /**
     * One listener; null is allowed, and every notification checks for it first.
     */
    protected TaximetarStatusChanged _lsOnChange ;

    public int checkTaximetarConnStatus() {
        // If this gap exceeds the warning threshold but not the timeout threshold, the result is
        // TX_CONN_WARNING; a gap below both gives TX_CONN_OK.
        long timeWithoutResponce = Calendar.getInstance().getTime().getTime() - _lastResponseTime;
        int newConnStatus = Taximetar.TX_CONN_OK; // consider Taximetar is conected
        // Tested before the warning threshold, so a gap that exceeds both thresholds is graded as
        // a timeout.
        if (timeWithoutResponce > GLO.TAXIMETAR_RESPONSE_TIMEOUT) { // 5 minutes
            newConnStatus = Taximetar.TX_CONN_TIMEOUT;
            GLog.w(TAG, "Taximetar timeout, time without response in seconds " + timeWithoutResponce / 1000);
        }
        else if (timeWithoutResponce > GLO.TAXIMETAR_RESPONSE_TIMEOUT_WARNING) { // 20 sec
            newConnStatus = Taximetar.TX_CONN_WARNING;
            GLog.w(TAG, "Taximetar timeout warning, time without response in seconds " + timeWithoutResponce / 1000);
        }

        // The listener is told only when the grade changes, but the fresh grade is returned on
        // every call.
        setConnectStatus(newConnStatus);

        return newConnStatus;
    }


    public Taximetar() {
        _iznos = 0;
        _tarifa = "";
        _status = TXM_UNDEFINED;
        _device_name = "";
        _connect_status = TX_CONN_OK;
        // Starts at the current time, so the first checks report OK until a threshold passes with
        // no message.
        _lastResponseTime = Calendar.getInstance().getTime().getTime();
    }

    public double getIznos () { return _iznos; }
    public void setIznos(double cash_amount) {
        _iznos = cash_amount;
    }

    public String getTarifa() {
        return _tarifa;
    }
    public void setTarifa(String tarifa) {
        this._tarifa = tarifa;
    }

    public int getStatus() {
        return _status;
    }
    public void setStatus(int status) {
        this._status = status;
    }
    /**
     * Any code outside the four listed gives an empty string.
     */
    public String getStatusStr() {
        String status;
        switch (_status) {
            case TXM_UNDEFINED :
                status="nedefinisan";
                break;
            case TXM_FREE :
                status="slobodan";
                break;
            case TXM_OCCUPIED :
                status="zauzet";
                break;
            case TXM_PAYMENT :
                status="placanje";
                break;
            default :
                status="";
                break;
        }
        return status;
    }

    public int getConnStatus() {
        return _connect_status;
    }
    public void setConnectStatus(int status) {
        // Repeating the current status is silent, so onConnStatusChanged fires once for each
        // transition.
        if (this._connect_status != status) {
            this._connect_status = status;
            // obavesti observer o promeni statusa konekcije
            if (_lsOnChange != null)
                _lsOnChange.onConnStatusChanged(status);
        }
    }
    public String getConnStr() {
        String str = "";
        switch (_connect_status) {
            case TX_CONN_OK :
                str = "Taximetar konektovan";
                break;
            case TX_CONN_WARNING :
                str = "Taximetar NIJE konektovan, upozorenje pre odjave";
                break;
            case TX_CONN_TIMEOUT :
                str = "Taximetar NIJE konektovan (timeout)!";
                break;
            default :
                break;
        }
        return str;
    }

    public String getDeviceName() {
        return _device_name;
    }
    public void setDeviceName(String deviceName) {
        this._device_name = deviceName;
    }


    /**
     * tarifa and PrenetIznos must be non-null because isEmpty is called on both. An empty string
     * means the message carries no value for that field.
     */
    public void onTaximetarMessage(int status, String tarifa, String PrenetIznos) {
        GLog.i(TAG, "onTaximetarMessage("+status+", "+tarifa+", "+PrenetIznos+"), " +
                "Stari status="+_status+", tarifa="+_tarifa+", iznos "+_iznos);

        // Every message counts as a response for the connection check, even one whose amount fails
        // to parse.
        _lastResponseTime = Calendar.getInstance().getTime().getTime();

        // A new non-empty tariff fires onTarifaChanged with the old and new codes, for example ""
        // to "1" on the first message.
        if (!tarifa.isEmpty()
                && !_tarifa.equals(tarifa)) {
            String staraTarifa = _tarifa;
            _tarifa = tarifa;
            if (this._lsOnChange != null)
                _lsOnChange.onTarifaChanged(staraTarifa, _tarifa);

        }
        if (!PrenetIznos.isEmpty()) {
            try {
                // A parse failure is logged and the old amount is kept. Because the comparison is
                // exact on doubles, "12.50" arriving after "12.5" fires no event.
                double iznos = Double.valueOf(PrenetIznos);
                // uporedi da li se state promenio
                if (this._iznos != iznos) {
                    _iznos = iznos;
                    if (this._lsOnChange != null)
                        _lsOnChange.onIznosChanged(_iznos);
                }
            } catch (NumberFormatException e) {
                GLog.w(TAG, "iznos incorrect value " + e.getMessage());
            }
        }

        // The sequence of statuses 1, 2, 3, 2, 1 gives no event, then onStart, then onPayment,
        // then a silent return to occupied, then onStop. Status codes other than 1, 2 and 3 are
        // ignored and leave _status unchanged.
        if (status != _status) {
            if (status == TXM_OCCUPIED) {
                // A change from payment back to occupied resumes the trip without another onStart.
                if (_status != Taximetar.TXM_PAYMENT) {
                    // TRIP START
                	_status = TXM_OCCUPIED;

                    if (_lsOnChange != null)
                        _lsOnChange.onStart(this._tarifa, this._iznos);
                } else
                    _status = TXM_OCCUPIED;
            } else if (status == Taximetar.TXM_PAYMENT) {
                // PAYMENT
            	_status = Taximetar.TXM_PAYMENT;

                if (_lsOnChange != null)
                    _lsOnChange.onPayment(this._tarifa, this._iznos);
            } else if (status == Taximetar.TXM_FREE) {
                // A change to free from undefined only sets the status; onStop fires only when a
                // trip was occupied or in payment.
                if (_status == TXM_OCCUPIED   // TRIP STOP
                    || _status == Taximetar.TXM_PAYMENT) {
                	_status = Taximetar.TXM_FREE;

                    if (_lsOnChange != null)
                        _lsOnChange.onStop(this._tarifa, this._iznos);
                }
                _status = Taximetar.TXM_FREE;
            }
        }
    }

    public interface TaximetarStatusChanged {
        public void onConnStatusChanged(int status);
        public void onStart(String tarifa, double cash_amount);
        public void onPayment(String tarifa, double cash_amount);
        public void onStop(String tarifa, double cash_amount);
        public void onTarifaChanged(String stara_tarifa, String tarifa);
        public void onIznosChanged(double cash_amount);
    }

    public void setTaximetarStatusChangedListener(TaximetarStatusChanged lsOnChange) {
        this._lsOnChange = lsOnChange;
    }

    public String getDebugInfo() {
        String info = getConnStr();
        info += ", naziv " + getDeviceName();
        info += ", status " + getStatusStr();
        info += ", tarifa " + getTarifa();
        info += ", iznos " + getIznos();
        return info;
    }

    /**
     * Resets only amount and tariff, with no listener call. Status, connection state and
     * last-response time keep their values, so the next message with a tariff fires
     * onTarifaChanged starting from "".
     */
    public void clear() {
        _iznos = 0;
        _tarifa = "";
    }

}
