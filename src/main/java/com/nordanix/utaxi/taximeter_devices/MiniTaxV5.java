package com.nordanix.utaxi.taximeter_devices;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.belrirex.glib.GLog;
import com.nordanix.utaxi.signal_service.ServiceHandler;

import java.io.UnsupportedEncodingException;

/**
 * Parses newline-terminated, semicolon-separated taximeter lines and forwards each recognised one
 * to the handler as message 501, 502 or 503.
 */
public class MiniTaxV5 {
    private static final String TAG = "MiniTaxV5";
    private static final boolean D = true;
    public static int MAX_COMMAND_LENGTH = 128;

    /**
     * Static, so every MiniTaxV5 instance shares this one command buffer and each constructor call
     * replaces it.
     */
    private static byte[] m_nCommunicationCommand;

    // Member fields
    private final Handler mHandler;
    int byteOffset = 0;

    byte[] abIn;

    /**
     * Constructor. Prepares a new MiniTaxV5 parser.
     * @param context  The Context (not used)
     * @param handler  A Handler to send taximeter messages to
     */
    public MiniTaxV5(Context context, Handler handler) {
        mHandler = handler;

        //allocate memory for buffer
        m_nCommunicationCommand = new byte[MAX_COMMAND_LENGTH];

        byteOffset = 0;

        abIn = new byte[1024];
    }



    /**
     * Read int bytesNum of data from byte[] and written into temporary array
     * byte[] abIn as buffer.
     * @param buffer byte[] passed to this function.
     * @param bytesNum	int number of bytes to read.
     */

    public void ReadData(byte[] buffer, int bytesNum)
    {
        // Parse buffer with array abIn.
        abIn = buffer;

        for (int i=0; i<bytesNum; i++) {
            // Bytes may arrive split across calls; the partial command and byteOffset carry over
            // to the next ReadData call.
            if ( ReadSignals(abIn[i], m_nCommunicationCommand) ) {
                processData (m_nCommunicationCommand);
            }
        }
    }

    /**
     * Parse a byte byteIn array using byte command[] as buffer
     * to store one complete command structure.
     * @param byteIn	byte input.
     * @param command 	byte[] buffer.
     * @return boolean 	true if the command is complete.
     */
    public boolean ReadSignals(byte byteIn, byte[] command)
    {
        // byteOffset is the next write position and stays in 0..MAX_COMMAND_LENGTH-1 between
        // calls.
        command[byteOffset] = byteIn;

        // Byte 10 is the line feed that ends a command; the newline itself stays in the buffer.
        if ( byteIn == 10 ) {
            // A zero after the newline marks the end for processData, so bytes left over from a
            // longer earlier command are not read; a newline in the last byte needs none.
            if (byteOffset + 1 < command.length)
                command [byteOffset+1] = 0;
            byteOffset = 0;
            return true;
        }
        else {
            byteOffset++;

            // A line reaching MAX_COMMAND_LENGTH bytes without a newline is dropped, and
            // collection restarts at offset 0.
            if ( byteOffset >= MAX_COMMAND_LENGTH ) {
                byteOffset = 0;
                return false;
            }
            // Message not finished yet. (no byte 10)
            else {
                return false;
            }
        }
    }

    private void processData(byte[] command) {
        String[] sResult;
        int cmdLen = 0;
        int msgCode;

        try {
            // Length is counted up to the first zero byte, e.g. "S;12\n\0" gives cmdLen 5.
            while(cmdLen < command.length && command[cmdLen] != 0x00)
                cmdLen++;

            String strData = new String(command, 0, cmdLen, "UTF-8");

            GLog.i(TAG, "> "+strData);

            // For example "Z;2;15.40\n" splits into "Z", "2" and "15.40\n"; the last field keeps
            // the trailing newline.
            sResult = strData.split(";");
            int len = sResult.length;
            if(len > 0) {

                // Only the first character selects the message; an empty line makes charAt throw,
                // and the catch below handles it.
                switch (sResult[0].charAt(0)) {
                    case 'S':  // ready state
                        if (len > 1) {
                            GLog.i(TAG, "Free, rate: " + sResult[1]);
                            msgCode = ServiceHandler.MESSAGE_TAXIMETER_FREE;

                            Message msg = mHandler.obtainMessage(msgCode);
                            Bundle bundle = new Bundle();
                            bundle.putString("taximeter_rate", sResult[1]);
                            msg.setData(bundle);
                            mHandler.sendMessage(msg);
                        }
                        break;

                    // Payment: field 1 is the rate and field 2 the total amount; shorter lines are
                    // ignored.
                    case 'P':
                        if (len > 2) {
                            GLog.i(TAG, "Payment, total amount" + sResult[2]);
                            msgCode = ServiceHandler.MESSAGE_TAXIMETER_PAYMENT;

                            Message msg = mHandler.obtainMessage(msgCode);
                            Bundle bundle = new Bundle();
                            bundle.putString("taximeter_rate", sResult[1]);
                            bundle.putString("taximeter_amount", sResult[2]);
                            msg.setData(bundle);
                            mHandler.sendMessage(msg);
                        }
                        break;

                    case 'Z':     // run
                        if (len > 2) {
                            GLog.i(TAG, "Occupied, current rate: " + sResult[1]
                                    + " current amount: " + sResult[2]);

                            msgCode = ServiceHandler.MESSAGE_TAXIMETER_OCCUPIED;

                            Message msg = mHandler.obtainMessage(msgCode);
                            Bundle bundle = new Bundle();
                            bundle.putString("taximeter_rate", sResult[1]);
                            bundle.putString("taximeter_amount", sResult[2]);
                            msg.setData(bundle);
                            mHandler.sendMessage(msg);

                        } else {
                            // Without an amount field the amount is sent as "0", and sResult[1] is
                            // still read.
                            GLog.i(TAG, "Occupied, current rate: ");

                            msgCode = ServiceHandler.MESSAGE_TAXIMETER_OCCUPIED;

                            Message msg = mHandler.obtainMessage(msgCode);
                            Bundle bundle = new Bundle();
                            bundle.putString("taximeter_rate", sResult[1]);
                            bundle.putString("taximeter_amount", "0");
                            msg.setData(bundle);
                            mHandler.sendMessage(msg);
                        }

                        break;

                    default:

                        break;
                }
            }

        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
}
