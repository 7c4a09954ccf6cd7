/*
 * Plain bean for one news item, holding its category, texts, cover, times, counters and two flags,
 * each with a getter and a setter. Nothing is checked or derived, so every field reads as whatever
 * was last set, with 0, false or null by default.
 */
package com.ralrano.modules;

/**
 * One news item of the feed (headline or list row). A fresh entity (id 0) is the blank row the
 * news list adds when every item of a page is already a headline.
 */
public class NewsEntity {

	/**
	 * A new instance has 0 here, which is how the blank row described above is told apart from
	 * real items.
	 */
	private int id;
	private int category;
	private String categoryName;
	private String newsAbstract;
	private String name;
	private String bigCover;
	/**
	 * Both times are kept as the strings they were set with; nothing here parses or compares them.
	 */
	private String createTime;
	private String lastUpdateTime;
	private boolean comment;
	private int commentCount;
	/**
	 * The three counters are plain ints set from outside; nothing in this class increments them.
	 */
	private int browseCount;
	private int praiseCount;
	private boolean shareAble;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getCategory() {
		return category;
	}
	public void setCategory(int category) {
		this.category = category;
	}
	public String getCategoryName() {
		return categoryName;
	}
	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}
	public String getNewsAbstract() {
		return newsAbstract;
	}
	public void setNewsAbstract(String newsAbstract) {
		this.newsAbstract = newsAbstract;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getBigCover() {
		return bigCover;
	}
	public void setBigCover(String bigCover) {
		this.bigCover = bigCover;
	}
	public String getCreateTime() {
		return createTime;
	}
	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}
	public String getLastUpdateTime() {
		return lastUpdateTime;
	}
	public void setLastUpdateTime(String lastUpdateTime) {
		this.lastUpdateTime = lastUpdateTime;
	}
	public boolean isComment() {
		return comment;
	}
	public void setComment(boolean comment) {
		this.comment = comment;
	}
	public int getCommentCount() {
		return commentCount;
	}
	public void setCommentCount(int commentCount) {
		this.commentCount = commentCount;
	}
	public int getBrowseCount() {
		return browseCount;
	}
	public void setBrowseCount(int browseCount) {
		this.browseCount = browseCount;
	}
	public int getPraiseCount() {
		return praiseCount;
	}
	public void setPraiseCount(int praiseCount) {
		this.praiseCount = praiseCount;
	}
	public boolean isShareAble() {
		return shareAble;
	}
	public void setShareAble(boolean shareAble) {
		this.shareAble = shareAble;
	}
}
