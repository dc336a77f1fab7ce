/*
 * Plain record for one download, made Parcelable so it can travel in intents and bundles. The
 * Parcel constructor and writeToParcel must handle the same fields in the same order. A new field
 * has to be added at the same position in both, or every field read after it gets the wrong value.
 */
package com.welvobex.secmobi.download;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One row of the download table.
 * downstat: 0 queued, 1 running, 2 paused, 3 cancelled, 4 failed, 11 done; progress 0-100, -1 = not reported.
 */
public class DownItem implements Parcelable {
	public int id;
	public String name;
	public String url;
	public String url_media;
	public String path_local;
	public long filesize;
	public int progress;
	public int downstat;
	public int playtime;	// 最后更新时间(秒)
	public int auto_open;
	public long downtime;	// 添加时间(毫秒)
	public int duration;	// 0 = 等待下载

	public DownItem() {
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them.
	 */
	protected DownItem(Parcel in) {
		id = in.readInt();
		name = in.readString();
		url = in.readString();
		url_media = in.readString();
		path_local = in.readString();
		filesize = in.readLong();
		progress = in.readInt();
		downstat = in.readInt();
		playtime = in.readInt();
		auto_open = in.readInt();
		downtime = in.readLong();
		duration = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(name);
		dest.writeString(url);
		dest.writeString(url_media);
		dest.writeString(path_local);
		dest.writeLong(filesize);
		dest.writeInt(progress);
		dest.writeInt(downstat);
		dest.writeInt(playtime);
		dest.writeInt(auto_open);
		dest.writeLong(downtime);
		dest.writeInt(duration);
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so no flags are reported.
		return 0;
	}

	public static final Creator<DownItem> CREATOR = new Creator<DownItem>() {
		@Override
		public DownItem createFromParcel(Parcel in) {
			return new DownItem(in);
		}

		@Override
		public DownItem[] newArray(int size) {
			return new DownItem[size];
		}
	};
}
