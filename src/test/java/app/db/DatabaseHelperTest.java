/*
 * Each test writes a plain SQLite file in an older layout, starts the SDK with
 * APIProvider.initAndUpdate, then reads back through DatabaseHelper. This checks that the upgrade,
 * the pass-phrase migration or the export of a legacy file kept the rows. The files go to the
 * application's database path, where the SDK looks for them.
 */
package app.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;

import app.secure.CryptoUtils;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sdk.APIProvider;

/**
 * The SDK's database as the start opens it: files of earlier versions are upgraded, exported or
 * rekeyed, and their rows kept.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Creates the file with the given statements and user version, then closes it so that the SDK
     * opens it itself. The returned handle is already closed.
     */
    private android.database.sqlite.SQLiteDatabase create(String name, int version, String... sql) {
        File file = app.getDatabasePath(name);
        // The database folder may not exist yet in a fresh test application.
        file.getParentFile().mkdirs();
        android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, null);
        for (String statement : sql) db.execSQL(statement);
        db.setVersion(version);
        db.close();
        return db;
    }

    /**
     * This is the name the SDK opens for the current layout; the legacy test uses another hashed
     * name.
     */
    private static final String DATABASE = CryptoUtils.sha1Hex("mticketingsdk-crypt4") + "4.db";
    private static final String KEY_TABLE = "CREATE TABLE PrivateKey (PrivateKey_ClientPrivateKey TEXT PRIMARY KEY, PrivateKey_KeyId INTEGER)";
    private static final String KEY_ROW = "INSERT INTO PrivateKey VALUES ('stored-key', 3)";

    @Test
    public void versionSixIsUpgradedWithItsRows() {
        create(DATABASE, 6,
                "CREATE TABLE Purchased_Tickets (Purchased_Tickets_PurchasedTicketId INTEGER PRIMARY KEY, Purchased_Tickets_TicketState INTEGER NOT NULL, Purchased_Tickets_TicketTypeName TEXT)",
                "INSERT INTO Purchased_Tickets VALUES (5, 0, 'Daily')",
                "CREATE TABLE Offline_Activated_Tickets (Offline_Activated_Tickets_PurchasedTicketId INTEGER PRIMARY KEY, Offline_Activated_Tickets_ActivatedDate INTEGER)",
                "INSERT INTO Offline_Activated_Tickets VALUES (5, 1000)");

        APIProvider.initAndUpdate(app, "reseller-7", "key-7", null);

        DatabaseHelper db = DatabaseHelper.getInstance(app);
        Cursor tickets = db.queryTable("Purchased_Tickets");
        assertTrue(tickets.moveToFirst());
        assertEquals("Daily", tickets.getString(tickets.getColumnIndex("Purchased_Tickets_TicketTypeName")));
        // getColumnIndex returns -1 for a missing column, so this proves the upgrade added
        // TransferStatus while keeping the row.
        assertTrue(tickets.getColumnIndex("Purchased_Tickets_TransferStatus") >= 0);
        tickets.close();
        Cursor activations = db.queryTable("Offline_Activated_Tickets");
        assertTrue(activations.moveToFirst());
        assertEquals(1000, activations.getLong(activations.getColumnIndex("Offline_Activated_Tickets_ActivatedDate")));
        // The same check for the activation table: the old value 1000 is kept and the new train
        // column is added.
        assertTrue(activations.getColumnIndex("Offline_Activated_Tickets_TrainSingleRideActivationDate") >= 0);
        activations.close();
    }

    @Test
    public void aPlainPassPhraseIsReplacedByAnEncryptedOne() {
        create(DATABASE, 7, KEY_TABLE, KEY_ROW);
        PreferenceStore store = PreferenceStore.getInstance(app);
        // A pass phrase stored unencrypted under the plain key is what starts the migration.
        store.putString(CryptoUtils.Keys.dbPassPhraseKeyName, "plain-phrase");

        APIProvider.initAndUpdate(app, "reseller-7", "key-7", null);

        assertFalse(CryptoUtils.isPassPhraseMigrationNeeded(store));
        String phrase = CryptoUtils.getEncryptedPassPhrase(store, app);
        assertEquals(40, phrase.length());
        // The phrase returned is 40 characters long and differs from the stored encrypted value,
        // so the store does not hold the phrase itself.
        assertNotEquals(phrase, store.getString(CryptoUtils.Keys.encryptedDbPassPhraseKeyName, null));
        // Reading the key row through the migrated phrase shows that the data survived the rekey.
        assertEquals("stored-key", CryptoUtils.readPrivateKeyData(DatabaseHelper.getInstance(app)));
    }

    @Test
    public void aLegacyFileIsExportedToTheNewOne() {
        create(CryptoUtils.sha1Hex("mticketingsdk44") + ".db", 5, KEY_TABLE, KEY_ROW);

        APIProvider.initAndUpdate(app, "reseller-7", "key-7", null);

        assertEquals("stored-key", CryptoUtils.readPrivateKeyData(DatabaseHelper.getInstance(app)));
        // After the export, the version 5 file under the old name is gone.
        assertFalse(app.getDatabasePath(CryptoUtils.sha1Hex("mticketingsdk44") + ".db").exists());
    }
}
