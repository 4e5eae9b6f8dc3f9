/*
 * Defines the app's SQLite schema. onCreate builds the ammo catalogue, price snapshots indexed by
 * ammo and time, open positions and closed trades. onUpgrade only adds the closed trades table
 * when an older database lacks it. Raising DB_VERSION is what makes SQLiteOpenHelper call
 * onUpgrade on existing installs.
 */
package com.bravania.app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * SQLite 表结构。
 */
public class DbHelper extends SQLiteOpenHelper {
    public static final String DB_NAME = "bravania_native.db";
    public static final int DB_VERSION = 2;

    public static final String T_AMMO = "ammo";
    public static final String T_CLOSED = "closed_trades";
    public static final String T_PRICE = "price_snapshot";
    public static final String T_POSITION = "position";

    public DbHelper(Context ctx) {
        // Holding the application context rather than the caller's keeps the helper from pinning a
        // shorter-lived context such as an activity.
        super(ctx.getApplicationContext(), DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // name is UNIQUE, so inserting a second ammo row with the same name fails unless the
        // insert resolves the conflict.
        db.execSQL("CREATE TABLE " + T_AMMO + " (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "name TEXT NOT NULL UNIQUE, " +
                "caliber TEXT, " +
                "ref_price REAL NOT NULL DEFAULT 0, " +
                "updated_at INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE " + T_PRICE + " (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "ammo_id INTEGER NOT NULL, " +
                "price REAL NOT NULL, " +
                "ts INTEGER NOT NULL)");
        // The composite index serves lookups by ammo_id that are ordered or ranged by ts.
        db.execSQL("CREATE INDEX idx_price_ammo_ts ON " + T_PRICE + "(ammo_id, ts)");
        // ref_price defaults to 0, the value PortfolioCalculator treats as no reference price;
        // target_rate defaults to 0.15.
        db.execSQL("CREATE TABLE " + T_POSITION + " (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "ammo_id INTEGER NOT NULL, " +
                "name TEXT, " +
                "caliber TEXT, " +
                "buy_price REAL NOT NULL, " +
                "qty INTEGER NOT NULL, " +
                "qty_per_group INTEGER NOT NULL DEFAULT 1, " +
                "ref_price REAL NOT NULL DEFAULT 0, " +
                "target_rate REAL NOT NULL DEFAULT 0.15, " +
                "buy_ts INTEGER NOT NULL, " +
                "status INTEGER NOT NULL DEFAULT 0)");
        // The table name is spelled out here instead of using T_CLOSED. Both must stay equal, and
        // this column list must match the one in onUpgrade.
        db.execSQL("CREATE TABLE closed_trades (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "position_id INTEGER NOT NULL, " +
                "name TEXT, " +
                "qty INTEGER NOT NULL, " +
                "buy_price REAL NOT NULL, " +
                "sell_price REAL NOT NULL, " +
                "reference_price REAL NOT NULL, " +
                "net_per_round REAL NOT NULL, " +
                "profit_total REAL NOT NULL, " +
                "sold_ts INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // IF NOT EXISTS lets this run from any older version without failing when the table
        // already exists. The other three tables are left as they are, so changing their columns
        // needs its own statements here.
        db.execSQL("CREATE TABLE IF NOT EXISTS closed_trades (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "position_id INTEGER NOT NULL, " +
                "name TEXT, " +
                "qty INTEGER NOT NULL, " +
                "buy_price REAL NOT NULL, " +
                "sell_price REAL NOT NULL, " +
                "reference_price REAL NOT NULL, " +
                "net_per_round REAL NOT NULL, " +
                "profit_total REAL NOT NULL, " +
                "sold_ts INTEGER NOT NULL)");
    }
}
