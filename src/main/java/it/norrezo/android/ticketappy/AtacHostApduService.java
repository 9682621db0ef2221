/*
 * Emulates a contactless card over NFC so a reader can fetch the signed data of the user's single
 * active ticket. The reader first sends a SELECT for the fixed application id, which resets the
 * state, then sends repeated read commands whose third byte gives a block size. processCommandApdu
 * hands out the payload held in pendingData in slices of that size, each followed by the success
 * status. The static hex helpers build the constant commands and format incoming bytes for logging
 * and matching.
 */
package it.norrezo.android.ticketappy;

import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;

import modules.ticketManagerModule.TicketData.PurchasedTicket;

import sdk.APIProvider;

public class AtacHostApduService extends HostApduService {

    private static final byte[] statusSuccess = hexToBytes("9000");
    private static final byte[] statusFailure = hexToBytes("0000");
    private static final byte[] selectAidCommand = buildSelectCommand("F0566A582E4954"); // F0566A582E4954
    /**
     * Bytes not yet sent to the reader: null means nothing is loaded, an empty array means
     * everything has been sent. Only a SELECT resets it, so it survives onDeactivated.
     */
    private byte[] pendingData;

    /**
     * Builds a SELECT-by-name APDU: header 00 A4 04 00, a length byte equal to the AID's byte
     * count, the AID, then 00. A 14-hex-digit AID gives a length byte of 07.
     */
    public static byte[] buildSelectCommand(String aid) {
        String command = "00A40400" + String.format("%02X", aid.length() / 2) + aid + "00";
        return hexToBytes(command);
    }


    /**
     * Each byte is masked to 0..255 so negative Java bytes still give two digits; the output is
     * uppercase, which the "8001" prefix test in processCommandApdu depends on.
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexArray = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Copies first into an array sized for all inputs (copyOf pads with zeros), then overwrites
     * the padding with each further array in order.
     */
    public static byte[] concatBytes(byte[] first, byte[]... rest) {
        int length = first.length;
        for (byte[] array : rest) {
            length += array.length;
        }
        final byte[] result = Arrays.copyOf(first, length);
        int offset = first.length;
        for (byte[] array : rest) {
            System.arraycopy(array, 0, result, offset, array.length);
            offset += array.length;
        }
        return result;
    }

    /**
     * Each pair of hex digits becomes one byte, e.g. "9000" gives {0x90, 0x00}; an odd length is
     * rejected.
     */
    public static byte[] hexToBytes(String hexString) {
        int len = hexString.length();
        if (len % 2 == 1) {
            throw new IllegalArgumentException("Hex string must have even number of characters");
        }
        byte[] data = new byte[len / 2]; //Allocate 1 byte per 2 hex characters


        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4) + Character.digit(hexString.charAt(i + 1), 16));
        }

        return data;
    }

    @Override
    public byte[] processCommandApdu(byte[] bytes, Bundle bundle) {
        String hexCommand = bytesToHex(bytes);
        Log.i("TicketAppyHCE", "Received APDU: " + hexCommand);

        // An exact SELECT match discards any half-sent payload so the next read starts from the
        // beginning.
        if (Arrays.equals(selectAidCommand, bytes)) {
            pendingData = null;
            return statusSuccess;

        } else if (bytes.length >= 3 && hexCommand.startsWith("8001")) {

            // The third byte sets the slice size, 0 to 255; for example 80 01 FA asks for up to
            // 250 bytes.
            int blockSize = Integer.parseInt(hexCommand.substring(4, 6), 16);
            Log.i("TicketAppyHCE", "Block size is " + blockSize);

            //Se i dati da inviare ancora non ci sono (quindi non risultano letti in memoria)
            if (pendingData == null && APIProvider.doesInstanceExist() && APIProvider.isLoggedIn()) {
                // The payload is loaded once per SELECT and only when the API instance exists with
                // a logged-in user; otherwise pendingData stays null and the reply is
                // statusFailure.
                try {
                    ArrayList<PurchasedTicket> ticketList = new ArrayList<>(APIProvider.getStoredPurchasedTickets());
                    int ticketNumber= 0;
                    // Every stored ticket is scanned: no active ticket leaves pendingData null,
                    // one supplies its signed data (the single-ride variant when that ride is
                    // active), and a second replaces it with the fixed error payload.
                    for (PurchasedTicket ticket: ticketList){
                        if (ticket.getTicketState()== PurchasedTicket.TicketStateEnum.ACTIVE){
                            if (++ticketNumber > 1){
                                //Più biglietti attivi: si invia un codice di errore
                                pendingData = "EEEBAQcwMDAwMDAzAgYwMDAwMDUDAQIEASgFAQEGARIHAQgLBzAw".getBytes();
                            } else {
                                if (ticket.isSingleMetroRide() && ticket.isSingleRideActive()) {
                                    Log.i("TicketAppyHCE", "IS SINGLE RIDE ACTIVE");
                                    pendingData = ticket.getSignedTicketDataForSingleRide().getBytes();
                                } else {
                                    Log.i("TicketAppyHCE", "IS NOT SINGLE RIDE ACTIVE");
                                    pendingData = ticket.getSignedTicketData().getBytes();
                                }
                            }
                        }

                    }
                }catch (Exception e){
                    // A failure while reading is logged and not rethrown; any payload set before
                    // it is still served.
                    Log.e("TicketAppyHCE", "Error while reading stored tickets", e);
                }
            }
            // Slicing traced: 300 pending bytes with block size 250 give 250 bytes + 9000, then 50
            // bytes + 9000, then an empty array remains, so later reads return a bare 9000 until
            // the next SELECT.
            if (pendingData != null) {
                int size = Math.min(blockSize, pendingData.length);
                byte[] response = Arrays.copyOfRange(pendingData, 0, size);
                pendingData = Arrays.copyOfRange(pendingData, size, pendingData.length);
                Log.i("TicketAppyHCE", "Sending qr code: " + response.length + " bytes");

                return concatBytes(response, statusSuccess);
            }
        }
        return statusFailure;
    }

    @Override
    public void onDeactivated(int reason) {

    }
}
