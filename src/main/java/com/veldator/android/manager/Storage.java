/*
 * Keeps small local state: per-match message drafts, one-time education flags, JSON snapshots of
 * objects, a push token, and a SQLite table of recorded coordinates. startup opens three
 * SharedPreferences files and the database helper, and the accessors depend on those fields.
 * Coordinate calls pass straight to the nested Sql helper, which opens the database on demand
 * through getReadableDatabase or getWritableDatabase. Writes use commit, so they complete
 * synchronously on the calling thread.
 */
package com.veldator.android.manager;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.veldator.android.App;
import com.veldator.android.model.Coord;
import com.veldator.android.model.MatchMessage;

@SuppressLint("ApplySharedPref")
@SuppressWarnings("WeakerAccess")
public class Storage extends App.Manager {
    private SharedPreferences preferences;
    private SharedPreferences matchesTexts;
    private SharedPreferences education;

    private Sql sql;

    @Override protected void startup(Context context) {
        this.preferences = context.getSharedPreferences("main", Context.MODE_PRIVATE);
        this.matchesTexts = context.getSharedPreferences("matches_textes", Context.MODE_PRIVATE);
        this.education = context.getSharedPreferences("education", Context.MODE_PRIVATE);
        this.sql = new Sql(context);

        int appVersion = App.versionCode();
        // A stored version lower than the running one wipes the main preferences, including saved
        // snapshots and the push token. For example, stored 41 with app 42 clears everything and
        // writes 42. On first run the default of -1 is always lower.
        if(this.preferences.getInt("version", -1) < appVersion) {
            this.preferences.edit().clear().putInt("version", appVersion).commit();
        }
    }

    /**
     * Drafts, main preferences and stored coordinates are wiped here, and the coordinate database
     * closed. The education flags stay on disk; only the reference is dropped.
     */
    @Override protected void shutdown(Context context) {
        this.matchesTexts.edit().clear().commit();
        this.matchesTexts = null;
        this.preferences.edit().clear().commit();
        this.preferences = null;
        this.sql.clear();
        this.sql.close();
        this.sql = null;
        this.education = null;
    }





    /**
     * Drafts are stored under "m_" plus the match id, so match 12 uses "m_12". Null means no
     * draft.
     */
    public String matchMessageText(int matchId) {
        return this.matchesTexts.getString("m_"+matchId, null);
    }
    void matchMessageTextDelete(int matchId) {
        this.matchesTexts.edit().remove("m_"+matchId).commit();
    }
    public void matchMessageText(int matchId, String text) {
        // A null or empty text removes the key instead of storing an empty string.
        if(TextUtils.isEmpty(text))
            matchMessageTextDelete(matchId);
        else
            this.matchesTexts.edit().putString("m_"+matchId, text).commit();
    }

    public boolean tips(int tipId) { return this.education.getBoolean("tid_"+tipId, false); }
    public void tipDone(int tipId) { this.education.edit().putBoolean("tid_"+tipId, true).commit(); }
    public boolean intro() { return this.education.getBoolean("intro", false); }
    public void introDone() { this.education.edit().putBoolean("intro", true).commit(); }
    public boolean genderAbilities() { return this.education.getBoolean("gender_abilities", false); }
    public void genderAbilitiesDone() { this.education.edit().putBoolean("gender_abilities", true).commit(); }


    /**
     * Snapshots are keyed by simple class name, so two classes with the same simple name share one
     * slot.
     */
    private String key(Class sourceClass) { return sourceClass.getSimpleName(); }

    void fcmSave(String token) { this.preferences.edit().putString("fcm", token).commit(); }
    String fcmLoad() { return this.preferences.getString("fcm", null); }


    void save(Object o) {
        // A null object is ignored, and whatever was saved before stays.
        if(o == null) return;
        String key = key(o.getClass());
        String value = Api.gson.toJson(o);
        this.preferences.edit().putString(key, value).commit();
    }

    <T> T load(Class<T> classOfT) {
        String json = this.preferences.getString(key(classOfT), null);
        // Null when nothing was saved for this class or after a version reset.
        if(json == null) return null;
        return Api.gson.fromJson(json, classOfT);
    }


    void coordSave(Coord.Detailed d) {
        this.sql.save(d);
    }
    void coordsDeleteOld(long older) { this.sql.coordsDeleteOld(older); }
    void coordsDelete(Coord.Detailed[] coords) { this.sql.delete(coords); }
    int coordsCount() { return this.sql.coordCount(); }
    long coordOlder() { return this.sql.coordOlder(); }
    long coordNewer() { return this.sql.coordNewer(); }
    Coord.Detailed[] coordsLoad() { return this.sql.coordsLoad(); }
    void coordsDeleteAll() { this.sql.coordsDeleteAll(); }


    void matchMessageSave(MatchMessage m) {
    }


    /**
     * Version 2 of main.db, holding only the coords table.
     */
    private static class Sql extends SQLiteOpenHelper {
        private Sql(Context c) {
            super(c, "main.db", null, 2);
        }

        @Override public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE coords(id INTEGER PRIMARY KEY AUTOINCREMENT,created_at LONG,lat FLOAT,lon FLOAT,alt FLOAT,hacc FLOAT,vacc FLOAT,speed FLOAT);");
        }

        /**
         * Any version change drops the tables and recreates the schema rather than migrating, so
         * stored coordinates are discarded.
         */
        @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE coords;");
            db.execSQL("DROP TABLE match_messages;");
            onCreate(db);
        }

        private void save(Coord.Detailed d) {
            ContentValues cv = new ContentValues();
            cv.put("created_at", d.getCreatedAt());
            cv.put("lat", d.lat);
            cv.put("lon", d.lon);
            cv.put("alt", d.alt);
            cv.put("hacc", d.hacc);
            cv.put("vacc", d.vacc);
            cv.put("speed", d.speed);
            getWritableDatabase().insert("coords", null, cv);
        }

        private int coordCount() {
            // COUNT(lat) counts only rows whose lat is not NULL.
            Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(lat) FROM coords;", new String[] {});
            try {
                c.moveToNext();
                return c.getInt(0);
            } finally {
                c.close();
            }
        }
        private long coordOlder() {
            Cursor c = getReadableDatabase().rawQuery("SELECT MIN(created_at) FROM coords;", new String[] {});
            try {
                c.moveToNext();
                return c.getLong(0);
            } finally {
                c.close();
            }
        }
        private long coordNewer() {
            Cursor c = getReadableDatabase().rawQuery("SELECT MAX(created_at) FROM coords;", new String[] {});
            try {
                c.moveToNext();
                return c.getLong(0);
            } finally {
                c.close();
            }
        }

        private void coordsDeleteOld(long older) {
            // The comparison is strict. With older=1000, a row at 999 is deleted and a row at 1000
            // is kept.
            getWritableDatabase().delete("coords", "created_at<?", new String[] { String.valueOf(older) });
        }
        private void delete(Coord.Detailed[] d) {
            // Builds a comma list from the numeric ids. For ids 3, 5 and 9 the clause becomes "id
            // IN (3,5,9)".
            StringBuilder ids = new StringBuilder(100);
            for(Coord.Detailed x : d) {
                if(ids.length() != 0) ids.append(',');
                ids.append(x.getId());
            }
            getWritableDatabase().delete("coords", "id IN ("+ids+")", new String[]{});
        }

        private void coordsDeleteAll() { coordsDeleteAll(getWritableDatabase()); }
        private void coordsDeleteAll(SQLiteDatabase db) {
            db.execSQL("DELETE FROM coords;");
        }

        private Coord.Detailed[] coordsLoad() {
            // Returns at most 50 rows, oldest first. Deleting a loaded batch by id with delete()
            // makes the next call return the following rows.
            Cursor c = getReadableDatabase().rawQuery("SELECT id,lat,lon,alt,hacc,vacc,speed,created_at FROM coords ORDER BY created_at ASC LIMIT 50;", new String[] {});
            try {
                // The array is sized from the cursor count, so each loop step has a row to move
                // to.
                Coord.Detailed[] out = new Coord.Detailed[c.getCount()];
                for(int i = 0; i < out.length; i++) {
                    c.moveToNext();
                    // Column indexes follow the SELECT order: 0 is id, 1 to 6 are lat through
                    // speed, and 7 is created_at.
                    Coord.Detailed d = new Coord.Detailed(c.getDouble(1), c.getDouble(2), c.getDouble(3), c.getDouble(4), c.getDouble(5), c.getDouble(6), -1, null);
                    d.setId(c.getInt(0));
                    d.setCreatedAt(c.getLong(7));
                    out[i] = d;
                }
                return out;
            } finally {
                c.close();
            }
        }


        private void clear() { coordsDeleteAll(getWritableDatabase()); }

    }

}
