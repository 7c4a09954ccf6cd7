package com.ralrano.model.exam;

import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Answers whose submit failed, kept to be sent again later. Each entry is a JSON string
 * {json_data, result_id, save_time, type}.
 */
public class ExamOrSurveyCacheEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	private final ArrayList<String> mCacheObjects = new ArrayList<String>();

	public ExamOrSurveyCacheEntity() {
	}

	public synchronized void addCacheObject(String cacheObject) {
		mCacheObjects.add(cacheObject);
	}

	/** A copy, so callers may delete entries while walking it. */
	public synchronized List<String> getCacheObjects() {
		return new ArrayList<String>(mCacheObjects);
	}

	/** Removes every entry saved for this exam or survey result. */
	public synchronized void deleteObjectFromResultId(String resultId) {
		for (Iterator<String> it = mCacheObjects.iterator(); it.hasNext();) {
			try {
				if (String.valueOf(resultId).equals(new JSONObject(it.next()).optString("result_id"))) {
					it.remove();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
