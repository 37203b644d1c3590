/*
 * Carries one remote entry's name, path, folder flag, size and modification time as an Android
 * Parcelable. A Parcel is read back by position, so writeToParcel and createFromParcel must keep
 * the same field order and types; the folder flag travels as an int, 1 or 0.
 */
package com.privenex.filemanager.webstorage.parcel;

import android.os.Parcel;
import android.os.Parcelable;

public class FileInfoParcel implements Parcelable {

	public String name;
	public String path;
	public boolean isFolder;
	public long size;
	public long modified;

	public static final Creator<FileInfoParcel> CREATOR = new Creator<FileInfoParcel>() {

		@Override
		public FileInfoParcel createFromParcel(Parcel in) {
			FileInfoParcel info = new FileInfoParcel();
			info.name = in.readString();
			info.path = in.readString();
			info.isFolder = in.readInt() != 0;
			info.size = in.readLong();
			info.modified = in.readLong();
			return info;
		}

		@Override
		public FileInfoParcel[] newArray(int size) {
			return new FileInfoParcel[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(path);
		dest.writeInt(isFolder ? 1 : 0);
		dest.writeLong(size);
		dest.writeLong(modified);
	}
}
