/*
 * Declares the calls the launcher makes on the download service, and a Stub base class that is
 * both a Binder and the interface. An implementation extends Stub, so it can be handed out as a
 * binder. asInterface turns that binder back into the interface by a cast, so calls are direct
 * method calls with no proxy in between.
 */
package io.dcloud.streamdownload;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

/**
 * What the launcher asks of the download service. The service runs in the launcher's process,
 * so its binder is the implementation itself.
 */
public interface IDownloadService {
	/** Downloads one file; the broadcast carries the caller's flag and the file path. */
	void addSimpleFileTask(String url, int priority, String filePath, String flag) throws RemoteException;

	/** Downloads an app's whole package and unpacks it into apps/<appid>/www. */
	void addWgtFileTask(String appid, String url, int priority, String flag) throws RemoteException;

	/** Streams an app: descriptor, index part, then the other parts. */
	void scheduleAppTask(String appid, String launchType, String source) throws RemoteException;

	/** Fetches the parts of an installed app that are still missing. */
	void downloadPages(String appid) throws RemoteException;

	void removeAppTask(String appid) throws RemoteException;

	void commitPointData(String appid, String statusKey, String secondKey, int type, String status, String extra) throws RemoteException;

	void commitPointData0(String appid, int type, int data, String extra) throws RemoteException;

	/**
	 * Because it extends Binder and implements the interface, one object can be passed around as
	 * the binder and also called as the service.
	 */
	abstract class Stub extends Binder implements IDownloadService {
		public static IDownloadService asInterface(IBinder binder) {
			// A binder that is not itself an IDownloadService instance, such as one from another
			// process, yields null here; no proxy is ever built.
			return binder instanceof IDownloadService ? (IDownloadService) binder : null;
		}
	}
}
