package com.elderix.mb.android.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.widget.Toast;

import com.elderix.mb.android.AppConfig;
import com.elderix.mb.android.content_providers.TrackProvider;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import unnamed.LogHolder;

/**
 * This util is used to export tables data into a xml file
 * 
 */
public class DbExporter {

	Context context;

	/**
	 * Default target; exportToXml rebuilds it with the current fileSuffix.
	 */
	private String exportPath = AppConfig.SD_ROOT_DIR + "export.xml";
	public static String packageName = "com.elderix";
	public static String exportTag = packageName + ".ExportDb";

	/**
	 * Appended to every select; the leading space keeps it apart from the table name, and 1=1
	 * matches every row. ExportTracks narrows it to the rows of the given ids.
	 */
	String whereClause = " where 1=1 ";
	String[] whereArgs = new String[0];

	String exportFilter;

	private SQLiteDatabase database;
	private XmlWriter xmlWriter;
	String fileSuffix = "";

	public DbExporter(Context cxt) {
		this.context = cxt;
		// Open database
		openDatabase();
	}

	/**
	 * Creates the default export file if absent, truncates it, and opens the writer on it.
	 */
	public DbExporter(SQLiteDatabase db,String destXml) {
		try {
			File myFile = new File(exportPath);
			myFile.createNewFile();
			FileOutputStream fOut = new FileOutputStream(myFile);
			BufferedOutputStream bos = new BufferedOutputStream(fOut);
			xmlWriter = new XmlWriter(bos);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	void openDatabase() {
		database = TrackProvider.getTracksDB();
	}

	public void ExportTracks() {
		exportToXml();
	}

	/**
	 * Each id extends the file suffix, so ids 3 and 7 give export_3_7.xml; the suffix keeps
	 * growing on later calls to the same instance.
	 */
	public void ExportTracks(String[] ids) {
		String strIn = "-1";
		for (String id : ids) {
			strIn += "," + id;
			LogHolder.getLogger().d(packageName, exportTag + "prepare export Track id of " + id);
			fileSuffix += "_" + id;
		}
		whereClause = " where _id in (-1" + ",?".repeat(ids.length) + ") ";
		whereArgs = ids;

		LogHolder.getLogger().d(packageName, exportTag + " export strWhere: " + whereClause);
		exportToXml();
	}

	void exportToXml() {
		try {
			// Prepare output stream
			exportPath = AppConfig.SD_ROOT_DIR + "export" + fileSuffix + ".xml";
			File myFile = new File(exportPath);
			// createNewFile leaves an existing file alone; the stream below then truncates it.
			myFile.createNewFile();
			FileOutputStream fOut = new FileOutputStream(myFile);
			BufferedOutputStream bos = new BufferedOutputStream(fOut);
			xmlWriter = new XmlWriter(bos);
			xmlWriter.startDbExport(database.getPath());

			// Get the table names from system sqlite_master table
			String sql = "SELECT * FROM sqlite_master";
			Cursor cur = database.rawQuery(sql, new String[] {});
			cur.moveToFirst();
			String tableName;
			// Fetch tables when navigating the cursor
			while (cur.getPosition() < cur.getCount()) {
				tableName = cur.getString(cur.getColumnIndex("name"));
				// These two tables can be skipped
				if (!tableName.equals("android_metadata") && !tableName.equals("sqlite_sequence")) {
					exportTable(tableName);
				}
				cur.moveToNext();
			}
			xmlWriter.endDbExport();
			// Closing flushes the buffered stream; without it the tail of the file may never reach
			// disk.
			xmlWriter.close();
			// Shown only after success; it needs a non-null context.
			Toast toast = Toast.makeText(context, "数据已导出至  " + exportPath, Toast.LENGTH_SHORT);
			toast.show();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Export a table
	 * 
	 * @param tableName
	 * @throws IOException
	 */
	private void exportTable(String tableName) throws IOException {
		// Populate the table tag at first
		xmlWriter.startTable(tableName);

		// The table name is inserted without quoting, for example "select * from tracks where 1=1
		// ".
		String sql = "select * from " + tableName + whereClause;
		LogHolder.getLogger().d(packageName, exportTag + " export sql: " + sql);
		// Select all records from the table
		Cursor cur = database.rawQuery(sql, whereArgs);
		int numcols = cur.getColumnCount();
		// Move cursor to the first of the selected records
		cur.moveToFirst();
		// Fetch records when navigating the cursor
		while (cur.getPosition() < cur.getCount()) {
			xmlWriter.startRow();
			String name;
			String val;
			// Logs the first column as the row id, whatever that column is.
			LogHolder.getLogger().d(packageName, exportTag + " Start to process row with ID " + cur.getString(0));
			int idx = 0;
			// A failure in one column is logged and the loop moves on to the next row.
			try {
				for (idx = 0; idx < numcols; idx++) {
					name = cur.getColumnName(idx);
					val = cur.getString(idx);
					xmlWriter.addColumn(name, val);
				}
				xmlWriter.endRow();
			}
			catch (IllegalStateException e) {
				AppUtils.logStackTrace(e,packageName); 
			}
			catch(Exception e)
			{
				AppUtils.logStackTrace(e,packageName); 
			}
			// Advance even when a row failed, so the loop ends
			cur.moveToNext();

		}
		cur.close();
		xmlWriter.endTable();
	}

	class XmlWriter {

		/**
		 * Output shape: <export-database name='db'><table name='t'><row>, then <col
		 * name='c'>v</col> per column, then </row>, </table> and </export-database>.
		 */
		private static final String exportOpenTag = "<export-database name='";
		private static final String attrClose = "'>";
		private static final String exportCloseTag = "</export-database>";
		private static final String tableOpenTag = "<table name='";
		private static final String tableCloseTag = "</table>\n";
		private static final String rowOpenTag = "<row>\n";
		private static final String rowCloseTag = "</row>\n";
		private static final String colOpenTag = "<col name='";
		private static final String colCloseTag = "</col>";
		private BufferedOutputStream stream;

		/**
		 * Opens a new stream on the current exportPath.
		 */
		public XmlWriter() throws FileNotFoundException {
			this(new BufferedOutputStream(new FileOutputStream(exportPath)));
		}

		public XmlWriter(BufferedOutputStream bos) {
			stream = bos;
		}

		public void close() throws IOException {
			if (stream != null) {
				stream.close();
			}
		}

		public void startDbExport(String dbName) throws IOException {

			String stg = exportOpenTag + dbName + attrClose;
			// getBytes uses the platform default charset, UTF-8 on Android.
			stream.write(stg.getBytes());
		}

		public void endDbExport() throws IOException {

			stream.write(exportCloseTag.getBytes());
		}

		public void startTable(String tableName) throws IOException {
			String stg = tableOpenTag + tableName + attrClose;
			stream.write(stg.getBytes());
		}

		public void endTable() throws IOException {

			stream.write(tableCloseTag.getBytes());
		}

		public void startRow() throws IOException {

			stream.write(rowOpenTag.getBytes());
		}

		public void endRow() throws IOException {

			stream.write(rowCloseTag.getBytes());
		}

		public void addColumn(String name, String val) throws IOException {
			// A null value is written as the text "null"; &, <, >, quotes and apostrophes are escaped.
			String stg = colOpenTag + name + attrClose + TextUtils.htmlEncode(String.valueOf(val)) + colCloseTag + "\n";
			stream.write(stg.getBytes());
		}

	}

	/**
	 * DB open helper
	 */
	static class DbOpenHelper extends SQLiteOpenHelper {

		/**
		 * Empty onCreate and onUpgrade, so opening through this helper never changes the schema.
		 */
		public DbOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Nothing to create

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Nothing to upgrade
		}
	}
}
