/*
 * Holds information about one picture: its file path, format, pixel size, a secret flag,
 * self-destruct settings and a JSON object of string metadata. It is passed between components as
 * a Parcelable. writeToParcel and the Parcel constructor read and write the fields in the same
 * fixed order, and the two must be kept in step.
 */
package com.mivefen.juliet.camera;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class PictureDescriptor implements Parcelable {

	public static final Parcelable.Creator<PictureDescriptor> CREATOR = new Parcelable.Creator<PictureDescriptor>() {

		@Override
		public PictureDescriptor createFromParcel(Parcel parcel) {
			return new PictureDescriptor(parcel);
		}

		@Override
		public PictureDescriptor[] newArray(int size) {
			return new PictureDescriptor[size];
		}
	};

	private String path;
	private String format;
	private boolean isSecret;
	private boolean isDestructEnabled;
	/**
	 * Starts at -2 until set, and is carried through the parcel unchanged.
	 */
	private int destructTimeLimit = -2;
	private JSONObject meta = null;

	private int width;
	private int height;

	public PictureDescriptor() {
	}

	/**
	 * Reads in the same order writeToParcel writes: path, format, meta, the two flags, the time
	 * limit, width and height.
	 */
	public PictureDescriptor(Parcel parcel) {
		path = parcel.readString();
		format = parcel.readString();
		try {
			// When no metadata was set, an empty string is written. Parsing it throws
			// JSONException, so meta stays null after the round trip.
			String metaString = parcel.readString();
			meta = new JSONObject(metaString);
		} catch (JSONException e) {
			
		}
		// Booleans are stored as single bytes, 1 for true and 0 for false.
		isSecret = parcel.readByte() == 1;
		isDestructEnabled = parcel.readByte() == 1;
		destructTimeLimit = parcel.readInt();
		width = parcel.readInt();
		height = parcel.readInt();
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setWidth(int widht) {
		this.width = widht;
	}

	public int getWidth() {
		return this.width;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getHeight() {
		return this.height;
	}

	public boolean isSecret() {
		return isSecret;
	}

	public void setIsSecret(boolean isSecret) {
		this.isSecret = isSecret;
	}

	public boolean isDestructEnabled() {
		return isDestructEnabled;
	}

	public void setIsDestructEnabled(boolean isDestructEnabled) {
		this.isDestructEnabled = isDestructEnabled;
	}

	public int getDestructTimeLimit() {
		return destructTimeLimit;
	}

	public void setDestructTimeLimit(int destructTimeLimit) {
		this.destructTimeLimit = destructTimeLimit;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(path);
		parcel.writeString(format);
		if (meta != null) {
			parcel.writeString(meta.toString());
		} else {
			parcel.writeString("");
		}
		parcel.writeByte((byte) (isSecret ? 1 : 0));
		parcel.writeByte((byte) (isDestructEnabled ? 1 : 0));
		parcel.writeInt(destructTimeLimit);
		parcel.writeInt(width);
		parcel.writeInt(height);
	}

	/**
	 * Returns the metadata as JSON text, or null if nothing has been added.
	 */
	public String getMeta() {
		return meta != null ? meta.toString() : null;
	}
	
	/**
	 * Creates the JSON object on first use. A value put under an existing key replaces the old
	 * one.
	 */
	public void addMeta(String key, String value) {
		if (meta == null) {
			meta = new JSONObject();
		}
		try {
			meta.put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void removeMeta(String key) {
		if (meta != null) {
			meta.remove(key);
		}
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}	
}
