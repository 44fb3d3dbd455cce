package com.fennevio.ia.a.d.policy;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.fennevio.ia.db.upgrade.UpgradeCallback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class for creating database used by Protect Library. Upgrade calls are passed to the protection policy upgrade callback.
 *
 */

public class ProtectDbHelper extends SQLiteOpenHelper {

  private UpgradeCallback protectionPolicy = null;

  private static final Logger logger = LoggerFactory.getLogger(ProtectDbHelper.class);

  /**
   * The constructor sets up the helper.
   *
   * @param context
   *          The android Context
   *
   * @param dbName
   *          The name of the database.
   *
   * @param system
   *          The protectpolicy class instance used to upgrade the policy of the database.
   */
  public ProtectDbHelper(Context context, String dbName, UpgradeCallback system) {
    // Version 6 is the schema version. Raising it makes SQLiteOpenHelper call onUpgrade for
    // existing databases; a stored version above it reaches onDowngrade.
    super(context, dbName, null /* use default factory */ , 6);
    logger.debug("-->");
    this.protectionPolicy = system;
    logger.debug("--<");
  }

  /**
   * This is called when the database is first created.
   *
   * @param db
   *          The database passed down by SQLiteOpenHelper
   * @throws SQLException
   *           This is thrown by the database layer should anything go wrong with creating the tables.
   */
  @Override
  public void onCreate(SQLiteDatabase db) {
    if (logger.isDebugEnabled()) {
      logger.debug("-->");
      logger.debug("Creating new DB");
    }

    // SQLiteOpenHelper runs onCreate inside a transaction, so rethrowing a failure leaves no
    // partial schema and no version recorded.
    try {
      // This table holds the protection policies
      String create_stmt = "CREATE TABLE protectpolicy" + "(id INTEGER PRIMARY KEY AUTOINCREMENT," +
          "type BLOB," +
          "locktype BLOB)";
      db.execSQL(create_stmt + ";");
      // The CASCADE and RESTRICT actions in these tables take effect only on connections with
      // SQLite foreign key enforcement turned on.
      create_stmt = "CREATE TABLE protectparams" + "(id INTEGER," +
          "name VARCHAR(20)," +
          "value BLOB," +
          "type VARCHAR(10)," +
          "encoding VARCHAR(10)," +
          "protect INTEGER DEFAULT 1," +
          "FOREIGN KEY(id) REFERENCES protectpolicy(id) ON DELETE CASCADE" +
          ")";
      db.execSQL(create_stmt + ";");

      create_stmt = "CREATE TABLE lockparams" + "(id INTEGER," +
          "name VARCHAR(20)," +
          "value BLOB," +
          "type VARCHAR(10)," +
          "encoding VARCHAR(10)," +
          "protect INTEGER DEFAULT 1," +
          "FOREIGN KEY(id) REFERENCES protectpolicy(id) ON DELETE CASCADE" +
          ")";
      db.execSQL(create_stmt + ";");

      // RESTRICT keeps a protection policy from being deleted while a data item still points to
      // it. Each alias may appear on only one data item.
      create_stmt = "CREATE TABLE dataitem" +
          "(id INTEGER PRIMARY KEY AUTOINCREMENT," +
          "alias VARCHAR(20) UNIQUE," +
          "protectpolicyid INTEGER," +
          "value BLOB," +
          "FOREIGN KEY(protectpolicyid) REFERENCES protectpolicy(id) ON DELETE RESTRICT" + ")";
      db.execSQL(create_stmt + ";");
      // Unlike the policy and lock parameter tables, data item parameters default to protect 0.
      create_stmt = "CREATE TABLE dataitemparams" +
          "(id INTEGER," +
          "name VARCHAR(20)," +
          "value BLOB," +
          "type VARCHAR(10)," +
          "encoding VARCHAR(10)," +
          "protect INTEGER DEFAULT 0," +
          "FOREIGN KEY(id) REFERENCES dataitem(id) ON DELETE CASCADE" +
          ")";
      db.execSQL(create_stmt + ";");
    } catch (SQLException e) {
      logger.error("<-- SQLException: Cannot create tables", e);
      throw e;
    }
    // The count in this message matches the five CREATE statements above.
    logger.info("5 tables created");
    logger.debug("--<");
  }

  /**
   * This method is called by SQLiteOpenHelper should there be a delta in version numbers between the database and the required version.
   *
   * @param db
   *          The database.
   * @param oldVersion
   *          The version of the database
   * @param newVersion
   *          The new version of the database
   */
  @Override
  public void onUpgrade(SQLiteDatabase db,
                        int oldVersion,
                        int newVersion) {
    logger.debug("-->");
    logger.warn("Upgrading database from version " + oldVersion + " to "
        + newVersion);

    // Without a callback the upgrade changes nothing, yet SQLiteOpenHelper still records the new
    // version.
    if (this.protectionPolicy != null) {
      this.protectionPolicy.onUpgrade(db, oldVersion, newVersion);
    }
    logger.debug("--<");
  }

  /**
   * specifically catch downgrading. By default it is an error.
   */
  @Override
  public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // The base implementation throws, so opening a database stored with a version above 6 always
    // fails.
    super.onDowngrade(db, oldVersion, newVersion);
    logger.debug("-->");
    logger.warn("Downgrading database from version " + oldVersion + " to "
        + newVersion);
    logger.debug("--<");
  }

}
