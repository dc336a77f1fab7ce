/*
 * Downloads one DownItem over HTTP into a local file, resuming from the length already on disk.
 * Progress and state changes are reported through SPDownloadManager. execute marks the item
 * running and calls executeOnce up to four times, one second apart, while the last attempt ended
 * in state 4. stop can be called from another thread: it clears mRunning and closes the stream, so
 * a blocked read fails and the attempt ends as paused.
 */
package com.welvobex.secmobi.download;

import android.content.Context;
import android.text.TextUtils;

import com.welvobex.sslvpn.development.utils.Util;
import com.secure.comm.net.SPHttpClient;
import com.secure.comm.net.SPHttpResponse;
import com.secure.comm.utils.SPFileUtil;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class SPDownloadTask
{
	private Context mContext = null;
	private DownItem mItem = null;
	private SPHttpResponse mHttpRsp = null;
	/**
	 * Set by execute and cleared by stop; checked between blocks and between attempts.
	 */
	private AtomicBoolean mRunning = new AtomicBoolean();
	private String mErrorMessage;
	/**
	 * Bytes already in the local file; it is also the offset where the next block is written.
	 */
	private long mRecvTotal;

	public SPDownloadTask(Context context, DownItem item)
	{
		mContext = context;
		mItem = item;
	}
	public DownItem item()
	{
		return mItem;
	}
	public void stop()
	{
		mRunning.set(false);
		// The stream is closed on a separate thread so stop returns without waiting on the
		// connection.
		new Thread(){
			@Override
			public void run()
			{
				release();
			}
		}.start();
	}
	public void execute()
	{
		mRunning.set(true);

		// 设置初始状态
		mItem.downstat = 1;
		SPDownloadManager.updateProgressOrState(mContext,
				mItem.name, mItem.id, -1, mItem.downstat, "");
		// The loop condition runs with tryTimes 2, 1 and 0 before it fails at -1, so there are at
		// most four attempts.
		int tryTimes = 3;
		do {
			SPDownloadManager.LOG.v("SPDownloadTask.execute tryTimes=%d", tryTimes);
			if (tryTimes < 3) {
				try {
					// 延时1s重连
					Thread.sleep(1000);
				} catch (Exception e) {
				}
			}

			// Closes the previous attempt's stream before a new request is made.
			release();
			if (mRunning.get()) {
				executeOnce();
			}
		} while (--tryTimes >= 0 && mRunning.get() && mItem.downstat == 4);
		if (!mRunning.get() && mItem.downstat != 11) { // stopped by pause: keep the paused state
			mItem.downstat = 2;
		}
		SPDownloadManager.updateProgressOrState(mContext, mItem.name, mItem.id, -1, mItem.downstat, mErrorMessage);
		release();
	}
	private void executeOnce()
	{
		mRecvTotal = 0;
		// A download resumes only when the size is known and a path exists; the file length then
		// becomes the offset passed to SPHttpClient.download.
		if (mItem.filesize > 0 && !TextUtils.isEmpty(mItem.path_local)) {
			final File f = new File(mItem.path_local);
			if (f.exists()) {
				mRecvTotal = f.length();
			}
		}

		SPDownloadManager.LOG.v("Download URL: %s", mItem.url_media);
		mHttpRsp = SPHttpClient.download(mItem.url_media, 0, mRecvTotal, mItem.filesize);
		if(null != mHttpRsp && null!=mHttpRsp.conn) {
			try {
				SPDownloadManager.LOG.v("url='%s', filesize=%d", mItem.url_media, mHttpRsp.contentLength);

				// 文件相关
				if (TextUtils.isEmpty(mItem.path_local)) {
					// 从http返回的headers获取文件名
					String filename = mHttpRsp.filename;
					if (TextUtils.isEmpty(filename)){
						// 从url取文件名
						filename = Util.getUTF8String(mItem.url_media);
						filename = filename.substring(filename.lastIndexOf("/") + 1); // 取得下载文件名
					}
					filename = filename.replace('\'', '-'); // SQL语句要过滤'
					// createLocalFile may add a _n suffix, so the name is taken from the final
					// path. update then stores the path, name and a size clamped to at least 0.
					mItem.path_local = createLocalFile(filename);
					mItem.name = mItem.path_local.substring(mItem.path_local.lastIndexOf("/") + 1);
					mItem.filesize = Math.max(0, mHttpRsp.contentLength);
					SPDownloadManager.update(mContext, mItem);
				}
				File file = new File(mItem.path_local);
				// With no known size a resume cannot be checked, so the file is emptied and the
				// download starts from zero.
				if (mItem.filesize < 1) {
					// 没有读取到文件大小，下载重头
					file.delete();
					file.createNewFile();
					mRecvTotal = 0;
				}

				// 读取数据
				final byte[] buffer = new byte[100 * 1024];
				final InputStream is = mHttpRsp.conn.getInputStream();
				// One block is read per pass until stop clears mRunning or readBlock reports that
				// the state left 1.
				while (mRunning.get()) {
					if (!readBlock(is, file, buffer)) {
						break;
					}
				}
			} catch (Exception e) {
				// An error while running counts as a failure (4) and may be retried; an error
				// after stop, such as the closed stream, counts as paused (2).
				if(mRunning.get()) {
					SPDownloadManager.LOG.i(e);
					mItem.downstat = 4;
				}
				else {
					mItem.downstat = 2;
				}
			}
		} else { // 连接失败
			mItem.downstat = 4;
		}
	}
	private boolean readBlock(InputStream is, File file, byte[] buffer) throws Exception
	{
		final int readLen = is.read(buffer);
		if (readLen > 0) {
			// The file is opened in "rwd" mode for each block, so every block is written through
			// to storage at offset mRecvTotal.
			RandomAccessFile raf = new RandomAccessFile(file, "rwd");
			raf.seek(mRecvTotal);
			raf.write(buffer, 0, readLen);
			raf.close();
			mRecvTotal += readLen;

			// 通知下载数据
			if (mItem.filesize > 0) {
				if (mRecvTotal >= mItem.filesize) { // 下载完毕
					mItem.progress = 100;
					mItem.downstat = 11;
					SPDownloadManager.updateProgressOrState(mContext, mItem.name, mItem.id, mItem.progress, mItem.downstat, "");
				} else {
					// 30000 of 120000 bytes gives 25; a report, with state -1, is sent only when
					// the whole percentage changes.
					final int progress = mItem.filesize > 0 ? (int)(mRecvTotal * 100 / mItem.filesize & 0xFF) : 0;
					if(progress != mItem.progress){ // 满1%更新一次
						mItem.progress = progress;
						SPDownloadManager.updateProgressOrState(mContext, mItem.name, mItem.id, mItem.progress, -1, "");
					}
				}
			}
		} else if (readLen == -1) { // 下载文件尾
			// End of stream with an unknown size counts as complete; ending short of a known size
			// is a failure, which execute may retry.
			if (mItem.filesize < 1 || mRecvTotal >= mItem.filesize) { // 文件大小未知或者文件大小等于接收大小，下载结束
				mItem.progress = 100;
				mItem.downstat = 11;
				SPDownloadManager.updateProgressOrState(mContext, mItem.name, mItem.id, mItem.progress, mItem.downstat, "");
			} else {
				mItem.downstat = 4;
			}
		}
		// Both completion (11) and failure (4) end the read loop; a zero-length read keeps the
		// state and continues.
		return mItem.downstat == 1;
	}
	private void release()
	{
		if (null != mHttpRsp && null != mHttpRsp.conn) {
			try{
				// Close errors are only logged.
				mHttpRsp.conn.getInputStream().close();
			}
			catch (Exception e) {
				SPDownloadManager.LOG.v(e);
			}
		}
	}
	private String createLocalFile(String filename) throws Exception
	{
		/**
		 * 当已经存在同名文件时，在文件名后面加上后缀“_n”，n从1开始递增，直到文件名不重复。
		 * 例如，下载“test.txt”时已经存在“test.txt”，则命名为test_1.txt；
		 * 如果也存在test_1.txt，则命名为test_2.txt.
		 */
		filename = new File(filename).getName(); // 只保留文件名部分，去掉目录
		// "a.tar.gz" splits into "a.tar" and ".gz"; a name without a dot gets no extension.
		int pos = filename.lastIndexOf("."); // 取得文件后缀名
		String path = SPFileUtil.getSdCardPath() + "/SecWorldDownloads/";
		String filenameFix, filenameExt;
		if (pos != -1) {
			filenameFix = path + filename.substring(0, pos);
			filenameExt = filename.substring(pos);
		} else {
			filenameFix = path + filename;
			filenameExt = "";
		}
		String filepath = filenameFix + filenameExt;
		int i = 0;
		while (new File(filepath).exists()) {
			filepath = String.format(Locale.getDefault(), "%s_%d%s", filenameFix, ++i, filenameExt);
		}
		SPDownloadManager.LOG.v("SPDownloadTask.createLocalFile: %s", filepath);

		//创建目录 
		File file = new File(filepath);
		// Creates the SecWorldDownloads folder if it is absent.
		file.getParentFile().mkdirs();

		//生成空文件 
		// Creating the empty file now reserves the name, so a later download's exists check picks
		// another suffix.
		file.createNewFile();
		return filepath;
	}
}
