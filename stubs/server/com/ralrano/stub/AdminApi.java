/*
 * Part of the stand-in server: the admin area's home charts and task records (see StubServer). Published tasks
 * live in the store collection "admin_tasks" (seed/admin.json; the create endpoints add to it). A record:
 * {id, name, content_type:"plan", status (0 transcoding, 1 scheduled, 2 published, 3 finished, 257 failed),
 *  creater, creater_id (user id), start_time, end_time (yyyy-MM-ddTHH:mm:ss; seeds may give start_days_ago and
 *  end_days_after instead), child_info:{child_type, child_content_id, child_task_id}, content:{...},
 *  members:[{user, account_name, real_name, org_name, fetched, status (1 not started, 2 going, 3 done), passed,
 *  score, big_cover, scored}], answers:[written survey answers]}.
 */
package com.ralrano.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

class AdminApi implements StubServer.Api {

    static final String TASKS = "admin_tasks";
    private static final long DAY = 24L * 3600 * 1000;

    @Override
    public void register(StubServer s) {
        Store st = s.store;
        synchronized (st.coll(TASKS)) {
            for (JSONObject t : st.coll(TASKS)) {
                try {
                    if (t.has("start_days_ago")) t.put("start_time", time(-t.getLong("start_days_ago")));
                    if (t.has("end_days_after")) t.put("end_time", time(t.getLong("end_days_after")));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        }

        // Home charts: task progress over every member of the published tasks, member engagement ("members"),
        // the GEI series ("admin_gei").
        // With ?share=1 only a share key for the public page.
        s.route("GET", "/api/v3/statistic/dashboard/", true, r -> {
            if ("1".equals(r.q("share", ""))) {
                String key = UUID.randomUUID().toString().replace("-", "");
                st.coll("admin_shares").add(new JSONObject().put("key", key).put("user", r.user.opt("id")));
                return StubServer.ok(new JSONObject().put("detail", new JSONObject().put("key", key)));
            }
            int[] progress = new int[5];
            for (JSONObject t : tasks(st)) {
                if (t.optInt("status") != 2 && t.optInt("status") != 3) continue;
                for (JSONObject m : StubServer.list(t.optJSONArray("members"))) progress[memberStatus(t, m)]++;
            }
            // As the member list buckets them: not activated, activated with a score up to 7, above 7.
            int[] engagement = new int[3];
            synchronized (st.coll("members")) {
                for (JSONObject m : st.coll("members")) {
                    engagement[!m.optBoolean("activate_status") ? 0 : m.optInt("activity_score") > 7 ? 2 : 1]++;
                }
            }
            JSONObject detail = new JSONObject()
                    .put("progress", new JSONObject().put("finished", progress[3]).put("underway", progress[2])
                            .put("initial", progress[1]).put("expired", progress[4]))
                    .put("engagement", new JSONObject().put("inactive", engagement[0]).put("active", engagement[1])
                            .put("engaged", engagement[2]))
                    .put("gei", Store.arr(st.coll("admin_gei")));
            return StubServer.ok(new JSONObject().put("detail", detail));
        });

        // The records, newest first: search, last_days, expired (0/1), only_mine (0/1), child_content_type (repeated).
        s.route("GET", "/api/v3/notification/task/new/", true, r -> {
            String search = r.q("search", "").toLowerCase(Locale.ROOT);
            int lastDays = r.qi("last_days", 0);
            String since = lastDays > 0 ? time(-lastDays) : "";
            Set<String> types = new HashSet<>(params(r, "child_content_type"));
            List<JSONObject> out = new ArrayList<>();
            for (JSONObject t : tasks(st)) {
                if (!r.q("content_type", t.optString("content_type")).equals(t.optString("content_type"))) continue;
                if (!t.optString("name").toLowerCase(Locale.ROOT).contains(search)) continue;
                if (t.optString("start_time").compareTo(since) < 0) continue;
                if (r.query.containsKey("expired") && (r.qi("expired", 0) == 1) != expired(t)) continue;
                boolean mine = r.user.optInt("id") == t.optInt("creater_id");
                if (r.query.containsKey("only_mine") && (r.qi("only_mine", 0) == 1) != mine) continue;
                if (!types.isEmpty() && !types.contains(t.getJSONObject("child_info").optString("child_type"))) continue;
                out.add(view(t, false));
            }
            out.sort((a, b) -> b.optString("start_time").compareTo(a.optString("start_time")));
            return page(r, out);
        });

        // One record, with its content.
        s.route("GET", "/api/v3/notification/task/new/(\\d+)/", true, r -> {
            JSONObject t = st.find(TASKS, "id", r.group(1));
            return t == null ? notFound() : StubServer.ok(view(t, true));
        });

        // The members of a record by state: type 0 progress (status 1-4), 1 not received (256, or 3 once
        // expired), 2 exam result (1 passed, 0 not passed).
        s.route("GET", "/api/v3/notification/task/process/detail/new/", true, r -> {
            JSONObject t = st.find(TASKS, "id", r.q("task_id", ""));
            if (t == null) return notFound();
            int type = r.qi("type", 0);
            List<String> statuses = params(r, "status");
            List<JSONObject> out = new ArrayList<>();
            for (JSONObject m : StubServer.list(t.optJSONArray("members"))) {
                boolean fetched = m.optBoolean("fetched");
                String state;
                if (type == 1) {
                    if (fetched) continue;
                    state = expired(t) ? "3" : "256";
                } else {
                    if (!fetched) continue;
                    if (type == 2) {
                        if (m.optInt("status") != 3) continue;
                        state = m.optBoolean("passed") ? "1" : "0";
                    } else {
                        state = String.valueOf(memberStatus(t, m));
                    }
                }
                if (!statuses.contains(state)) continue;
                out.add(new JSONObject().put("user", m.opt("user")).put("account_name", m.optString("account_name"))
                        .put("real_name", m.optString("real_name")).put("org_name", m.optString("org_name"))
                        .put("extra", new JSONObject().put("big_cover", m.optString("big_cover"))
                                .put("scored", m.optInt("scored")).put("score", m.optString("score"))));
            }
            return page(r, out);
        });

        // Deletes records; only failed ones (status 257) may go, otherwise nothing is deleted.
        s.route("POST", "/api/v1/notification/task/delete/", true, r -> {
            JSONArray ids = r.json().optJSONArray("tasks");
            List<JSONObject> doomed = new ArrayList<>();
            for (int i = 0; ids != null && i < ids.length(); i++) {
                JSONObject t = st.find(TASKS, "id", ids.opt(i));
                if (t == null) return notFound();
                if (t.optInt("status") != 257) {
                    return StubServer.json(400, new JSONObject().put("detail", "Only failed tasks can be deleted."));
                }
                doomed.add(t);
            }
            st.coll(TASKS).removeAll(doomed);
            return StubServer.code(0, new JSONObject().put("deleted", doomed.size()));
        });

        // Sends a record's report to an e-mail address (kept in "admin_exports").
        s.route("GET", "/api/v3/notification/task/process/export/", true, r -> {
            JSONObject t = st.find(TASKS, "id", r.q("task_id", ""));
            String email = r.q("email_list", "");
            if (t == null) return StubServer.code(40004, "No such task.");
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return StubServer.code(40001, "Invalid e-mail.");
            st.coll("admin_exports").add(new JSONObject().put("task_id", t.opt("id")).put("email", email)
                    .put("user", r.user.opt("id")));
            return StubServer.code(0, "The report was sent.");
        });

        // The written answers of a survey record (by survey id and survey task id).
        s.route("GET", "/api/v1/survey/result/open-answers/", true, r -> {
            for (JSONObject t : tasks(st)) {
                JSONObject child = t.getJSONObject("child_info");
                if (child.optString("child_content_id").equals(r.q("survey", ""))
                        && child.optString("child_task_id").equals(r.q("task", ""))) {
                    return page(r, StubServer.list(t.optJSONArray("answers")));
                }
            }
            return notFound();
        });
    }

    private static List<JSONObject> tasks(Store st) {
        synchronized (st.coll(TASKS)) {
            return new ArrayList<>(st.coll(TASKS));
        }
    }

    static String time(long daysFromNow) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT)
                .format(new Date(System.currentTimeMillis() + daysFromNow * DAY));
    }

    static boolean expired(JSONObject t) {
        String end = t.optString("end_time");
        return !end.isEmpty() && end.compareTo(time(0)) < 0;
    }

    /** 1 not started, 2 going, 3 done, 4 expired without being done. */
    private static int memberStatus(JSONObject t, JSONObject m) {
        int status = Math.max(1, Math.min(3, m.optInt("status", 1)));
        return status != 3 && expired(t) ? 4 : status;
    }

    /** A record as the list (or, with content, the detail) shows it, with its counts worked out. */
    private static JSONObject view(JSONObject t, boolean withContent) throws Exception {
        JSONObject v = new JSONObject(t, new String[] {"id", "name", "content_type", "status", "creater", "creater_id",
                "start_time", "end_time", "child_info"});
        int finish = 0, passed = 0;
        double scores = 0;
        List<JSONObject> members = StubServer.list(t.optJSONArray("members"));
        for (JSONObject m : members) {
            if (m.optBoolean("fetched") && m.optInt("status") == 3) {
                finish++;
                if (m.optBoolean("passed")) passed++;
                scores += m.optDouble("score", 0);
            }
        }
        v.put("expired", expired(t));
        v.put("extra", new JSONObject().put("finish", finish).put("total", members.size())
                .put("exam_passed", passed).put("exam_total", finish)
                .put("aver_score", finish == 0 ? "0" : String.format(Locale.ROOT, "%.1f", scores / finish)));
        if (withContent) v.put("content", t.optJSONObject("content") == null ? new JSONObject() : t.getJSONObject("content"));
        return v;
    }

    /** Every value of a query parameter, repeated ones included. */
    private static List<String> params(StubServer.Request r, String name) {
        List<String> out = new ArrayList<>();
        for (String pair : r.rawQuery.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0 && name.equals(pair.substring(0, i))) {
                out.add(java.net.URLDecoder.decode(pair.substring(i + 1), java.nio.charset.StandardCharsets.UTF_8));
            }
        }
        return out;
    }

    /** StubServer.page, with a next URL that keeps repeated parameters. */
    private static StubServer.Response page(StubServer.Request r, List<JSONObject> all) throws Exception {
        StubServer.Response res = StubServer.page(r, all);
        JSONObject body = new JSONObject(new String(res.body, java.nio.charset.StandardCharsets.UTF_8));
        if (!body.isNull("next")) {
            StringBuilder q = new StringBuilder();
            for (String pair : r.rawQuery.split("&")) {
                if (!pair.isEmpty() && !pair.startsWith("page=")) q.append(pair).append('&');
            }
            q.append("page=").append(Math.max(1, r.qi("page", 1)) + 1);
            body.put("next", "http://" + r.host + r.path + "?" + q);
        }
        return StubServer.ok(body);
    }

    private static StubServer.Response notFound() throws Exception {
        return StubServer.json(404, new JSONObject().put("detail", "Not found."));
    }

}
