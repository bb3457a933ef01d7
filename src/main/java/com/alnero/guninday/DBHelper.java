/*
 * Keeps a local SQLite table, mytable, from whose txt column the polling service reads a user id.
 * onCreate creates the table only when it is absent, and onUpgrade drops it, losing every row,
 * before creating it again.
 */
package com.alnero.guninday;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {

  public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
    super(context, name, factory, version);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    db.execSQL("CREATE TABLE if not exists mytable (_id integer primary key autoincrement,txt user_id);");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    db.execSQL("DROP TABLE if exists mytable");
    onCreate(db);
  }

}
