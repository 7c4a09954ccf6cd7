/*
 * Fills the public fields of a class from a JSON object by reflection. A field's name is its key
 * path, with the digit "1" splitting nested keys, so user_info1icon reads json.user_info.icon.
 * Array fields take a JSON array whose strings are copied or whose objects are filled recursively
 * into the component type. Other fields take the key's string value, and boolean fields read it as
 * a flag. The nested classes are the target shapes, and parseResponse wraps fillParameters so that
 * any failure yields null.
 */
package com.ralrano.utils;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONParser {

	/**
	 * mClass needs an accessible no-argument constructor; if creating the instance fails, null is
	 * returned without logging anything.
	 */
	public static <T> T parseResponse(Class<T> mClass, JSONObject json) {
		T t = null;
		try {
			t = mClass.newInstance();
		} catch (Exception e) {
			return t;
		}
		try {
			fillParameters(mClass, json, t);
		} catch (Exception e) {
			e.printStackTrace();
			t = null;
		}
		
		return t;
	}
	
	/**
	 * With t null a new instance is made; otherwise the given t is updated only where the JSON
	 * supplies a value and its other fields keep what they held. Any reflection or JSON failure is
	 * rethrown as a JSONException, which ends the whole fill.
	 */
	public static <T> T fillParameters(Class<T> mClass, JSONObject responseJson, T t) throws JSONException {
		if (t == null) {
			try {
				t = mClass.newInstance();
			} catch (Exception e) {
				throw new JSONException(e.getMessage());
			}
		}
		
		try {
			// getFields returns public fields only, inherited ones included, so a subclass is
			// mapped by its own and its parents' public fields.
			Field[] fields = mClass.getFields();
			for (Field field : fields) {
				String name = field.getName(); 
				// a "1" in a field name separates the nested JSON keys
				if (field.getType().isArray()) {
					// split takes a regex, but "1" matches only itself: detail1finish becomes
					// ["detail", "finish"].
					String[] names = name.split("1");
					JSONObject json = responseJson;
					// Walks every key but the last as nested objects; if one is missing, the array
					// is null and the field keeps its previous value.
					for (int i = 0; json != null && i < names.length - 1; i++) {
						json = getSafeObject(json, names[i]);
					}
					JSONArray array = json == null ? null : getSafeArray(json, names[names.length - 1]);
					if (array != null) {
						int length = array.length();
						Class<?> type = field.getType().getComponentType();
						Object internalArray = Array.newInstance(type, length);
						// Set before its elements are filled, so when an element fails on a
						// caller-supplied t, that field is left holding a partly filled array.
						field.set(t, internalArray);
						for (int i = 0; i < length; i++) {
							if (type == String.class) {
								Array.set(internalArray, i, array.getString(i));
							} else {
								// A non-string component type needs every element to be an object;
								// a string or number element throws and fails the whole fill.
								Array.set(internalArray, i, fillParameters(type, array.getJSONObject(i), null));
							}
						}
					}
				} else {
					String[] names = name.split("1");
					JSONObject json = responseJson;
					// Example: content1content_txt looks up "content", then "content_txt" inside
					// it.
					for (int i = 0; i < names.length - 1; i++) {
						json = getSafeObject(json, names[i]);
						if (json == null) {
							// fall back to the first array element that holds the last key
							JSONArray array = getSafeArray(responseJson, names[i]);
							if (array != null) {
								for (int idx = 0; idx < array.length(); idx++) {
									try {
										JSONObject object = array.getJSONObject(idx);
										if (object.has(names[names.length - 1])) {
											json = object;
											break;
										}
									} catch (JSONException e) {}
								}
							} else {
								// Neither an object nor an array under this key, so the field is
								// skipped.
								json = null;
								break;
							}
						}
					}
					
					if (json != null) {
						// With a null fallback, optString returns null for an absent key and the
						// field is left unchanged; a present non-string value arrives as text.
						String value = getSafeString(json, names[names.length - 1]);
						if (value == null) {
							continue;
						}
						if (field.getType() == boolean.class) {
							// Only "Y" or "1" count as true; any other present value sets false.
							field.setBoolean(t, value.equals("Y") || value.equals("1"));
							continue;
						}
						// Any field reaching here must be a String, or set throws and the fill
						// fails.
						field.set(t, value);
					}
				}
			}
			return t;
		} catch (Exception e) {
			e.printStackTrace();
			throw new JSONException(e.getMessage());
		}
	}
	
	private static String getSafeString(JSONObject json, String key) {
		return json.optString(key, null);
	}
	
	/**
	 * Returns null instead of throwing when the key is absent or holds something other than an
	 * object; getSafeArray below does the same for arrays.
	 */
	private static JSONObject getSafeObject(JSONObject json, String name) {
		JSONObject value = null;
		try {
			value = json.getJSONObject(name);
		} catch (JSONException e) {}
		return value;
	}
	
	private static JSONArray getSafeArray(JSONObject json, String key) {
		JSONArray value = null;
		try {
			value = json.getJSONArray(key);
		} catch (JSONException e) {}
		return value;
	}
	
	/**
	 * Declares no fields, so OtherTask and FinishTask are mapped only by their own public fields.
	 */
	public static abstract class Task{
		
	}
	
	/**
	 * Element type of the CourseRecords detail arrays; its three fields are read straight from the
	 * keys of each element.
	 */
	public static class Course{
		public String icon;
		public String account_name;
		public String real_name;
		@Override
		public String toString() {
			return "Course [icon=" + icon + ", account_name=" + account_name
					+ ", real_name=" + real_name + "]";
		}
		
	}
	
	public static class Notice{
		public String icon;
		public String account_name;
		public String real_name;
		
		@Override
		public String toString() {
			return "Notice [icon=" + icon + ", account_name=" + account_name
					+ ", real_name=" + real_name + "]";
		}
		
	}

	public static class OtherTask extends Task{
		public String icon;
		public String account_name;
		public String real_name;
		@Override
		public String toString() {
			return "Task [icon=" + icon + ", account_name=" + account_name
					+ ", real_name=" + real_name + "]";
		}
		
	}
	public static class FinishTask extends Task{
		/**
		 * These three are read from the user_info object nested in each element.
		 */
		public String user_info1icon;
		public String user_info1account_name;
		public String user_info1real_name;
		public String scored;
		public String big_cover;
		public String create_time;
		
		@Override
		public String toString() {
			return "FinishTask [user_info1icon=" + user_info1icon
					+ ", user_info1account_name=" + user_info1account_name
					+ ", user_info1real_name=" + user_info1real_name
					+ ", scored=" + scored + ", big_cover=" + big_cover
					+ ", create_time=" + create_time + "]";
		}
		
	}
	/**
	 * Mapped from the top level of a paged reply: count, next and previous as strings, and results
	 * as an array of RecordItem objects.
	 */
	public static class Records{
		public String count;
		public String next;
		public String previous;
		public RecordItem[] results;
		@Override
		public String toString() {
			return "Records [results=" + Arrays.toString(results)
					+ ", previous=" + previous + ", count=" + count
					+ ", next=" + next + "]";
		}
		
		
	}
	
	public static class RecordItem{
		public String expired_time;
		public String status;
		public String object_id;
		public String create_from;
		public String parent;
		public String creater;
		public String id;
		public String category;
		public String name;
		public String email_template;
		/**
		 * Filled element by element with getString.
		 */
		public String[] visible_orgs;
		public String child_type;
		public String start_time;
		public String task_auto_publish;
		public String content_type;
		public String finish_rate;
		
		@Override
		public String toString() {
			return "RecordItem [expired_time=" + expired_time + ", status="
					+ status + ", object_id=" + object_id + ", create_from="
					+ create_from + ", parent=" + parent + ", creater="
					+ creater + ", id=" + id + ", category=" + category
					+ ", name=" + name + ", email_template=" + email_template
					+ ", visible_orgs=" + Arrays.toString(visible_orgs)
					+ ", child_type=" + child_type + ", start_time="
					+ start_time + ", task_auto_publish=" + task_auto_publish
					+ ", content_type=" + content_type + ", finish_rate="
					+ finish_rate + "]";
		}
		
	}
	
	public static class TestRecords{
		
		public String start_time;
		public String name;
		public String expired_time;
		public String creater;
			/**
			 * Each detail array reads one key under detail, such as detail.passed.
			 */
			public Test[] detail1unfetch;
			public Test[] detail1passed;
			public Test[] detail1unpassed;
			public Test[] detail1unfinish;
			
		/**
		 * Read from content.content_txt, or from the first element of a content array that holds
		 * content_txt.
		 */
		public String content1content_txt;
		@Override
		public String toString() {
			return "TestRecords [start_time=" + start_time + ", name=" + name
					+ ", expired_time=" + expired_time + ", creater=" + creater
					+ ", detail1unfetch=" + Arrays.toString(detail1unfetch)
					+ ", detail1finish=" + Arrays.toString(detail1passed)
					+ ", detail1passed=" + Arrays.toString(detail1unpassed)
					+ ", detail1unpassed=" + Arrays.toString(detail1unfinish)
					+ "]";
		}
		
		
	}
	public static class NoticeRecords{
		
		public String start_time;
		public String name;
		public String expired_time;
		public String creater;
			public Notice[] detail1unfetch;
			public Notice[] detail1finish;
			public Notice[] detail1unfinish;
			
		public String content1content_txt;
		@Override
		public String toString() {
			return "NoticeRecords [start_time=" + start_time + ", name=" + name
					+ ", expired_time=" + expired_time + ", creater=" + creater
					+ ", detailunfetch=" + Arrays.toString(detail1unfetch)
					+ ", detail1finish=" + Arrays.toString(detail1finish)
					+ ", detail1unfinish=" + Arrays.toString(detail1unfinish)
					+ "]";
		}
		
		
	}
	public static class CourseRecords{
		
		public String start_time;
		public String name;
		public String expired_time;
		public String creater;
			public Course[] detail1unfetch;
			public Course[] detail1finish;
			public Course[] detail1underway;
			public Course[] detail1initial;
			
		/**
		 * A plain key, so an object under "content" is stored as its text.
		 */
		public String content;
		@Override
		public String toString() {
			return "CourseRecords [start_time=" + start_time + ", name=" + name
					+ ", expired_time=" + expired_time + ", creater=" + creater
					+ ", detail_unfetch=" + Arrays.toString(detail1unfetch)
					+ ", detail_finish=" + Arrays.toString(detail1finish)
					+ ", detail_underway="
					+ Arrays.toString(detail1underway)
					+ ", detail_initial=" + Arrays.toString(detail1initial)
					+ "]";
		}

	}
	public static class TaskRecords{
		
		public String start_time;
		public String name;
		public String expired_time;
		/**
		 * Elements of the finish array carry nested user_info fields, so they map to FinishTask;
		 * the unfinish and unfetch arrays use the flat OtherTask.
		 */
		public FinishTask[] detail1finish;
		public OtherTask[] detail1unfinish;
		public OtherTask[] detail1unfetch;
		public String content1big_cover;
		public String content1description;
		public String content1res_url;
		@Override
		public String toString() {
			return "TaskRecords [start_time=" + start_time + ", name=" + name
					+ ", expired_time=" + expired_time + ", content1big_cover="
					+ content1big_cover + ", content1description="
					+ content1description + ", detail1unfetch="
					+ Arrays.toString(detail1unfetch) + ", detail1finish="
					+ Arrays.toString(detail1finish)
					+ ", detail1unfinish=" + Arrays.toString(detail1unfinish)
					+ "]";
		}
		
		
	}
	public static class Test{
		public String icon;
		public String account_name;
		public String real_name;
		@Override
		public String toString() {
			return "Test [icon=" + icon + ", account_name=" + account_name
					+ ", real_name=" + real_name + "]";
		}
		
		
	}
		
}
