/*
 * Wraps an SQLCipher-encrypted SQLite database behind one shared instance and offers insert,
 * update, delete and query helpers that build WHERE clauses from parallel column, value and
 * operator arrays. getInstance builds the helper once. If the stored pass phrase needs migrating,
 * the constructor first rekeys the existing database from the legacy pass phrase, then loads the
 * encrypted pass phrase into a static field that every open reads. Each getInstance call then
 * copies an unencrypted legacy file into the encrypted file when only the legacy file exists.
 * Upgrading to version 7 adds a column and rebuilds four tables, copying their rows back.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import exceptions.SDKNotInitializedException;

import java.io.File;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteOpenHelper;

import app.secure.CryptoUtils;
import util.Logger;

public class DatabaseHelper extends SQLiteOpenHelper {
  private static DatabaseHelper instance = null;
  /**
   * Shared by every open. loadLegacyPassPhrase and loadPassPhrase set it, and openWritableDatabase
   * and migrateToEncrypted read it.
   */
  private static String passPhrase;
  /**
   * The file name is the SHA-1 hex of a fixed string with "4" appended, and getDatabaseFileName
   * adds ".db". Changing either string points the helper at a different file and leaves existing
   * data behind.
   */
  private static final String databaseName =
      CryptoUtils.sha1Hex("mticketingsdk-crypt4") + "4";
  /**
   * Name of the unencrypted file that migrateToEncrypted copies from and then deletes.
   */
  private static final String legacyDatabaseName = CryptoUtils.sha1Hex("mticketingsdk44");
  /**
   * Connection reused by transactions, rekey and the upgrade helpers; it stays null until
   * cacheDatabase, beginTransaction or onUpgrade sets it.
   */
  private SQLiteDatabase database;
  private Context appContext;

  private DatabaseHelper(Context context) throws SDKNotInitializedException {
    // Version 7 matches the version migrateToEncrypted stamps on the exported file, so the helper
    // treats that file as current.
    super(context, getDatabaseFileName(context), null, 7);
    this.appContext = context;
    PreferenceStore source = PreferenceStore.getInstance(context);
    // The legacy pass phrase is loaded first so cacheDatabase can open the existing file, and only
    // then does rekey switch it to the encrypted pass phrase.
    if (CryptoUtils.isPassPhraseMigrationNeeded(source)) {
      {
        Logger.d(
            "DB Pass Phrase needs to be changed to an encrypted one. Changin DB Password ...");
        loadLegacyPassPhrase(context);
        // The native SQLCipher libraries must be loaded before the first open in cacheDatabase.
        SQLiteDatabase.loadLibs(context);
        cacheDatabase();
        String encryptedPassPhrase = CryptoUtils.getEncryptedPassPhrase(source, context);
        rekey(encryptedPassPhrase);
      }
    }
    // Runs on both paths, so passPhrase holds the encrypted pass phrase once the constructor
    // returns.
    loadPassPhrase(context);
  }

  private static String getLegacyDatabaseName(Context context) {
    return legacyDatabaseName + ".db";
  }

  private SQLiteDatabase getDatabase() {
    // The result is not stored. Only cacheDatabase, beginTransaction and onUpgrade set the field.
    return this.database == null ? openWritableDatabase() : database;
  }

  private void cacheDatabase() {
    this.database = getDatabase();
  }

  private void loadLegacyPassPhrase(Context context) throws SDKNotInitializedException {
    PreferenceStore source = PreferenceStore.getInstance(context);
    passPhrase = CryptoUtils.getDbPassPhrase(source, context);
  }

  private void deleteDatabaseFile(Context context) {
    // Called when opening fails or when rekey has no cached connection, so the next open creates
    // an empty database under passPhrase.
    File dbFile = context.getDatabasePath(getDatabaseFileName(context));
    dbFile.delete();
  }

  // Recreates the table with the given schema and copies its old rows back into it.
  private void migrateTable(String tableName, String tableCreateQuery) {
    // Existence is checked in the schema, so empty tables are recreated too.
    if (!this.tableDefined(tableName)) return;
    // The old rows are read through the cursor opened before the drop and reinserted after the
    // create. All of it commits only once markTransactionSuccessful is reached.
    this.beginTransaction();
    Cursor table = this.queryTable(tableName);
    Logger.d("records in old table " + table.getCount());
    ContentValues cv = new ContentValues();
    this.dropTable(this.getDatabase(), tableName);
    this.execute(tableCreateQuery);
    if (table.moveToFirst()) {
      do {
        cv.clear();
        // Every old column is put into the new row by name, so the new schema must keep each old
        // column name. Integers are copied as long, floats as float, and anything else as a
        // string; for example a row (5, "x") becomes {id=5L, name="x"}.
        for (int i = 0; i < table.getColumnCount(); i++) {
          if (table.getType(i) == Cursor.FIELD_TYPE_INTEGER) {
            cv.put(table.getColumnName(i), table.getLong(i));
          } else if (table.getType(i) == Cursor.FIELD_TYPE_FLOAT) {
            cv.put(table.getColumnName(i), table.getFloat(i));
          } else {
            cv.put(table.getColumnName(i), table.getString(i));
          }
        }
        // insert replaces on conflict, so a duplicate primary key overwrites the earlier row
        // instead of failing.
        this.insert(tableName, cv);
      } while (table.moveToNext());
    }
    table.close();
    this.markTransactionSuccessful();
    this.endTransaction();
  }

  /**
   * Runs only when the encrypted file is missing and the legacy file exists, so once the legacy
   * file is deleted, later calls from getInstance do nothing. The legacy file is opened with an
   * empty key, the encrypted file is attached under passPhrase, sqlcipher_export copies all
   * content, and the file is detached. It relies on passPhrase being loaded already, which
   * getInstance ensures by building the instance first.
   */
  static void migrateToEncrypted(Context context){
    SQLiteDatabase.loadLibs(context);
    File encryptedDBFile = context.getDatabasePath(getDatabaseFileName(context));
    File existingDBFile = context.getDatabasePath(getLegacyDatabaseName(context));
    if(!encryptedDBFile.exists() && existingDBFile.exists()){
      // Migrate to encrypted database
      SQLiteDatabase existingDB = SQLiteDatabase.openOrCreateDatabase(existingDBFile, "", null);

     existingDB.rawExecSQL(
          String.format(
              "ATTACH DATABASE '%s' AS encrypted KEY '%s';",
              encryptedDBFile.getAbsolutePath(), passPhrase));
     existingDB.rawExecSQL("SELECT sqlcipher_export('encrypted')");
     existingDB.rawExecSQL("DETACH DATABASE encrypted;");
     existingDB.close();
      // Set the database version for the encrypted DB.
      SQLiteDatabase encryptedDB =  SQLiteDatabase.openOrCreateDatabase(encryptedDBFile, passPhrase, null);
      // Stamping version 7 lets the next open through the helper skip onCreate and onUpgrade for
      // this file.
      encryptedDB.setVersion(7);
      encryptedDB.close();
      // The legacy file is deleted only after the export and close, which keeps the existence
      // check above false on later calls.
      existingDBFile.delete();
    }
  }

  /**
   * SQL errors are logged and swallowed, so callers of execute cannot tell whether a statement
   * ran.
   */
  private void execSafely(SQLiteDatabase database, String query) {
    try {
      database.execSQL(query);
    } catch (SQLiteException sqLiteException) {
      Logger.d("db error " + sqLiteException.getMessage());
    }
  }

  private static String getDatabaseFileName(Context context) {
    return databaseName + ".db";
  }

  private void loadPassPhrase(Context context) throws SDKNotInitializedException {
    PreferenceStore source = PreferenceStore.getInstance(context);
    passPhrase = CryptoUtils.getEncryptedPassPhrase(source, context);
  }

  /**
   * A null context raises SDKNotInitializedException. Every throwable, including the checked one
   * from the constructor, is rethrown unchanged through sneakyThrow without being declared. The
   * instance keeps the first context it was given.
   */
  public static DatabaseHelper getInstance(Context context) {
    try {
      if (context == null) {
        throw new SDKNotInitializedException();
      }
      if (instance == null) {
        instance = new DatabaseHelper(context);
      }
      migrateToEncrypted(context);
      return instance;
    } catch (Throwable throwable) {
      throw sneakyThrow(throwable);
    }
  }

  private void addTrainSingleRideColumn() {
    // tableExists is false for an empty table, so the column is added only when the table has at
    // least one row. The field database used here is the connection onUpgrade stored.
    if (!this.tableExists("Offline_Activated_Tickets")) return;
    database.execSQL(
        "ALTER TABLE Offline_Activated_Tickets ADD COLUMN Offline_Activated_Tickets_TrainSingleRideActivationDate INTEGER");
  }

  /**
   * Reads sqlite_master, so this is true even for an empty table, unlike tableExists.
   */
  private boolean tableDefined(String tableName) {
    Cursor table =
        this.getDatabase()
            .rawQuery(
                "SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?",
                new String[] {tableName});
    boolean result = table.moveToFirst();
    table.close();
    return result;
  }

  /**
   * True only when the table has at least one row. Both an empty table and a missing table, which
   * makes the query throw, give false.
   */
  public boolean tableExists(String tableName) {
    try {
      Cursor table = this.getDatabase().rawQuery("SELECT * FROM " + tableName, null);
      boolean result = table.moveToFirst();
      table.close();
      return result;
    } catch (SQLiteException e) {
      return false;
    }
  }

  public int insert(String tableName, ContentValues values) {
    SQLiteDatabase db = this.getDatabase();
    // The row id is narrowed to int; SQLite reports -1 when the insert fails.
    return (int) db.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE);
  }

  public int update(String tableName, ContentValues values, String conditions[], String conditionsValues[]) {
    SQLiteDatabase db = this.getDatabase();
    return this.updateWhere(db, values, tableName, conditions, conditionsValues, null);
  }

  public int delete(String tableName, String conditions[], String conditionsValues[], String operators[]) {
    SQLiteDatabase db = this.getDatabase();
    return this.deleteWhere(db, tableName, conditions, conditionsValues, operators);
  }

  public int updateWhere(
          SQLiteDatabase db,
          ContentValues values,
          String tableName,
          String whereColumns[],
          String whereValues[],
          String operators[]) {
    // Each column contributes "column = ?", or the column followed by its operator, and the parts
    // are joined with AND; columns {a, b} with null operators give "a = ? AND b = ?". whereValues
    // must give one value per placeholder, in order, and null columns leave the clause empty,
    // which matches every row.
    String whereClause = "";
    if (whereColumns != null) {
      for (int index = 0; index < whereColumns.length; index++) {
        whereClause +=
                operators == null ? whereColumns[index] + " = ?" : whereColumns[index] + operators[index];
        if (index + 1 != whereColumns.length) whereClause += " AND ";
      }
    }
    int result =
            db.updateWithOnConflict(
                    tableName, values, whereClause, whereValues, SQLiteDatabase.CONFLICT_REPLACE);
    return result;
  }

  public int deleteWhere(
          SQLiteDatabase db,
          String tableName,
          String whereColumns[],
          String whereValues[],
          String operators[]) {
    String whereClause = "";
    if (whereColumns != null) {
      for (int index = 0; index < whereColumns.length; index++) {
        whereClause +=
                (operators == null ? whereColumns[index] + " = ?" : whereColumns[index] + operators[index]);
        if (index + 1 != whereColumns.length) whereClause += " AND ";
      }
    }

    // deleteAll passes nulls here, so its empty clause deletes every row and the count of removed
    // rows is returned.
    return db.delete(tableName, whereClause, whereValues);
  }

  // @columns has the names of columns to be selected from the table
  // @tableName is the name of table
  // @whereColumns has the column names required for the WHERE statement
  // @whereValues is mapped to the @whereColumns such as WHERE whereColumns[0]=whereValues[0]
  // @operators is appended after each where column, e.g.
  // 1. like " = ?"
  // 2. or " > ?"
  // when null, " = ?" is used for every column
  public Cursor queryColumns(
      String columns,
      String tableName,
      String[] whereColumns,
      String[] whereValues,
      String[] operators) { // e.g. =, != , >=
    SQLiteDatabase db = this.getDatabase();
    // WHERE is added only for non-null whereColumns; column "price" with operator " > ?" gives
    // "SELECT * FROM t WHERE price > ?".
    String query = "SELECT " + columns + " FROM " + tableName;
    if (whereColumns != null) {
      query += " WHERE ";
      for (int i = 0; i < whereColumns.length; i++) {
        query +=
            (operators == null
                ? whereColumns[i] + " = ?"
                : whereColumns[i] + operators[i]);
        if (i + 1 != whereColumns.length) query += " AND ";
      }
    }
    return db.rawQuery(query, whereValues);
  }

  public Cursor queryAllWhere(String tableName, String[] whereColumns, String[] whereValues) {
    return this.queryColumns("*", tableName, whereColumns, whereValues, null);
  }

  public SQLiteDatabase openWritableDatabase() {
    // On any failure, the file is deleted and opened again with the same pass phrase, which yields
    // an empty database; a second failure propagates to the caller.
    try {
      return super.getWritableDatabase(passPhrase);
    } catch (Exception ex) {
      Logger.d("An error thrown while retrieving writable database. Deleting the database and trying again.");
      this.deleteDatabaseFile(appContext);
      return super.getWritableDatabase(passPhrase);
    }
  }

  public void rekey(String newPassPhrase){
    String sql = String.format("PRAGMA rekey = '%s';", newPassPhrase);
    if(this.database == null){
      this.deleteDatabaseFile(appContext);
      this.cacheDatabase();
    } else {
      this.database.execSQL(sql);
    }
  }

  public void dropTable(SQLiteDatabase db, String tableName) {
    String dropTableSql = "DROP TABLE IF EXISTS " + tableName;
    db.execSQL(dropTableSql);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    Logger.d("on creating db");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Storing the connection being upgraded lets the helpers below use it directly instead of
    // calling getWritableDatabase again.
    this.database = db;
    Logger.d("upgrading database version from " + oldVersion + " to " + newVersion);
    // The column is added before the rebuild, so the row copy below carries its values into the
    // new table.
    if (newVersion == 7) this.addTrainSingleRideColumn();
    // Each call rebuilds one table to the given schema and copies its rows back; tables not yet in
    // sqlite_master are skipped.
    this.migrateTable(
        "Purchased_Tickets",
        "CREATE TABLE Purchased_Tickets (Purchased_Tickets_PurchasedTicketId INTEGER PRIMARY KEY, Purchased_Tickets_TicketState INTEGER NOT NULL,Purchased_Tickets_TicketTypeId INTEGER, Purchased_Tickets_ConcessionId INTEGER, Purchased_Tickets_ActivatedDate INTEGER, Purchased_Tickets_ConcessionName TEXT, Purchased_Tickets_Fields TEXT, Purchased_Tickets_ServerData TEXT, Purchased_Tickets_IsActive BOOLEAN, Purchased_Tickets_Price INTEGER, Purchased_Tickets_PurchasedDate INTEGER, Purchased_Tickets_RouteName TEXT, Purchased_Tickets_TicketTypeDescription TEXT, Purchased_Tickets_TicketTypeName TEXT, Purchased_Tickets_ZoneName TEXT, Purchased_Tickets_StartDateTime INTEGER, Purchased_Tickets_EndDateTime INTEGER, Purchased_Tickets_PeriodOfValidity INTEGER, Purchased_Tickets_TimeOfValidity INTEGER, Purchased_Tickets_ExpiredDate INTEGER, Purchased_Tickets_Currency TEXT, Purchased_Tickets_TicketToken TEXT, Purchased_Tickets_ExpirationDays INTEGER,Purchased_Tickets_IsPersonalized INTEGER,Purchased_Tickets_IsSingleRide INTEGER,Purchased_Tickets_SingleRideActivationDate INTEGER,Purchased_Tickets_IsTrainSingleRide INTEGER,Purchased_Tickets_TrainSingleRideActivationDate INTEGER,Purchased_Tickets_SaleId INTEGER,Purchased_Tickets_TransferStatus INTEGER);");
    this.migrateTable(
        "Offline_Activated_Tickets",
        "CREATE TABLE Offline_Activated_Tickets (Offline_Activated_Tickets_PurchasedTicketId INTEGER PRIMARY KEY, Offline_Activated_Tickets_Latitude TEXT, Offline_Activated_Tickets_Longitude TEXT, Offline_Activated_Tickets_ExpiredDate INTEGER, Offline_Activated_Tickets_ActivatedDate INTEGER, Offline_Activated_Tickets_SingleRideActivationDate INTEGER, Offline_Activated_Tickets_TrainSingleRideActivationDate INTEGER);");
    this.migrateTable(
        "FPAnimations",
        "CREATE TABLE FPAnimations (FPAnimations_Id INTEGER PRIMARY KEY, FPAnimations_ColorCode INTEGER, FPAnimations_ShapeCode INTEGER, FPAnimations_Date INTEGER UNIQUE );");
    this.migrateTable(
        "PrivateKey",
        "CREATE TABLE PrivateKey (PrivateKey_ClientPrivateKey TEXT PRIMARY KEY, PrivateKey_KeyId INTEGER );");
  }

  public void execute(String query) {
    this.execSafely(this.getDatabase(), query);
  }

  public int deleteAll(String tableName) {
    return this.delete(tableName, null, null, null);
  }

  public void beginTransaction() {
    // Caching the connection makes markTransactionSuccessful and endTransaction act on the same
    // connection, so beginTransaction must run first.
    this.database = this.getDatabase();
    this.database.beginTransaction();
  }

  public void markTransactionSuccessful() {
    this.database.setTransactionSuccessful();
  }

  public void endTransaction() {
    if (this.database != null) this.database.endTransaction();
  }

  public void dropTableIfExists(String tableName) {
    SQLiteDatabase db = this.getDatabase();
    String dropTableSql = "DROP TABLE IF EXISTS " + tableName;
    db.execSQL(dropTableSql);
  }

  public Cursor queryTable(String tableName) {
    return this.queryColumns("*", tableName, null, null, null);
  }

  public Cursor queryAllWithOperators(
      String tableName, String[] whereColumns, String[] whereValues, String[] operators) {
    return this.queryColumns("*", tableName, whereColumns, whereValues, operators);
  }

  // Rethrows a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
    // At the call site T is inferred as RuntimeException and the unchecked cast has no effect at
    // runtime, so the original throwable propagates. The return type lets callers write "throw
    // sneakyThrow(...)".
    throw (T) throwable;
  }
}
