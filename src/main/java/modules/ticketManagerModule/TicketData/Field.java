/*
 * Holds one ticket field, numeric or text, and encodes it for a given FieldType as an id byte, a
 * length byte and the payload. BLOB decodes Base64 text, UINT and DATETIME write minimal
 * big-endian bytes, and STRING writes UTF-8 text. Each part of the result is logged after
 * encoding.
 */
package modules.ticketManagerModule.TicketData;

import android.util.Base64;

import util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

public class Field {
    private int    fieldId;
    private long   numericValue;
    private String stringValue;

    public int getFieldId() {
	return fieldId;
    }

    public Field(int fieldId, long numericValue) {
	super();
	this.fieldId = fieldId;
	this.numericValue = numericValue;

    }

    public Field(int fieldId, String stringValue) {
	super();
	this.fieldId = fieldId;
	this.stringValue = stringValue;
    }

    /**
     * The id and the payload length are each written as one byte, so only their low 8 bits are
     * kept. For example, a UINT field with id 4 and value 300 encodes as 4, 2, 0x01, 0x2C.
     */
    public byte[] encode(FieldType fieldType) {
	ByteArrayOutputStream internalBaos = new ByteArrayOutputStream();
	Long toEncode = numericValue;
	byte[] encodedBytes = null;
	String output = null;
	internalBaos.write((byte) fieldId);

	switch (fieldType) {
	case BLOB:
	    encodedBytes = getBlobBytes();
	    output = stringValue;
	    break;
	case DATETIME:
	case UINT:
	    encodedBytes = getUintBytes();
	    output = toEncode + "";
	    break;
	case STRING:
	    encodedBytes = getStringBytes();
	    if (stringValue == null) {
		output = toEncode + "";
	    } else {
		output = stringValue;
	    }
	    break;
	}

	int ebs = encodedBytes.length;
	try {
	    internalBaos.write((byte) ebs);
	    internalBaos.write(encodedBytes);
	} catch (IOException ex) {
	    ex.printStackTrace();
	}

	byte[] data = internalBaos.toByteArray();
	// Logs the id, size and data once each, at positions 0, 1 and 2. An empty payload gives a
	// two-byte result, so the data line is never logged.
	for (int i = 0; i < data.length; i++) {
	    if (i == 0) {
		Logger.debug("id '" + fieldId + "': ");
	    }
	    if (i == 1) {
		Logger.debug("  size '" + ebs + "': ");
	    }
	    if (i == 2) {
		Logger.debug(" data: '" + output + "': ");
	    }
	}

	return internalBaos.toByteArray();
    }

    private byte[] getBlobBytes() {
	return Base64.decode(stringValue, Base64.NO_WRAP);
    }

    private byte[] getStringBytes() {
	// Fills stringValue from the number when it is absent, so afterwards getFieldType reports
	// STRING for this field.
	if (stringValue == null) {
	    stringValue = Long.toString(numericValue);
	}
	return stringValue.getBytes(Charset.forName("UTF-8"));
    }

    // big-endian bytes of the value without leading zero bytes
    private byte[] getUintBytes() {
	ByteArrayOutputStream baos = new ByteArrayOutputStream();
	byte[] bytes = new byte[8];
	int i = 0;
	long value = numericValue;
	// Only positive values produce bytes, so 0 gives an empty payload and a length byte of 0.
	while (value > 0) {
	    bytes[7 - i] = (byte) value;
	    value = value >> 8;
	    i++;
	}
	int start = 8 - i;
	for (int j = start; j < 8; j++) {
	    baos.write(bytes[j]);
	}
	return baos.toByteArray();
    }

    /**
     * UINT for a field made from a number, STRING for one made from text.
     */
    public FieldType getFieldType() {
	return stringValue == null ? FieldType.UINT : FieldType.STRING;
    }

    public enum FieldType {
	UINT, STRING, DATETIME, BLOB
    }
}
