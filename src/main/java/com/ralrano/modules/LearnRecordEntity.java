package com.ralrano.modules;

import java.io.Serializable;
import java.util.List;

/**
 * A learning record (task group) as the ongoing-plan list gives it after JSONDataConverter. Gson
 * fills Results from one group; it travels as an Intent extra, so every part is Serializable.
 */
public class LearnRecordEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	/** One group: {id, title, status, ratio, expired_time, plan_type, depends[], content[]}. */
	public static class Results implements Serializable {

		private static final long serialVersionUID = 1L;

		private String id;
		private String title;
		private int status;
		private int ratio;
		private String expired_time;
		private int plan_type;
		private List<Content> content;

		public String getId() {
			return id;
		}

		public String getTitle() {
			return title;
		}

		public int getStatus() {
			return status;
		}

		public int getRatio() {
			return ratio;
		}

		public String getExpired_time() {
			return expired_time;
		}

		public int getPlan_type() {
			return plan_type;
		}

		public List<Content> getContent() {
			return content;
		}
	}

	/** One item of a group: {id (the user task), type, status, ratio, content}. */
	public static class Content implements Serializable {

		private static final long serialVersionUID = 1L;

		private String id;
		private String type;
		private int status;
		private int ratio;
		private ContentDetail content;

		public String getId() {
			return id;
		}

		public String getType() {
			return type;
		}

		public int getStatus() {
			return status;
		}

		public int getRatio() {
			return ratio;
		}

		public ContentDetail getContent() {
			return content;
		}
	}

	/** What an item points at (a mobile task, a light app...): {id, name, description, url}. */
	public static class ContentDetail implements Serializable {

		private static final long serialVersionUID = 1L;

		private String id;
		private String name;
		private String description;
		private String url;

		public String getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public String getDescription() {
			return description;
		}

		public String getUrl() {
			return url;
		}
	}
}
