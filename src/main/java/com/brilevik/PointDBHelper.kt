/*
 * Keeps one row per point in a local SQLite table keyed by the point's id, with name, comment and
 * optional photo and video paths. One shared helper comes from getInstance, or from calling the
 * companion like a constructor. Reads map a row to PointData, saves insert or replace the whole
 * row, and deletes remove it by id. Tables from schema versions below 2 get the video column added
 * in onUpgrade.
 */
package com.brilevik

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class PointDBHelper private constructor(context: Context) :
    SQLiteOpenHelper(context.applicationContext, "points.db", null, 2) {

    private val TAG = "PointDBHelper"

    companion object {
        @Volatile private var instance: PointDBHelper? = null

        fun getInstance(context: Context): PointDBHelper {
            return instance ?: synchronized(this) {
                // The second check inside the lock means two threads that both pass the first
                // check still create only one helper.
                instance ?: PointDBHelper(context).also { instance = it }
            }
        }

        operator fun invoke(context: Context): PointDBHelper = getInstance(context)
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE points (id TEXT PRIMARY KEY, name TEXT, comment TEXT, photo_path TEXT, video_path TEXT)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) {
            try {
                db.execSQL("ALTER TABLE points ADD COLUMN video_path TEXT")
            } catch (e: Exception) {
                // A column that is already there is ignored. Any other failure is rethrown, so the
                // upgrade rolls back and runs again on the next open.
                if (e.message?.contains("duplicate column") != true) throw e
            }
        }
    }

    fun getPointData(pointId: String): PointData? {
        val db = readableDatabase
        val cursor = db.query("points", null, "id=?", arrayOf(pointId), null, null, null)
        // No matching row yields null; name and comment fall back to empty strings, while both
        // path columns stay null when unset.
        val pointData = if (cursor.moveToFirst()) {
            val id = cursor.getString(cursor.getColumnIndexOrThrow("id"))
            val name = cursor.getString(cursor.getColumnIndexOrThrow("name")) ?: ""
            val comment = cursor.getString(cursor.getColumnIndexOrThrow("comment")) ?: ""
            val photoPath = cursor.getString(cursor.getColumnIndexOrThrow("photo_path"))
            val videoPath = cursor.getString(cursor.getColumnIndexOrThrow("video_path"))
            PointData(id, name, comment, photoPath, videoPath)
        } else {
            null
        }
        cursor.close()
        return pointData
    }

    fun savePointData(pointData: PointData) {
        val db = writableDatabase
        val values = ContentValues().apply {
            put("id", pointData.pointId)
            put("name", pointData.name)
            put("comment", pointData.comment)
            put("photo_path", pointData.photoPath)
            put("video_path", pointData.videoPath)
        }
        // Replacing on conflict means saving an existing id overwrites every column, so null paths
        // in pointData clear the stored ones.
        db.insertWithOnConflict("points", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun deletePointData(pointId: String) {
        writableDatabase.delete("points", "id=?", arrayOf(pointId))
    }
}
