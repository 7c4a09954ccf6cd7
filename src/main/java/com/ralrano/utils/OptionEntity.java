/*
 * Gson fills the four @SerializedName fields from an option's JSON. checked and _correctOrder are
 * set only by app code, so they start false after parsing. The nested ImageUrl is Serializable as
 * well, so an option can be serialized together with its attachments.
 */
package com.ralrano.utils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/** One option of a choice question (id, 0-based order, value, images) and whether the user picked it. */
public class OptionEntity implements Serializable {

	/**
	 * The fixed id keeps serialized forms readable as long as the fields stay the same.
	 */
	private static final long serialVersionUID = 1L;

	@SerializedName("id")
	private String optionID;
	@SerializedName("order")
	private int _OptionOrder;
	@SerializedName("value")
	private String _OptionValue;
	@SerializedName("images")
	private List<ImageUrl> imageUrls;

	private boolean checked;
	private boolean _correctOrder;

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public void set_correctOrder(boolean correctOrder) {
		this._correctOrder = correctOrder;
	}

	public int get_OptionOrder() {
		return _OptionOrder;
	}

	public String getOptionID() {
		return optionID;
	}

	public String get_OptionValue() {
		return _OptionValue;
	}

	public List<ImageUrl> getImageUrls() {
		// Null when the JSON had no images key, because Gson leaves the uninitialised field unset,
		// so callers must check for it.
		return imageUrls;
	}

	/** A picture, video, audio or PDF attached to the option (category 3, 1, 2, 4). */
	public static class ImageUrl implements Serializable {

		private static final long serialVersionUID = 1L;

		@SerializedName("category")
		private int imageCategory;
		@SerializedName("id")
		private String imageID;
		@SerializedName("url")
		private String imageUrl;

		public int getImageCategory() {
			return imageCategory;
		}

		public String getImageID() {
			return imageID;
		}

		public String getImageUrl() {
			return imageUrl;
		}
	}
}
