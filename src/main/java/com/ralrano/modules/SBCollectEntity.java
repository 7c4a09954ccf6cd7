/*
 * Holds one page of collected items: a total count, previous and next page strings, and a list of
 * CollectResults, each with a SectionInfo of progress numbers. All three classes are Serializable
 * with fixed serialVersionUIDs. CollectResults and SectionInfo are non-static inner classes.
 * Serializing one of them therefore also writes the enclosing SBCollectEntity, including its whole
 * results list, through the hidden outer reference.
 */
package com.ralrano.modules;

import java.io.Serializable;
import java.util.List;

public class SBCollectEntity implements Serializable{

	/**
	 * Kept fixed so previously serialized instances still read back. Changing it, or any of the
	 * inner class ids, makes old data fail to deserialize.
	 */
	private static final long serialVersionUID = 72114409253271701L;

	private int count;
	private String previous;
	private String next;
	private List<CollectResults> results;

	public int getCount() {
		return count;
	}
	public void setCount(int count) {
		this.count = count;
	}
	public String getPrevious() {
		return previous;
	}
	public void setPrevious(String previous) {
		this.previous = previous;
	}
	public String getNext() {
		return next;
	}
	public void setNext(String next) {
		this.next = next;
	}
	public List<CollectResults> getResults() {
		return results;
	}
	public void setResults(List<CollectResults> results) {
		this.results = results;
	}

	public class CollectResults implements Serializable {

		private static final long serialVersionUID = -467050243979563264L;

		private int id;
		/**
		 * collect_num and is_check are primitives, so they read as 0 and false until set rather
		 * than null.
		 */
		private int collect_num;
		private String name;
		private String big_cover;
		private boolean is_check;
		private SectionInfo section_info;
		
		public int getId() {
			return id;
		}
		public void setId(int id) {
			this.id = id;
		}
		/**
		 * These accessors use camelCase names such as getCollectNum and getIsCheck over snake_case
		 * fields. Anything matching by accessor name therefore sees different names than anything
		 * matching by field name.
		 */
		public int getCollectNum() {
			return collect_num;
		}
		public void setCollectNum(int collect_num) {
			this.collect_num = collect_num;
		}
		public String getName() {
			return name;
		}
		/**
		 * The parameter is named title, but it sets name.
		 */
		public void setName(String title) {
			this.name = title;
		}
		public String getBigCover() {
			return big_cover;
		}
		public void setBigCover(String big_cover) {
			this.big_cover = big_cover;
		}
		public boolean getIsCheck() {
			return is_check;
		}
		public void setIsCheck(boolean is_check) {
			this.is_check = is_check;
		}
		public SectionInfo getSectionInfo() {
			return section_info;
		}
		public void setSectionInfo(SectionInfo section_info) {
			this.section_info = section_info;
		}
	}
	
	public class SectionInfo implements Serializable {

		private static final long serialVersionUID = 800355885697797581L;

		/**
		 * Progress values are all ints, so each ratio holds a whole number, and an unset field
		 * reads as 0.
		 */
		private int last_id;
		private int last_order;
		private int all_ratio;
		private int last_ratio;
		
		public int getLast_id() {
			return last_id;
		}
		public void setLast_id(int last_id) {
			this.last_id = last_id;
		}
		public int getLast_order() {
			return last_order;
		}
		public void setLast_order(int last_order) {
			this.last_order = last_order;
		}
		public int getAll_ratio() {
			return all_ratio;
		}
		public void setAll_ratio(int all_ratio) {
			this.all_ratio = all_ratio;
		}
		public int getLast_ratio() {
			return last_ratio;
		}
		public void setLast_ratio(int last_ratio) {
			this.last_ratio = last_ratio;
		}
	}
}
