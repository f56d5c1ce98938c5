/*
 * Runnable that downloads one URL into a local file. It writes to a temporary ".download" file
 * whose progress is saved in DownloadDatabase under that temporary path, so a later attempt can
 * resume with an HTTP Range request. run first re-queues itself through DownloadManager while the
 * launch page is showing. Otherwise it calls download, which returns a numeric result code, then
 * runs cleanup and reports to the listener. Codes 0 and 1 count as success. For codes 7, 8 and 21,
 * run tries again on another host when StringConst allows the switch.
 */
package io.dcloud.streamdownload;

import android.content.Context;
import android.util.Log;

import io.dcloud.appstream.db.DownloadDatabase;
import io.dcloud.appstream.db.DownloadRecord;
import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.streamdownload.utils.LogUtils;
import io.dcloud.streamdownload.utils.NetworkUtils;
import io.dcloud.streamdownload.utils.StorageUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;

public class DownloadTask implements Runnable {
	private final String TAG = "FileDownloadTask";

	/**
	 * 下载状态。<br>
	 * <b>有效状态转换关系：</b><br>
	 * 未启动 -- 正在执行 -- 成功<br>
	 * -- 失败
	 */
	public enum DownloadStatus {
		/** 成功 */
		FINISHED_SUCCESS,
		/** 失败 */
		FINISHED_FAIL,
		/** 未启动 */
		UNFINISHED_UNBEGIN,
		/** 正在执行 */
		UNFINISHED_EXECUTING
	}

	/** 任务状态，初始为“未启动”状态 */
	protected DownloadStatus status = DownloadStatus.UNFINISHED_UNBEGIN;
	/** Application context */
	protected Context context;
	/** 任务的网络文件统一资源定位符 */
	protected String url;
	/** 任务下载到本地的文件路径 */
	protected String filePath;
	/** 任务优先级 */
	protected int priority;
	/** 任务中的下载完成监听器 */
	protected DownloadListener listener;
	/** 任务信息（应用ID） */
	protected String appId;
	/**
	 * Set from isAppstreamResource. When true, download adds the current time in milliseconds to
	 * the temporary name and to the name used for the already-exists check. The finished file is
	 * still renamed to plain filePath.
	 */
	protected boolean appendTimestamp;

	public String getUrl() {
		return url;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public DownloadTask(Context context, String url, String filePath, int priority, String appId, boolean isAppstreamResource,
						DownloadListener listener) {
		super();
		this.context = context;
		this.url = url;
		if (filePath.startsWith("file://")) {
			filePath = filePath.substring("file://".length());
		}
		this.filePath = filePath;
		this.priority = priority;
		this.appId = appId;
		appendTimestamp = isAppstreamResource;
		this.listener = listener;
	}

	/**
	 * 如果正在启动页占位中，将不会启动下载任务，该状态将会持续直到占位页结束
	 */
	@Override
	public void run() {
		// A deferred task returns here without changing status, calling cleanup or notifying the
		// listener.
		if (!deferIfLaunching()) {
			return;
		}
		status = DownloadStatus.UNFINISHED_EXECUTING;
		int resultCode = download();

		// cleanup
		cleanup();

		// Code 0 means downloaded and renamed, and code 1 means a non-empty file was already
		// there. Both send listener status 1 along with the raw code.
		if (resultCode == 0 || resultCode == 1){
			this.status = DownloadStatus.FINISHED_SUCCESS;
			if(listener != null){
				listener.onDownloadFinished(url,filePath,appId,1,resultCode);//下载成功
			}
		}else{
			// Codes 7 and 8 are connect and read timeouts, and 21 is an unknown host. The host in
			// url is swapped and run starts again from the top, including the launch-page check.
			// cleanup has already run for this attempt.
			if ((resultCode==7 || resultCode==8||resultCode==21)&&StringConst.canChangeHost(url)) {
				url = StringConst.changeHost(url);
				run();
				return;
			}else{
				Logger.d(TAG,"receive other error!!!"+"status>>>"+resultCode+";url="+url);
				this.status = DownloadStatus.FINISHED_FAIL;
				if(listener != null){
					// A 404 (code 5) is reported to the listener as status 3. Every other failure
					// is reported as 2.
					listener.onDownloadFinished(url,filePath,appId,(resultCode==5)?3:2,resultCode);//下载失败
				}
			}
		}
	}

	protected void cleanup() {
		DownloadManager.getInstance().processQueue();
		DownloadManager.getInstance().removeTask(this);
	}

	/**
	 * 在App运行启动页占位期间挂起任务，如果当前正在启动页占位中则将任务重新排队并返回false，停止执行，
	 * 否则返回true，继续执行
	 */
	protected boolean deferIfLaunching() {
		// The task takes itself out of the manager and adds itself back, so it waits to be
		// scheduled again instead of blocking while the launch page is up.
		if (BaseInfo.isLoadingLaunchePage()) {
			DownloadManager.getInstance().removeTask(this);
			DownloadManager.getInstance().addTask(this);
			return false;
		}
		return true;
	}

	/** 下载逻辑 */
	protected int download() {
		// Returns a result code: 4 storage unusable, 1 already present, 20 no network, 9 low
		// space, 5 HTTP 404, 2 other HTTP status, 13 temp file not openable, 12 rename failed, 0
		// success. Exceptions map to 21, 3, 16, 7, 8, 10 or 6.
		LogUtils.log("Download task begin : " + url);
		if (false == StorageUtils.isSDCardPresent() || false == StorageUtils.isSdCardWrittenable()) {
			LogUtils.log("sdcard error.");
			return 4;
		}
		String outfile = filePath;
		if (appendTimestamp) {// 如果add文件名后添加时间戳
			outfile += System.currentTimeMillis();
		}
		File realFile = new File(outfile);// 下载到本地的文件
		// An existing zero-length file does not count as downloaded and is fetched again.
		if (realFile.exists()) {
			if (realFile.length() != 0) {
				LogUtils.log("Output file already exists. Skipping download." + url);
				return 1;
			}
		}
		if (!NetworkUtils.isNetworkConnected(context)) {
			LogUtils.log("network error." + url);
			return 20;
		}

		if (StorageUtils.checkAvailableStorage() == false) {// 必须大于10M
			LogUtils.log("ERROR --- SD卡内存空间不足10M" + url);
			return 9;
		}

		RandomAccessFile tempRaf = null;// 临时文件(即真实文件.download)
		File tempFile = null;// 临时文件
		InputStream inputStream = null;
		int responseCode = -1;
		int bufferSize = 0;

		outfile += ".download";// 真实文件名后面添加".download"变成临时文件名
		// The database is opened only after the early returns above, so those paths have nothing
		// to close. The finally block closes it on every later exit.
		DownloadDatabase db = DownloadDatabase.getInstance(context);// 打开数据库,获取实例
		db.open();
		DownloadRecord record = null;// 当前下载项实例
		boolean canResume = false;// 断点续传标识，默认为false

		try {
			// A record with 0 bytes downloaded gives no resume. Errors while reading the record
			// are ignored, so the download starts from scratch.
			record = db.getRecord(outfile);
			if (record != null) {
				if (record.getDownloaded() > 0) {
					canResume = true;
				}
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		if (canResume) {// 如果可以断点续传
			{
				try {
					tempFile = new File(outfile);
					// Resume is dropped and the stale record and temp file are removed when the
					// temp file is missing or empty, or when the record counts more bytes than its
					// total.
					if (!tempFile.exists() || tempFile.length() == 0
							|| record.getDownloaded() > record.getTotal()) {// 文件不存在，或者临时文件为空，或则已下载大小大于文件总大小

						db.deleteRecord(record);
						canResume = false;
						tempFile.delete();
					} else {
						tempRaf = new RandomAccessFile(tempFile, "rws");// 对文件进行随机读取
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
		}

		try {
			HttpClient httpClient = createHttpClient();// 获取一个HttpClient实例
			HttpGet httpGet = new HttpGet(url);// 通过下载链接创建一个HttpGet对象
			httpGet.setHeader("Connection", "Keep-Alive");
			if (canResume) {// 如果是断点续传
				try {
					// If tempRaf could not be opened, this throws and the catch below falls
					// back to a full download.
					tempRaf.seek(record.getDownloaded());// 跳过已下载大小
					// The open-ended range asks for everything after the bytes already saved. For
					// example, 2048 saved bytes send "bytes=2048-".
					httpGet.addHeader("Range", "bytes=" + record.getDownloaded() + "-");// 设置分段下载的头信息。
					// 获取从某个结束点(比如byte=200-400,则服务器将返回200-400的数据)
					Log.e(TAG, "断点续传：bytes=" + record.getDownloaded() + "-" + record.getTotal() + "; url" + url);
					// 到文件末尾(byte=200-)或者真个文件(byte=0-)的数据

				} catch (Exception e) {
					e.printStackTrace();
					canResume = false;
					db.deleteRecord(record);
				}
			}
			HttpResponse res = httpClient.execute(httpGet);// 获取返回头
			responseCode = res.getStatusLine().getStatusCode();// 获取HTTP响应状态码

			if (canResume) {
				// On a resume, 206 continues and 200 (the range ignored, the whole file sent) writes
				// the file again from byte 0; 404 gives code 5, 416 restarts and anything else gives
				// code 2.
				if (responseCode == 200) {
					tempRaf.setLength(0);
					// The loop below starts counting from record.getDownloaded(), so this reset
					// makes progress count from 0 for a full body.
					record.setDownloaded(0);
				}
				if (responseCode != 206 && responseCode != 200) {// 206：当前字节范围内容
					Log.e(TAG, "断点 getStatusCode：" + responseCode);
					if (responseCode == 404) {// 服务器响应404，找不到文件
						return 5;
					} else if (responseCode == 416) {// 请求范围无效：删除临时文件后重新下载
						try {
							tempFile.delete();
							// The record is kept, so the nested call finds it with bytes saved but
							// no temp file. It then deletes the record and does a full download.
							return download();
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else if (responseCode != 206) {
						return 2;
					}
				}
			}
			if (!canResume) {
				// A fresh request accepts 206 as well as 200. Any other status ends with 5 for a
				// 404 and 2 for everything else.
				if (responseCode != 206 && responseCode != 200) {// 206：请求部分资源成功码
					Log.e(TAG, "getStatusCode：" + responseCode);
					LogUtils.log("FileDownloadTask#download : StatusCode is not 200, return error "+url);
					if (responseCode == 404) {
						return 5;
					}
					return 2;
				}
			}

			// Generate local cache
			inputStream = res.getEntity().getContent();
			Header contentEncoding = res.getFirstHeader("Content-Encoding");
			// 如果文件是被gzip压缩过了，那么需要将 InputStream处理成 GZIPInputStream
			if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
				// The body is decompressed as it is read, so the bytes written and counted are the
				// decompressed ones.
				inputStream = new GZIPInputStream(new BufferedInputStream(inputStream));
			}
			if (!canResume) {
				record = new DownloadRecord();
				record.setDownloaded(0);
				// getContentLength is -1 when the server sends no length, and the value is stored
				// as an int.
				record.setTotal((int) (res.getEntity().getContentLength()));
				record.setFilePath(outfile);
				db.saveRecord(record);
				try {
					tempFile = new File(outfile);
					if(!tempFile.getParentFile().exists()){ 
						tempFile.getParentFile().mkdirs(); 
					}
					// createNewFile returns false when the file already exists. That branch still
					// opens the file after a 5 ms pause.
					boolean isSuccess = tempFile.createNewFile();// 创建文件
					if (isSuccess) {
						tempRaf = new RandomAccessFile(tempFile, "rws");// 对文件进行随机读取
					} else {
						Logger.d("createNewFile false wait 5ms ");
						tempFile.createNewFile();// 创建文件
						try{
							Thread.sleep(5);
						}catch(InterruptedException ex){}
						tempRaf = new RandomAccessFile(tempFile, "rws");// 对文件进行随机读取
					}
				} catch (FileNotFoundException e) {

					// One more try after a 5 ms pause. If the file still cannot be opened, the
					// result is code 13. An IOException from createNewFile goes to the outer catch
					// as code 10.
					try {
						Logger.d("FileNotFoundException createNewFile false wait 5ms ");
						tempFile.createNewFile();// 创建文件
						try{
							Thread.sleep(5);
						}catch(InterruptedException ex){}
						tempRaf = new RandomAccessFile(tempFile, "rws");// 对文件进行随机读取
					} catch (FileNotFoundException e1) {
						Logger.d("FileNotFoundException 文件创建失败" + e1.getMessage());
						return 13;
					}
				}
			}
			byte[] buffer = null;
			// The buffer is the smaller of 100 KB and the body length. A 30000-byte body gets a
			// 30000-byte buffer. An unknown length of -1 makes min return -1, which is replaced by
			// 102400.
			bufferSize = Math.min(1024 * 100, (int) res.getEntity().getContentLength());
			if (bufferSize == 0 || bufferSize == -1)// 为0的时候怎么办捏
				bufferSize = 1024 * 100;
			buffer = new byte[bufferSize];// 流缓冲区

			// On a resume, hasDownedSize starts from the saved byte count, so the stored progress
			// covers both attempts.
			int readSize = 0, totalReadSize = 0, hasDownedSize = record.getDownloaded();

			while ((readSize = (inputStream.read(buffer))) != -1) {// 每次读取buffer.length字节,并判断是否到达文件末尾
				tempRaf.write(buffer, 0, readSize);// 往文件里面去写
				hasDownedSize += readSize;
				// Progress is saved after every chunk. A transfer that is cut off can therefore
				// resume from the last chunk written.
				db.updateProgress(outfile, hasDownedSize);// 更新数据库中的下载进度
			}
			db.deleteRecord(record);// 下载完成，删除记录
			if(appendTimestamp){
				try {
					// With a timestamped temp file, the target is the plain filePath, and any
					// older copy there is deleted first. File.renameTo can fail when the target
					// exists.
					realFile = new File(filePath);// 真实文件
					realFile.delete();// 增加下载存在的时候，需要进行删除操作
				} catch (Exception e) {

				}
			}
			boolean ret = tempFile.renameTo(realFile);
			if(!ret){
				// A failed rename still counts as success when the target already exists with the
				// temp file's length.
				if(realFile.exists()&&realFile.length()==tempFile.length()){
					LogUtils.log("Download task success : " + url);
					return 0;
				}
				// Otherwise it waits 10 ms, deletes the target and tries the rename once more. A
				// second failure returns 12.
				try{
					Thread.sleep(10);
				}catch(InterruptedException ex){
					ex.printStackTrace();
				}
				if(realFile.exists()){
					realFile.delete();
				}
				ret = tempFile.renameTo(realFile);
				if(!ret){
					// 文件重命名 错误
					Logger.d("FileNotFoundException 文件重命名 错误");
					return 12;
				}
			}
			LogUtils.log("Download task success : " + url);
			return 0;
		} catch (UnknownHostException e) {
			LogUtils.log("Download fail : illegal url : " + e.getMessage() + ";"+url+","+3);
			e.printStackTrace();
			return 21;
		} catch (IllegalArgumentException e) {
			LogUtils.log("Download fail : illegal url : " + e.getMessage() + ";"+url+","+3);
			e.printStackTrace();
			return 3;
		} catch (SocketException e) {
			LogUtils.log("Download fail : SocketException : " + e.getMessage() + ";"+url+","+3);
			e.printStackTrace();
			return 16;
		} catch (ConnectTimeoutException e) {
			LogUtils.log("Download fail : ConnectTimeoutException : " + e.getMessage() + ";"+url+","+7);
			e.printStackTrace();
			return 7;
		} catch (SocketTimeoutException e) {
			LogUtils.log("Download fail : SocketTimeoutException : " + e.getMessage() + ";" + bufferSize + url+","+8);
			e.printStackTrace();
			return 8;
		} catch (IOException e) {
			LogUtils.log("Download fail : IOException : " + e.getMessage() + e.toString() + url+",路径="+outfile+"错误号="+10);
			e.printStackTrace();
			return 10;
		} catch (Exception e) {
			LogUtils.log("Download fail : Exception 未知错误 : " + e.getMessage() + url+","+6);
			e.printStackTrace();
			return 6;
		} finally {
			try {
				if (tempRaf != null) {
					tempRaf.close();
				}

				if (inputStream != null) {
					inputStream.close();
				}
				if (db != null) {
					db.close();
				}
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Builds a new client on every call. It waits 1 s for a pooled connection, 30 s to connect and
	 * 10 s between reads, and it follows redirects. A connect timeout gives code 7 and a read
	 * timeout gives code 8, and run may retry both on another host.
	 */
	public HttpClient createHttpClient() {
		BasicHttpParams params = new BasicHttpParams();
		{
			ConnManagerParams.setTimeout(params, 1000); // 连接等待超时
			ConnPerRouteBean connPerRoute = new ConnPerRouteBean(10); // 设置每个路由的最大连接数
			ConnManagerParams.setMaxConnectionsPerRoute(params, connPerRoute);
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1); // 设置http版本为http1.1
			HttpProtocolParams.setContentCharset(params, "UTF-8");// 设置字符编码
			HttpConnectionParams.setStaleCheckingEnabled(params, false);
			HttpClientParams.setRedirecting(params, true);
			HttpConnectionParams.setSoTimeout(params, 10000); // 读取数据超时
			HttpConnectionParams.setConnectionTimeout(params, 30000); // 连接超时
			HttpConnectionParams.setTcpNoDelay(params, true);
		}
		return new DefaultHttpClient(params);// 生成一个Http客户端
	}
}
