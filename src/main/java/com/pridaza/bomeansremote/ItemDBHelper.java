/*
 * SQLiteOpenHelper for DOKON.db, which holds three tables: FavoritesRemote, FavoritesWifi and
 * ACstatus, each keyed by an integer _id. onCreate runs on the first open of a new file. Any
 * version change that reaches onUpgrade drops all three tables and rebuilds them, so the rows
 * stored before are lost.
 */
package com.pridaza.bomeansremote;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ItemDBHelper extends SQLiteOpenHelper {

    /**
     * onUpgrade drops the tables named in these three fields. The public *_Columns constants match
     * the FavoritesRemote column names.
     */
    final String FavRemote = "FavoritesRemote";
    final String Favwifi = "FavoritesWifi";
    final String ACstatus= "ACstatus";
    public static final String DATABASE_NAME = "DOKON.db";
    public static final String Name_Columns = "RemoteName";
    public static final String type_Columns = "type";
    public static final String Remote_Columns = "Remote";
    public static final String brandID_Columns = "brandID";





    /**
     * The name argument is ignored and DATABASE_NAME is always used. Raising version makes
     * onUpgrade run.
     */
    public ItemDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, DATABASE_NAME, factory, version);
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
         // IF NOT EXISTS lets onUpgrade call this method again after dropping the tables.
         db.execSQL("CREATE TABLE IF NOT EXISTS FavoritesRemote"+
                 "(_id INTEGER PRIMARY KEY ,"+
                 "RemoteName TEXT, "+
                 "type TEXT," +
                 "brandID TEXT," +
                 "Remote TEXT"+
                 " )");
        db.execSQL("CREATE TABLE IF NOT EXISTS FavoritesWifi"+
                "(_id INTEGER PRIMARY KEY ,"+
                "Wifiname TEXT,"+
                "Wifimac TEXT,"+
                "Wifiip TEXT,"+
                "Wifiinfo TEXT,"+
                "Wifionline TEXT,"+
                "Wifiset TEXT"+
                ")");
        db.execSQL("CREATE TABLE IF NOT EXISTS ACstatus"+
                "(_id INTEGER PRIMARY KEY ,"+
                "brand TEXT,"+
                "remote TEXT,"+
                "mode BLOB"+
                ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int i, int i1) {

        // The version numbers passed in are not checked, and plain DROP TABLE needs each of the
        // three tables to exist or execSQL throws.
        db.execSQL("DROP TABLE "  +FavRemote);
        db.execSQL("DROP TABLE "  +Favwifi);
        db.execSQL("DROP TABLE "  +ACstatus);
        onCreate(db);
    }



}
