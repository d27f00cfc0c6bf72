/*
 * Creates one of three single-column tables, chosen by tableKind: books for 0, hosts for 1 and
 * links for any other value. Each table has an AUTOINCREMENT _id and a non-null line of serialized
 * text, which is the layout DatabaseWriteThread writes.
 */
package app.download2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class StorageDbHelper extends SQLiteOpenHelper {

    /**
     * Fixed at construction and read by both callbacks, so a helper instance only ever creates its
     * own table.
     */
    public final int tableKind;

    public StorageDbHelper(Context context, String name, SQLiteDatabase.CursorFactory cursorFactory, int version, int tableKind) {
        super(context, name, cursorFactory, version);
        this.tableKind = tableKind;
    }

    @Override // android.database.sqlite.SQLiteOpenHelper
    public final void onCreate(SQLiteDatabase database) {
        switch (this.tableKind) {
            case 0:
                database.execSQL("CREATE TABLE IF NOT EXISTS books (_id INTEGER PRIMARY KEY AUTOINCREMENT, line TEXT NOT NULL);");
                break;
            case 1:
                database.execSQL("CREATE TABLE IF NOT EXISTS hosts (_id INTEGER PRIMARY KEY AUTOINCREMENT, line TEXT NOT NULL);");
                break;
            default:
                database.execSQL("CREATE TABLE IF NOT EXISTS links (_id INTEGER PRIMARY KEY AUTOINCREMENT, line TEXT NOT NULL);");
                break;
        }
    }

    @Override // android.database.sqlite.SQLiteOpenHelper
    public final void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        switch (this.tableKind) {
            case 0:
                onCreate(database);
                break;
            case 1:
                onCreate(database);
                break;
            default:
                onCreate(database);
                break;
        }
    }
}
