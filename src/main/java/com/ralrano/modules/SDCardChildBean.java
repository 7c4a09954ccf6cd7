/*
 * Parcelable bean for one storage item that can be listed or picked. The Parcel constructor and
 * writeToParcel move the seven fields in the same order, which is what lets CREATOR rebuild the
 * bean across an Intent or saved state.
 */
package com.ralrano.modules;

import android.os.Parcel;
import android.os.Parcelable;

/** A picture (type 0) or video (type 1) on the device's storage, as the local pickers list it. */
public class SDCardChildBean implements Parcelable {

	private String realPath;
	private long id;
	private String description;
	private long size;
	private int type;
	/** 1 when picked. */
	private int chose;
	private String thumbPath;

	public SDCardChildBean() {
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; a new field has to be added at
	 * the same position in both.
	 */
	protected SDCardChildBean(Parcel in) {
		realPath = in.readString();
		id = in.readLong();
		description = in.readString();
		size = in.readLong();
		type = in.readInt();
		chose = in.readInt();
		thumbPath = in.readString();
	}

	public String getRealPath() {
		return realPath;
	}

	public void setRealPath(String realPath) {
		this.realPath = realPath;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	/**
	 * description and thumbPath have setters only, yet both are still written to and read from the
	 * Parcel.
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getChose() {
		return chose;
	}

	public void setChose(int chose) {
		this.chose = chose;
	}

	public void setThumbPath(String thumbPath) {
		this.thumbPath = thumbPath;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(realPath);
		dest.writeLong(id);
		dest.writeString(description);
		dest.writeLong(size);
		dest.writeInt(type);
		dest.writeInt(chose);
		dest.writeString(thumbPath);
	}

	public static final Creator<SDCardChildBean> CREATOR = new Creator<SDCardChildBean>() {
		@Override
		public SDCardChildBean createFromParcel(Parcel in) {
			return new SDCardChildBean(in);
		}

		@Override
		public SDCardChildBean[] newArray(int size) {
			return new SDCardChildBean[size];
		}
	};
}
