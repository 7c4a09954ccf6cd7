/*
 * Part of the stand-in server: the admin create screens (see StubServer). The material library ("materials" in
 * seed/create.json: {id, title, type (0 video, 1 pdf, 500 plan task, 17 light app), category, product_line, status,
 * size, create_time, last_update_time, owner_name, url}), adding and deleting task categories (the list is TaskApi's,
 * over the same "categories"), and quick-publish, which turns a course, notice or mobile task into a record of
 * AdminApi's "admin_tasks" with a member row per recipient.
 */
package com.ralrano.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class CreateApi implements StubServer.Api {

    @Override
    public void register(StubServer s) {
        Store st = s.store;

        // The library: filtered by status, product_line and category, newest first, paged.
        s.route("GET", "/api/v1/material/", true, r -> {
            List<JSONObject> out = new ArrayList<>();
            synchronized (st.coll("materials")) {
                for (JSONObject m : st.coll("materials")) {
                    if (!matches(r, m, "status") || !matches(r, m, "product_line") || !matches(r, m, "category")) continue;
                    out.add(m);
                }
            }
            out.sort((a, b) -> b.optString("create_time").compareTo(a.optString("create_time")));
            return StubServer.page(r, out);
        });

        // A new category; a name already used for the same content type is refused with code 4003.
        s.route("POST", "/api/v1/course/category/", true, r -> {
            JSONObject body = r.json();
            String name = body.optString("name").trim();
            String type = body.optString("content_type", "plan");
            if (name.isEmpty()) return StubServer.json(400, new JSONObject().put("name", "This field may not be blank."));
            synchronized (st.coll("categories")) {
                for (JSONObject c : st.coll("categories")) {
                    if (name.equals(c.optString("name").trim()) && type.equals(c.optString("content_type"))) {
                        return StubServer.code(4003, "A category with this name already exists.");
                    }
                }
                JSONObject c = new JSONObject().put("id", st.nextId()).put("name", name).put("type", 0)
                        .put("parent", JSONObject.NULL).put("content_type", type);
                st.coll("categories").add(0, c);
                // The app reads the new category's fields beside the code.
                return StubServer.ok(new JSONObject(c.toString()).put("code", 0));
            }
        });

        s.route("DELETE", "/api/v1/course/category/(\\d+)/", true, r -> {
            JSONObject c = st.find("categories", "id", r.group(1));
            if (c == null) return StubServer.json(404, new JSONObject().put("detail", "Not found."));
            st.coll("categories").remove(c);
            return StubServer.code(0, null);
        });

        // Publishes a task: {name, expired_time, category?, content:{type, ...}, send_to_all | users/groups/user_search}.
        s.route("POST", "/api/v3/notification/task/quick-publish/", true, r -> {
            JSONObject body = r.json();
            String name = body.optString("name").trim();
            JSONObject content = body.optJSONObject("content");
            if (name.isEmpty()) return StubServer.json(400, new JSONObject().put("name", "This field may not be blank."));
            if (content == null) return StubServer.json(400, new JSONObject().put("content", "This field is required."));
            List<JSONObject> members = recipients(st, body);
            if (members.isEmpty()) return StubServer.json(400, new JSONObject().put("users", "No recipients."));
            int id = st.nextId();
            JSONObject task = new JSONObject().put("id", id).put("name", name).put("content_type", "plan")
                    .put("status", 2).put("creater", r.user.optString("real_name")).put("creater_id", r.user.optInt("id"))
                    .put("start_time", AdminApi.time(0))
                    .put("end_time", body.optString("expired_time").replace(' ', 'T'))
                    .put("child_info", new JSONObject().put("child_type", content.optString("type"))
                            .put("child_content_id", String.valueOf(st.nextId())).put("child_task_id", String.valueOf(id)))
                    .put("content", content).put("members", Store.arr(members));
            if (body.has("category")) task.put("category", body.opt("category"));
            st.coll(AdminApi.TASKS).add(task);
            return StubServer.code(0, new JSONObject().put("id", id));
        });
    }

    private static boolean matches(StubServer.Request r, JSONObject m, String field) {
        return !r.query.containsKey(field) || r.query.get(field).equals(m.optString(field));
    }

    /** A member row of the record for everyone the task goes to: all members, or the users, groups and filter named. */
    private static List<JSONObject> recipients(Store st, JSONObject body) throws Exception {
        Map<String, JSONObject> chosen = new LinkedHashMap<>();
        boolean all = body.optBoolean("send_to_all");
        JSONArray users = body.optJSONArray("users");
        JSONArray groups = body.optJSONArray("groups");
        // a select-all under a member filter sends the filter as user_search
        JSONObject filter = body.optJSONObject("user_search");
        List<JSONObject> found = filter == null || filter.length() == 0 ? new ArrayList<>() : MemberApi.search(st, filter);
        synchronized (st.coll("members")) {
            for (JSONObject m : st.coll("members")) {
                boolean in = all || found.contains(m) || contains(users, m.optString("user"));
                for (int i = 0; !in && groups != null && i < groups.length(); i++) {
                    JSONObject g = st.find("member_groups", "id", groups.opt(i));
                    in = g != null && contains(g.optJSONArray("users"), m.optString("id"));
                }
                if (in) chosen.put(m.optString("user"), m);
            }
        }
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject m : chosen.values()) {
            JSONObject org = st.find("member_orgs", "id", m.opt("organization"));
            out.add(new JSONObject().put("user", m.optInt("user")).put("account_name", m.optString("account_name"))
                    .put("real_name", m.optString("real_name")).put("org_name", org == null ? "" : org.optString("name"))
                    .put("fetched", false).put("status", 1).put("passed", false).put("score", "")
                    .put("big_cover", "").put("scored", 0));
        }
        return out;
    }

    private static boolean contains(JSONArray a, String value) {
        for (int i = 0; a != null && i < a.length(); i++) {
            if (value.equals(String.valueOf(a.opt(i)))) return true;
        }
        return false;
    }
}
