/*
 * Stands in for the Android download manager under Robolectric. The inherited shadow records each
 * request, and requests() reads those records back by reflection. query builds a cursor from them
 * together with the shared done map, which gives a finished download's local file by id. A queried
 * id in done is reported as successful with that file; a recorded id not yet in done is reported
 * as running with its request's destination path. Each row is kept only if the query's status
 * filter allows it, and ids that are neither done nor requested never appear.
 */
package io.dcloud;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.MatrixCursor;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * The system download manager as the host answers it: Robolectric's records the requests, the
 * Host fetches them (see Host.serve), and a query gives each download as the system does: a
 * finished one with its file, one not yet fetched as running, each kept only if the query's
 * status filter takes it.
 */
@Implements(DownloadManager.class)
public class SystemDownloads extends ShadowDownloadManager {
	/**
	 * Static, so every shadow instance and every query sees the same finished ids and their file
	 * paths.
	 */
	static final Map<Long, String> done = new HashMap<Long, String>();

	/** The requests made so far, by id. */
	@SuppressWarnings("unchecked")
	public static Map<Long, DownloadManager.Request> requests() throws Exception {
		// The superclass keeps its requests in a private static field, so reflection is the only
		// way to read them, and get(null) works because the field is static.
		java.lang.reflect.Field f = ShadowDownloadManager.class.getDeclaredField("requestMap");
		f.setAccessible(true);
		// Copied into a TreeMap so ids come in ascending order; lastEntry() then gives the highest
		// id.
		return new java.util.TreeMap<Long, DownloadManager.Request>((Map<Long, DownloadManager.Request>) f.get(null));
	}


	@Implementation
	@Override
	protected Cursor query(DownloadManager.Query query) {
		MatrixCursor cursor = new MatrixCursor(new String[] {DownloadManager.COLUMN_ID, "local_filename", DownloadManager.COLUMN_STATUS});
		// getIds() is null when the query names no ids; the loop below then adds no rows and the
		// cursor comes back empty.
		long[] ids = ((ShadowQuery) Shadow.extract(query)).getIds();
		try {
			// Query keeps its status filter in a private Integer, and null means no filter. For
			// example, with only STATUS_SUCCESSFUL (8) set, a running download (STATUS_RUNNING, 2)
			// gives 8 & 2 = 0 and is dropped.
			java.lang.reflect.Field filter = DownloadManager.Query.class.getDeclaredField("mStatusFlags");
			filter.setAccessible(true);
			Integer statuses = (Integer) filter.get(query);
			Map<Long, DownloadManager.Request> requests = requests();
			for (long id : ids == null ? new long[0] : ids) {
				int status = done.containsKey(id) ? DownloadManager.STATUS_SUCCESSFUL : DownloadManager.STATUS_RUNNING;
				// An id must be known, either finished or requested, before the filter is checked.
				if ((done.containsKey(id) || requests.containsKey(id)) && (statuses == null || (statuses & status) != 0)) {
					String file = done.containsKey(id) ? done.get(id)
							: ((ShadowRequest) Shadow.extract(requests.get(id))).getDestination().getPath();
					cursor.addRow(new Object[] {id, file, status});
				}
			}
		} catch (Exception e) {
			// query cannot throw checked exceptions, so reflection failures are rethrown
			// unchecked.
			throw new IllegalStateException(e);
		}
		return cursor;
	}
}
