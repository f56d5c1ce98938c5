/*
 * Keeps one SQLite table keyed by temp-file path, holding the bytes written and the total size of
 * each file, behind a single shared helper. open and close count users: the first open gets the
 * writable database and the last close shuts it. Every record method needs db, so it must run
 * between a caller's open and close. All methods are synchronized on the one instance.
 */
package io.dcloud.appstream.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The resume records of downloads, one row per temp file. Tasks on several threads share it:
 * each opens it before use and closes it after, and it closes when the last one does.
 */
public class DownloadDatabase extends SQLiteOpenHelper {
	private static DownloadDatabase sInstance;
	private SQLiteDatabase db;
	private int openCount = 0;

	private DownloadDatabase(Context context) {
		// The application context, so the singleton holds no activity.
		super(context.getApplicationContext(), "streamapp_download.db", null, 1);
	}

	public static synchronized DownloadDatabase getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new DownloadDatabase(context);
		}
		return sInstance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE download (file_path TEXT PRIMARY KEY, downloaded INTEGER, total INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public synchronized void open() {
		// Example: two tasks open and the count is 2; the first close leaves 1 and the database
		// stays open.
		if (openCount++ == 0) {
			db = getWritableDatabase();
		}
	}

	@Override
	public synchronized void close() {
		// An extra close at 0 does nothing instead of taking the count below zero.
		if (openCount > 0 && --openCount == 0) {
			super.close();
			db = null;
		}
	}

	public synchronized DownloadRecord getRecord(String filePath) {
		Cursor c = db.rawQuery("SELECT downloaded, total FROM download WHERE file_path = ?", new String[]{filePath});
		try {
			if (!c.moveToFirst()) {
				return null;
			}
			DownloadRecord record = new DownloadRecord();
			record.setFilePath(filePath);
			record.setDownloaded(c.getInt(0));
			record.setTotal(c.getInt(1));
			return record;
		} finally {
			c.close();
		}
	}

	public synchronized void saveRecord(DownloadRecord record) {
		ContentValues values = new ContentValues();
		values.put("file_path", record.getFilePath());
		values.put("downloaded", record.getDownloaded());
		values.put("total", record.getTotal());
		// Replace makes this an insert-or-update on the file path.
		db.insertWithOnConflict("download", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public synchronized void updateProgress(String filePath, int downloaded) {
		ContentValues values = new ContentValues();
		values.put("downloaded", downloaded);
		// Only an existing row changes; with no row for the path nothing is written.
		db.update("download", values, "file_path = ?", new String[]{filePath});
	}

	public synchronized void deleteRecord(DownloadRecord record) {
		db.delete("download", "file_path = ?", new String[]{record.getFilePath()});
	}
}
