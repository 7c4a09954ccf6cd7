package com.ralrano.modules;

/**
 * A notice as GET survey/notice/{id}/?task= gives it: {id, name, content (HTML), create_time,
 * creator, feedback, my_feedback, is_submitted}. Gson target; ActionNoticePager reads it.
 */
public class NoticeEntityNew {

	private String id;
	private String name;
	private String content;
	private String create_time;
	private String creator;
	/** True when the learner is asked for a written answer. */
	private boolean feedback;
	private String my_feedback;
	private boolean is_submitted;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getContent() {
		return content;
	}

	public String getCreate_time() {
		return create_time;
	}

	public String getCreator() {
		return creator;
	}

	public boolean isFeedback() {
		return feedback;
	}

	public String getMy_feedback() {
		return my_feedback;
	}

	public boolean isIs_submitted() {
		return is_submitted;
	}
}
