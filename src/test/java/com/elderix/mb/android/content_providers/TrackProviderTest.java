/*
 * Drives TrackProvider through the app's ContentResolver, covering insert, query, update and
 * delete on track and category rows as well as the error paths for an unknown URI. Each test
 * builds its own rows and checks them by reading them back through a cursor.
 */
package com.elderix.mb.android.content_providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

@RunWith(RobolectricTestRunner.class)
public class TrackProviderTest {

	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

	@Test
	public void trackIsInsertedQueriedUpdatedAndDeleted() {
		ContentValues values = new ContentValues();
		values.put(TrackProvider.COL_TRACK_NAME, "Morning ride");
		values.put(TrackProvider.COL_DISTANCE, 1200);
		values.put(TrackProvider.COL_TRACK_CONTENT, "");
		values.put(TrackProvider.COL_ROAD_BEARS, "");
		Uri row = resolver.insert(TrackProvider.URI_TRACKS, values);
		// The returned URI ends with the new row id, which must be positive.
		long id = ContentUris.parseId(row);
		assertTrue(id > 0);

		ContentValues changes = new ContentValues();
		changes.put(TrackProvider.COL_DISTANCE, 3400);
		// a single-track update appends the three content fragments in one transaction
		assertEquals(1, resolver.update(row, changes, null, new String[] { "a;", "b;", "c;" }));

		try (Cursor c = resolver.query(row, null, null, null, null)) {
			assertTrue(c.moveToFirst());
			assertEquals("Morning ride", c.getString(c.getColumnIndex(TrackProvider.COL_TRACK_NAME)));
			assertEquals(3400, c.getLong(c.getColumnIndex(TrackProvider.COL_DISTANCE)));
			// The content column keeps only the first fragment after the update.
			assertEquals("a;", c.getString(c.getColumnIndex(TrackProvider.COL_TRACK_CONTENT)));
			// The third fragment lands in COL_MD_WPS with a leading comma.
			assertEquals(",c;", c.getString(c.getColumnIndex(TrackProvider.COL_MD_WPS)));
		}

		assertEquals(1, resolver.delete(row, null, null));
		// After the delete, a query on the whole table filtered by the old id finds no row, so the
		// row itself is gone.
		try (Cursor c = resolver.query(TrackProvider.URI_TRACKS, null, "_id=?", new String[] { String.valueOf(id) }, null)) {
			assertEquals(0, c.getCount());
		}
	}

	@Test
	public void categoryRowIsInsertedUpdatedAndDeleted() {
		ContentValues values = new ContentValues();
		values.put(TrackProvider.COL_CATEGORY_1, "hills");
		values.put(TrackProvider.COL_CATEGORY_2, "7");
		Uri row = resolver.insert(TrackProvider.URI_CATEGORY, values);
		long id = ContentUris.parseId(row);

		ContentValues changes = new ContentValues();
		changes.put(TrackProvider.COL_CATEGORY_3, "DELETED");
		// Updating the collection URI with an id selection touches exactly one row.
		assertEquals(1, resolver.update(TrackProvider.URI_CATEGORY, changes, "_id=" + id, null));
		try (Cursor c = resolver.query(row, null, null, null, null)) {
			assertTrue(c.moveToFirst());
			// Columns left out of the update keep their inserted values.
			assertEquals("hills", c.getString(c.getColumnIndex(TrackProvider.COL_CATEGORY_1)));
			assertEquals("DELETED", c.getString(c.getColumnIndex(TrackProvider.COL_CATEGORY_3)));
		}
		assertEquals(1, resolver.delete(row, null, null));
	}

	@Test
	public void unknownUriTakesTheErrorPaths() {
		// The authority is valid but the path matches no table.
		Uri unknown = Uri.parse("content://com.elderix.mb.android.tracks/nothing");
		// insert hands back the given uri, query returns null, update and delete throw
		assertEquals(unknown, resolver.insert(unknown, new ContentValues()));
		assertNull(resolver.query(unknown, null, null, null, null));
		try {
			resolver.delete(unknown, null, null);
			throw new AssertionError("delete accepted an unknown uri");
		} catch (IllegalArgumentException expected) {
		}
		try {
			resolver.update(unknown, new ContentValues(), null, null);
			throw new AssertionError("update accepted an unknown uri");
		} catch (IllegalArgumentException expected) {
		}
	}
}
