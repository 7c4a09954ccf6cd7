/*
 * Gson bean for the answers of a question. The detail page parses its question response into it
 * and reads results, and each ReplyResults also travels alone as an Intent extra, which needs
 * every nested class to be Serializable.
 */
package com.ralrano.modules;

import java.io.Serializable;
import java.util.List;

/**
 * The answers of a question as the server sends them (Gson bean): {count, results[]}. A result
 * with id -2 is the "no answer yet" placeholder row of the detail list.
 */
public class ZhiliaoReplyEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	private int count;
	private List<ReplyResults> results;

	public int getCount() {
		return count;
	}
	public List<ReplyResults> getResults() {
		return results;
	}

	public static class ReplyResults implements Serializable {

		private static final long serialVersionUID = 1L;

		/**
		 * The detail page sets this to -2 for its placeholder row; for answers from the server it
		 * is read as received.
		 */
		private int id;
		private String content;
		private String create_time;
		private int up_number;
		private boolean has_approved;
		/**
		 * Author of the answer; Gson leaves it null when the response has no user_info.
		 */
		private UserInfo user_info;

		public int getId() {
			return id;
		}
		public void setId(int id) {
			this.id = id;
		}
		public String getContent() {
			return content;
		}
		public String getCreate_time() {
			return create_time;
		}
		public int getUp_number() {
			return up_number;
		}
		public void setUp_number(int up_number) {
			this.up_number = up_number;
		}
		public boolean getHas_approved() {
			return has_approved;
		}
		public void setHas_approved(boolean has_approved) {
			this.has_approved = has_approved;
		}
		public UserInfo getUser_info() {
			return user_info;
		}
	}

	public static class UserInfo implements Serializable {

		private static final long serialVersionUID = 1L;

		private int id;
		private String real_name;
		private String account_name;
		private String icon;

		public int getId() {
			return id;
		}
		public String getReal_name() {
			return real_name;
		}
		public String getAccount_name() {
			return account_name;
		}
		public String getIcon() {
			return icon;
		}
	}
}
