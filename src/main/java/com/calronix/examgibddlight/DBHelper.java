/*
 * Provides the question database tickets.db, which ships as an app asset and is copied into the
 * app's database directory. createDataBase copies the asset on first run. It then uses Ticket to
 * compare a stored topic value with a fixed string. On a mismatch it reads all tickets through
 * Ticket, overwrites the file with the asset again and saves the tickets back. onCreate defines
 * the tickets table with a composite primary key of ticket, question and ABCD. onUpgrade does
 * nothing because the version stays 1.
 */
package com.calronix.examgibddlight;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DBHelper extends SQLiteOpenHelper {

	public static String DATABASE_NAME = "tickets.db";
	public final Context context;
	public Ticket ticket;

	public DBHelper(Context context) {
		super(context, DATABASE_NAME, null, 1);
		this.context = context;
	}

	/**
	 * Checks only that the file is present, not that it holds the expected tables.
	 */
	public final boolean databaseExists() {
		File dbFile = new File(
				context.getDatabasePath(DATABASE_NAME).toString());
		return dbFile.exists();
	}

	/**
	 * Copies in 1024-byte chunks and replaces any existing file at the database path. The finally
	 * block closes both streams even if a read or write fails.
	 */
	public final void copyDatabase() throws IOException {

		InputStream myInput = context.getAssets().open(DATABASE_NAME); // скопировать
																		// с
																		// помощью
																		// inputsleam
		String path = context.getDatabasePath(DATABASE_NAME).toString();
		OutputStream myOutput = new FileOutputStream(path);
		try {
			byte[] buffer = new byte[1024];
			int length;
			while ((length = myInput.read(buffer)) > 0) {
				myOutput.write(buffer, 0, length);
			}
			myOutput.flush();
		} finally {
			myOutput.close();
			myInput.close();
		}
	}

	public void createDataBase() throws IOException {

		if (!databaseExists()) {
			// Opening the database creates the directory and an empty file through onCreate before
			// the copy overwrites it. It is closed so the helper holds no open handle on the file
			// being replaced.
			SQLiteDatabase db = getReadableDatabase();
			db.close();
			try {
				copyDatabase();
			} catch (IOException e) {
				// Error is unchecked, so callers that catch only IOException will not catch this
				// failure.
				throw new Error("Ошибка копирования БД");
			}
		}
		ticket = new Ticket(context);
		ticket.resetCurrent();
		// A null topic, or any value other than the expected string, triggers the reload, copy and
		// save sequence.
		if (ticket.topic == null || (!ticket.topic.equals("ver.2.18"))) {
			ticket.loadAllTickets();
			try {
				copyDatabase();
			} catch (IOException e) {
				throw new Error("Ошибка копирования БД");
			}
			ticket.saveAllTickets();

		}

	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		db.execSQL("CREATE TABLE `tickets` (" + "`ticket`\t INTEGER,"
				+ "`question`\t INTEGER," + "`ABCD`\t INTEGER,"
				+ "`text` \t BLOB," + "`answer1`\t BLOB,"
				+ "`answer2`\t BLOB," + "`answer3`\t BLOB,"
				+ "`answer4`\t BLOB," + "`answer5`\t BLOB,"
				+ "`comment`\t BLOB," + "`comment2`\t BLOB,"
				+ "`image_alt`\t BLOB," + "`image_orig`\t BLOB,"
				+ "`image_orig_cd`\t BLOB," + "`valid`\t BLOB,"
				+ "`show_q_all`  INTEGER," + "`show_q_true` INTEGER,"
				+ "`show_t_all`  INTEGER," + "`show_t_true` INTEGER,"
				+ "`topic` TEXT," + "`statistics`\t TEXT,"
				+ "`rate`\t INTEGER," + "`show_q_all_cd`  INTEGER,"
				+ "`show_q_true_cd` INTEGER," + "`show_t_all_cd`  INTEGER,"
				+ "`show_t_true_cd` INTEGER," + "`statistics_cd`\t TEXT,"
				+ "`rate_cd`\t INTEGER,"
				+ "PRIMARY KEY(ticket,question,ABCD))");

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
