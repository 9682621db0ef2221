package ticketing;

import android.content.Context;
import android.util.Base64;

import app.db.DatabaseHelper;
import app.secure.CryptoUtils;

import exceptions.NoPrivateKeyException;
import exceptions.SDKNotInitializedException;
import exceptions.TicketCanNotBeSignedException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SignatureException;
import java.util.Date;
import java.util.List;

import modules.ticketManagerModule.TicketData.Field;
import modules.ticketManagerModule.TicketData.PurchasedTicket;

/**
 * Builds the signed data a ticket shows to a validator (NFC, QR): the ticket's fields as Field
 * encodes them (numbers as UINT, text as STRING) or, for a ticket that carries server data instead
 * of fields, that text; then its activation, expiry and ride activation dates as DATETIME fields
 * (seconds since 1970, only those set); then the signature of all of it, made with the stored
 * private key as RequestSigner makes it, as a BLOB field. The whole is returned as Base64.
 */
public abstract class TicketSigner {

    public static final int ACTIVATION_FIELD_ID = 0x20;
    public static final int EXPIRY_FIELD_ID = 0x21;
    public static final int SINGLE_RIDE_FIELD_ID = 0x22;
    public static final int TRAIN_SINGLE_RIDE_FIELD_ID = 0x23;
    public static final int SIGNATURE_FIELD_ID = 0x7F;

    public static String sign(List<Field> fields, String template, PurchasedTicket ticket, Context context)
            throws SDKNotInitializedException, NoPrivateKeyException, TicketCanNotBeSignedException, IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        if (fields != null) {
            for (Field field : fields) {
                data.write(field.encode(field.getFieldType()));
            }
        } else if (template != null) {
            data.write(template.getBytes(StandardCharsets.UTF_8));
        } else {
            throw new TicketCanNotBeSignedException("it carries no data");
        }
        writeDate(data, ACTIVATION_FIELD_ID, ticket.getActivationTimeForQR());
        writeDate(data, EXPIRY_FIELD_ID, ticket.getExpireDate());
        writeDate(data, SINGLE_RIDE_FIELD_ID, ticket.getSingleRideActivationDateForQR());
        writeDate(data, TRAIN_SINGLE_RIDE_FIELD_ID, ticket.getTrainSingleRideActivationDateForQR());

        // RequestSigner only logs a missing key: look for it first
        CryptoUtils.readPrivateKeyData(DatabaseHelper.getInstance(context));
        try {
            String signature = new RequestSigner(context).sign(data.toByteArray());
            data.write(new Field(SIGNATURE_FIELD_ID, signature).encode(Field.FieldType.BLOB));
        } catch (SignatureException e) {
            throw new TicketCanNotBeSignedException(e.getMessage());
        }
        return Base64.encodeToString(data.toByteArray(), Base64.NO_WRAP);
    }

    private static void writeDate(ByteArrayOutputStream data, int fieldId, Date date) throws IOException {
        if (date != null) {
            data.write(new Field(fieldId, date.getTime() / 1000).encode(Field.FieldType.DATETIME));
        }
    }
}
