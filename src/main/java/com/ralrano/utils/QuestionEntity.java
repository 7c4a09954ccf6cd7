package com.ralrano.utils;

import com.google.gson.annotations.SerializedName;

import org.json.JSONArray;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One exam or survey question as the server sends it (built with Gson from the question JSON:
 * id, type, title, score, options, images), plus the answer the user is giving to it.
 * Types: 5 single choice, 6 multiple choice, 8 true/false, 9 sort; any other type is an open question.
 */
public class QuestionEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	@SerializedName("id")
	private String _QuesitonID;
	@SerializedName("type")
	private int _Type;
	@SerializedName("title")
	private String _Title;
	@SerializedName("score")
	private String _Score;
	@SerializedName("options")
	private ArrayList<OptionEntity> options = new ArrayList<OptionEntity>();
	@SerializedName("images")
	private List<QuestionImage> questionImages;

	private boolean ifHasDo;
	/** A stored sort answer (letters), shown when reviewing. */
	private String sortAnswer;
	/** Option ids in the order the user picked them. */
	private ArrayList<String> sortList = new ArrayList<String>();
	private String sortListText = "";
	private String subAnswer;
	private String openAnswer;
	private String videoUrl;
	private String recordUrl;
	private int recordTime;
	private List<imageUrl> imageUrls;

	public QuestionEntity() {
	}

	public String get_QuesitonID() {
		return _QuesitonID;
	}

	public int get_Type() {
		return _Type;
	}

	public String get_Title() {
		return _Title;
	}

	public String get_Score() {
		return _Score;
	}

	public boolean isIfHasDo() {
		return ifHasDo;
	}

	public void setIfHasDo(boolean ifHasDo) {
		this.ifHasDo = ifHasDo;
	}

	public ArrayList<OptionEntity> getOptions() {
		if (options == null) {
			options = new ArrayList<OptionEntity>();
		}
		return options;
	}

	public List<QuestionImage> getQuestionImages() {
		return questionImages;
	}

	public String getSortAnswer() {
		return sortAnswer;
	}

	public void setSortAnswer(String sortAnswer) {
		this.sortAnswer = sortAnswer;
	}

	/** The picked option ids in order, as the "answers" value of a sort answer. */
	public JSONArray getSortList() {
		return new JSONArray(sortList == null ? new ArrayList<String>() : sortList);
	}

	/** Appends the next picked option id. */
	public void setSortList(String optionID) {
		if (sortList == null) {
			sortList = new ArrayList<String>();
		}
		sortList.add(optionID);
	}

	public void clearSortList() {
		if (sortList != null) {
			sortList.clear();
		}
	}

	public String getSortListText() {
		return sortListText == null ? "" : sortListText;
	}

	/** Appends the letter of the next picked option; "" starts again. */
	public void setSortListText(String letter) {
		if (letter == null || letter.length() == 0) {
			sortListText = "";
		} else {
			sortListText = getSortListText() + letter;
		}
	}

	public String getSubAnswer() {
		return subAnswer;
	}

	public void setSubAnswer(String subAnswer) {
		this.subAnswer = subAnswer;
	}

	public String getOpenAnswer() {
		return openAnswer;
	}

	public void setOpenAnswer(String openAnswer) {
		this.openAnswer = openAnswer;
	}

	public String getVideoUrl() {
		return videoUrl;
	}

	public void setVideoUrl(String videoUrl) {
		this.videoUrl = videoUrl;
	}

	public String getRecordUrl() {
		return recordUrl;
	}

	public void setRecordUrl(String recordUrl) {
		this.recordUrl = recordUrl;
	}

	public int getRecordTime() {
		return recordTime;
	}

	public void setRecordTime(int recordTime) {
		this.recordTime = recordTime;
	}

	public List<imageUrl> getImageUrls() {
		return imageUrls;
	}

	public void setImageUrls(List<imageUrl> imageUrls) {
		this.imageUrls = imageUrls;
	}

	/** A picture, video, audio or PDF attached to the question (category 3, 1, 2, 4), read as an option's. */
	public static class QuestionImage extends OptionEntity.ImageUrl {

		private static final long serialVersionUID = 1L;
	}

	/** A picture the user attached to an open answer. */
	public class imageUrl implements Serializable {

		private static final long serialVersionUID = 1L;

		private String imageUrl;

		public imageUrl() {
		}

		public imageUrl(String imageUrl) {
			this.imageUrl = imageUrl;
		}

		public String getImageUrl() {
			return imageUrl;
		}

		public void setImageUrl(String imageUrl) {
			this.imageUrl = imageUrl;
		}
	}
}
