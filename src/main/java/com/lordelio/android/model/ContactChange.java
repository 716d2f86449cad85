/*
 * Keeps three SQLite-backed lists used by contact syncing. Delete and Insert each hold a unique
 * set of contact ids and hand them out in batches of BATCH_LIMIT ordered by id. Unsupported holds
 * phone numbers whose rows are to be purged from the contacts table. A sync pass reads a batch
 * with getContactBatchForSyncing and afterwards removes it with deletePreviousBatch. Both use the
 * same order and limit, so they pick the same ids unless a lower-sorting id is tracked in between.
 * Repeated ids or numbers are silently dropped by CONFLICT_IGNORE on the UNIQUE columns.
 */
package com.lordelio.android.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class ContactChange {

    /**
     * Shared by all batch queries; for example, 45 tracked ids take three passes of 20, 20 and 5.
     */
    private static int BATCH_LIMIT = 20;

    public static class Delete {

        public static String DB_TABLE = "sync_deletes";
        public static String COLUMN_CID = "contact_id";

        /**
         * The UNIQUE constraint is what lets trackContactId ignore a repeated id instead of adding
         * a second row.
         */
        public static String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + Delete.DB_TABLE + "( _id integer primary key autoincrement, "
                                          + Delete.COLUMN_CID + " TEXT NOT NULL UNIQUE);";

        public static void trackContactId(SQLiteDatabase db,String contact_id){

            ContentValues values = new ContentValues();
            values.put(COLUMN_CID,contact_id);

            // ignore if a contact_id already exists
            db.insertWithOnConflict(DB_TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);

        }

        public static Cursor getContactBatchForSyncing(SQLiteDatabase db){

            // Returns only the contact_id column, with the limit passed as the string "20".
            return db.query(
                    DB_TABLE,
                    new String[] { COLUMN_CID },
                    null,
                    null,
                    null,
                    null,
                    // the same batch that deletePreviousBatch removes
                    COLUMN_CID + " ASC",
                    "" + BATCH_LIMIT
            );

        }

        public static void deletePreviousBatch(SQLiteDatabase db){

            // Any SQL error is caught and discarded, so the caller cannot tell whether the batch
            // was removed.
            try{

                // contact_id is TEXT, so ordering is lexical: "10" sorts before "9", and batches
                // follow that order rather than numeric order.
                String statement = "" +
                        "DELETE FROM " + DB_TABLE + " WHERE " + COLUMN_CID + " IN ( " +
                        "SELECT " + COLUMN_CID + " FROM " + DB_TABLE + " " +
                        "ORDER BY " + COLUMN_CID + " ASC LIMIT " + BATCH_LIMIT + ")";

                //No effect if the table was freshly created
                db.execSQL(statement);

            }catch(Exception error){

            }

        }

    }

    public static class Insert {

        public static String DB_TABLE = "sync_inserts";
        public static String COLUMN_CID = "contact_id";

        public static String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + Insert.DB_TABLE + "( _id integer primary key autoincrement, "
                                          + Insert.COLUMN_CID + " TEXT NOT NULL UNIQUE);";

        /**
         * Unlike the Delete version, this has no try block, so SQL errors reach the caller.
         */
        public static void deletePreviousBatch(SQLiteDatabase db){

            String statement = "" +
                    "DELETE FROM " + DB_TABLE + " WHERE " + COLUMN_CID + " IN ( " +
                    "SELECT " + COLUMN_CID + " FROM " + DB_TABLE + " " +
                    "ORDER BY " + COLUMN_CID + " ASC LIMIT " + BATCH_LIMIT + ")";
            //No effect if the table was freshly created
            db.execSQL(statement);

        }

        public static void trackContactId(SQLiteDatabase db, String contact_id){

            ContentValues values = new ContentValues();
            values.put(COLUMN_CID, contact_id);

            // ignore if a contact_id already exists
            db.insertWithOnConflict(DB_TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);

        }

        /**
         * Removes one id from the queue; the ids after it move up, so the next batch starts one id
         * later.
         */
        public static void deleteContactId(SQLiteDatabase db,String contact_id){
            db.delete(DB_TABLE, COLUMN_CID + " = ?", new String[] { contact_id });
        }

        public static Cursor getContactBatchForSyncing(SQLiteDatabase db){

            // contacts whose ids are in the next batch of tracked inserts, each contact's rows
            // next to each other
            return db.rawQuery("" +

                            "SELECT * FROM " + Contact.DB_TABLE +
                            " WHERE " + Contact.COLUMN_CID + " IN ( " +
                            "SELECT " + COLUMN_CID + " FROM " + DB_TABLE + " " +
                            "ORDER BY " + COLUMN_CID + " ASC LIMIT " + BATCH_LIMIT + ")" +
                            " ORDER BY " + Contact.COLUMN_CID + ", rowid"

                    , null);

        }

    }

    public static class Unsupported {

        public static String DB_TABLE = "unsupported_contacts";
        public static String COLUMN_NUMBER = "phone_number";

        public static String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + Unsupported.DB_TABLE + "( _id integer primary key autoincrement, "
                                          + Unsupported.COLUMN_NUMBER + " TEXT NOT NULL UNIQUE);";

        public static void trackNumberAsUnsupported(SQLiteDatabase db,String raw_number){

            // Errors are printed and swallowed, so a failed insert leaves the caller unaware.
            try{

                ContentValues values = new ContentValues();
                values.put(COLUMN_NUMBER,raw_number);

                // ignore if the number already exists
                db.insertWithOnConflict(DB_TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);

            }catch(Exception error){
                error.printStackTrace();
            }


        }

        public static void deleteNumbersFromContacts(SQLiteDatabase db){

            try {

                // Matching is exact string equality on the raw number, so "+1555" does not remove
                // a row stored as "1555".
                String statement = "" +
                        "DELETE FROM " + Contact.DB_TABLE + " WHERE " + Contact.COLUMN_TEL_RAW + " IN ( " +
                        "SELECT " + COLUMN_NUMBER + " FROM " + DB_TABLE + ")";

                //No effect if the table was freshly created
                db.execSQL(statement);

            }catch(Exception error){
            }

        }

        /**
         * deleteNumbersFromContacts never empties this table; numbers stay listed until clear is
         * called.
         */
        public static void clear(SQLiteDatabase db){
            db.execSQL("DELETE FROM " + DB_TABLE);
        }


    }

}
