/*
 * Opens the purchase database at version 2, creating a single "unconsumed" table of auto-numbered
 * ids and unique tokens on first use; onUpgrade does nothing, so an existing database at a lower
 * version keeps its schema.
 */
package com.nordanix.plugins.ainapppurchase;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class InAppPurchaseOpenHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "AInAppPurchase.db";

	private static final int DATABASE_VERSION = 2;

	public InAppPurchaseOpenHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		StringBuffer statement = new StringBuffer();
		statement.append("CREATE TABLE unconsumed ");
		statement.append("(id INTEGER PRIMARY KEY AUTOINCREMENT, ");
		// UNIQUE rejects a second row carrying the same token.
		statement.append("token TEXT UNIQUE);");
		db.execSQL(statement.toString());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}
