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
 * Host fetches them (see Host.serve), and a query gives the finished file as the system does.
 */
@Implements(DownloadManager.class)
public class SystemDownloads extends ShadowDownloadManager {
	static final Map<Long, String> done = new HashMap<Long, String>();

	/** The requests made so far, by id. */
	@SuppressWarnings("unchecked")
	public static Map<Long, DownloadManager.Request> requests() throws Exception {
		java.lang.reflect.Field f = ShadowDownloadManager.class.getDeclaredField("requestMap");
		f.setAccessible(true);
		return new java.util.TreeMap<Long, DownloadManager.Request>((Map<Long, DownloadManager.Request>) f.get(null));
	}


	@Implementation
	@Override
	protected Cursor query(DownloadManager.Query query) {
		MatrixCursor cursor = new MatrixCursor(new String[] {DownloadManager.COLUMN_ID, "local_filename", DownloadManager.COLUMN_STATUS});
		long[] ids = ((ShadowQuery) Shadow.extract(query)).getIds();
		for (long id : ids == null ? new long[0] : ids) {
			if (done.containsKey(id)) {
				cursor.addRow(new Object[] {id, done.get(id), DownloadManager.STATUS_SUCCESSFUL});
			}
		}
		return cursor;
	}
}
