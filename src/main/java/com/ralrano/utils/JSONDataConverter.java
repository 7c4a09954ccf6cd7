/*
 * Reshapes a paged task list. The paging fields and a fixed set of keys are copied from each
 * result. In each result's content list, a course item that has inner items is expanded into one
 * entry per inner item, and every other item passes through unchanged. A null input returns null.
 */
package com.ralrano.utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONDataConverter {
	public static JSONObject convertTaskAndHistoryJson(JSONObject dataSrc){
		JSONObject targetObj = null;
		if(dataSrc == null) return targetObj;
		targetObj = new JSONObject();
		try{ 
			// optInt gives 0 and optString an empty string when the key is missing.
			targetObj.put("count", dataSrc.optInt("count"));
			targetObj.put("next", dataSrc.optString("next"));
			targetObj.put("previous", dataSrc.optString("previous"));
			JSONArray targetResults = new JSONArray();
			JSONArray datas = dataSrc.optJSONArray("results");
			// A missing "results" array throws here; the catch below then returns the object with
			// the paging fields but no "results" key.
			for(int i = 0; i < datas.length(); i++){
				JSONObject targetResult = new JSONObject();
				targetResult.put("id", datas.optJSONObject(i).opt("id"));
				targetResult.put("status", datas.optJSONObject(i).opt("status"));
				targetResult.put("ratio", datas.optJSONObject(i).opt("ratio"));
				targetResult.put("last_update_time", datas.optJSONObject(i).opt("last_update_time"));
				targetResult.put("task", datas.optJSONObject(i).opt("task"));
				targetResult.put("release_time", datas.optJSONObject(i).opt("release_time"));
				targetResult.put("expired_time", datas.optJSONObject(i).opt("expired_time"));
				targetResult.put("type", datas.optJSONObject(i).opt("type"));
				targetResult.put("category", datas.optJSONObject(i).opt("category"));
				targetResult.put("plan_settop", datas.optJSONObject(i).opt("plan_settop"));
				targetResult.put("title", datas.optJSONObject(i).opt("title"));
				targetResult.put("urgency", datas.optJSONObject(i).opt("urgency"));
				targetResult.put("create_time", datas.optJSONObject(i).opt("create_time"));
				targetResult.put("finish_time", datas.optJSONObject(i).opt("finish_time"));
				targetResult.put("order_control", datas.optJSONObject(i).opt("order_control"));
				targetResult.put("invalid", datas.optJSONObject(i).opt("invalid"));
				targetResult.put("plan_type", datas.optJSONObject(i).opt("plan_type"));
				targetResult.put("depends", datas.optJSONObject(i).opt("depends"));
				JSONArray targetContents = new JSONArray();
				JSONArray contents = datas.optJSONObject(i).optJSONArray("content");
				// Each result needs a "content" array; a missing one throws and ends the
				// conversion the same way, leaving earlier results out too.
				for(int j = 0; j < contents.length(); j++){
					String tmpType = contents.optJSONObject(j).optString("type");
					// Items of any other type, or with no type, are appended as they are.
					if(!"course".equals(tmpType)){//不是course类型
						targetContents.put(contents.optJSONObject(j));
					}else{
						JSONObject tmpContent = contents.optJSONObject(j).optJSONObject("content");
						JSONArray tmpContents = tmpContent == null ? null : tmpContent.optJSONArray("content");
						// Example: a course whose content.content holds three items becomes three
						// entries. Each repeats the course item's id, status, ratio and type, and
						// wraps the course's id, name, big_cover and category around one of the
						// three items as its content.
						if(tmpContents != null && tmpContents.length() > 0){
							for(int k = 0; k < tmpContents.length(); k++){
								JSONObject targetContent = new JSONObject();
								targetContent.put("id", contents.optJSONObject(j).opt("id"));
								targetContent.put("status", contents.optJSONObject(j).opt("status"));
								targetContent.put("ratio", contents.optJSONObject(j).opt("ratio"));
								targetContent.put("type", contents.optJSONObject(j).opt("type"));
								JSONObject tmpObj = new JSONObject();
								tmpObj.put("id", tmpContent.opt("id"));
								tmpObj.put("name", tmpContent.opt("name"));
								tmpObj.put("big_cover", tmpContent.opt("big_cover"));
								tmpObj.put("category", tmpContent.opt("category"));
								tmpObj.put("content", tmpContents.opt(k));
								targetContent.put("content", tmpObj);
								targetContents.put(targetContent);
							}
						}else{
							// With no inner items, the course's inner content object is added as
							// it is, not wrapped; with no inner content object, the course item is.
							targetContents.put(tmpContent == null ? contents.optJSONObject(j) : tmpContent);
						}
					}
				}
				targetResult.put("content", targetContents);
				targetResults.put(targetResult);
			}
			targetObj.put("results", targetResults);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return targetObj;
	}
}
