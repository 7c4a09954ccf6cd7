/*
 * Part of the stand-in server: the tasks area (task list and its items, learning records, search, course outline,
 * notices, sign-up, live courses, mobile tasks, categories, and the progress PUT every player uses). See StubServer;
 * data in seed/tasks.json (its first "usertasks" record documents the ids).
 */
package com.ralrano.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

class TaskApi implements StubServer.Api {

    @Override
    public void register(StubServer s) {
        Store st = s.store;
        seedFiles(st);

        // Ongoing plans (status 0-2), or finished/expired ones with ?status=2; filtered by cat_id, paged.
        s.route("GET", "/api/v2/notification/learner/usertask/ongoing-plan/", true, r -> {
            boolean records = "2".equals(r.q("status", ""));
            String cat = r.q("cat_id", "");
            List<JSONObject> out = new ArrayList<>();
            for (JSONObject g : st.where("usertasks", "ue_id", r.user.opt("ue_id"))) {
                boolean done = g.optInt("status") >= 3;
                if (done != records) continue;
                if (!cat.isEmpty() && !inCategory(st, g.optString("category"), cat)) continue;
                out.add(g);
            }
            if ("-last_update_time".equals(r.q("order", ""))) {
                out.sort((a, b) -> b.optString("last_update_time").compareTo(a.optString("last_update_time")));
            }
            return StubServer.page(r, out);
        });
        s.route("GET", "/api/v2/notification/learner/usertask/ongoing-plan/(\\d+)/", true, r -> {
            JSONObject g = group(st, r, r.group(1));
            return g == null ? notFound() : StubServer.ok(g);
        });

        // Progress of an item or a course chapter (by its usertask_id); ratio is a string. Never goes down.
        s.route("PUT", "/api/v1/notification/user-task/(\\d+)/", true, r -> {
            int ratio;
            try {
                ratio = (int) Double.parseDouble(r.json().optString("ratio"));
            } catch (NumberFormatException e) {
                return StubServer.json(400, new JSONObject().put("ratio", "A number is required."));
            }
            JSONObject g = putRatio(st, r.user.opt("ue_id"), r.group(1), Math.max(0, Math.min(100, ratio)));
            if (g == null) return notFound();
            return StubServer.ok(new JSONObject().put("id", Integer.parseInt(r.group(1))).put("ratio", ratio));
        });

        // Categories of plans (or of another content type), as a tree.
        s.route("GET", "/api/v1/course/category/", true, r -> {
            String type = r.q("content_type", "");
            List<JSONObject> out = new ArrayList<>();
            for (JSONObject c : st.coll("categories")) {
                if (type.isEmpty() || type.equals(c.optString("content_type"))) out.add(c);
            }
            return StubServer.page(r, out);
        });

        // A course with its outline.
        s.route("GET", "/api/v2/course/(\\d+)/", true, r -> {
            JSONObject c = st.find("courses", "id", r.group(1));
            return c == null ? notFound() : StubServer.ok(c);
        });

        // Search over the learner's courses (with chapter progress), notices and questions.
        s.route("GET", "/api/v2/notification/learner/search/", true, r -> {
            String kw = r.q("keyword", "").trim().toLowerCase(Locale.ROOT);
            List<JSONObject> out = new ArrayList<>();
            if (!kw.isEmpty()) search(st, r.user.opt("ue_id"), kw, out);
            return StubServer.page(r, out);
        });

        // A notice with the learner's answer; a result is submitted with its text.
        s.route("GET", "/api/v1/survey/notice/(\\d+)/", true, r -> {
            JSONObject n = st.find("notices", "id", r.group(1));
            if (n == null) return notFound();
            JSONObject out = new JSONObject(n.toString()).put("task", r.q("task", ""));
            JSONObject mine = null;
            for (JSONObject res : st.where("notice_results", "notice", n.opt("id"))) {
                if (String.valueOf(r.user.opt("ue_id")).equals(res.optString("ue_id"))) mine = res;
            }
            out.put("my_feedback", mine == null ? "" : mine.optString("content"));
            out.put("is_submitted", mine != null && mine.optBoolean("is_submitted"));
            return StubServer.ok(out);
        });
        s.route("PUT", "/api/v1/survey/notice/result/(\\d+)/", true, r -> {
            JSONObject res = st.find("notice_results", "id", r.group(1));
            if (res == null || !String.valueOf(r.user.opt("ue_id")).equals(res.optString("ue_id"))) return notFound();
            String content = r.json().optString("content", "");
            JSONObject notice = st.find("notices", "id", res.opt("notice"));
            if (notice != null && notice.optBoolean("feedback") && content.trim().isEmpty()) {
                return StubServer.code(40201, "content is required");
            }
            res.put("content", content).put("is_submitted", true);
            return StubServer.code(0, "Success");
        });

        // Sign-up (apply system).
        s.route("GET", "/api/v1/applysystem/(\\d+)/", true, r -> {
            JSONObject a = st.find("applysystems", "id", r.group(1));
            return a == null ? notFound() : StubServer.ok(applyView(a, r.user));
        });
        s.route("POST", "/api/v1/applysystem/(\\d+)/apply/", true, r -> {
            JSONObject a = st.find("applysystems", "id", r.group(1));
            if (a == null) return notFound();
            JSONArray who = a.optJSONArray("applicants");
            if (who == null) a.put("applicants", who = new JSONArray());
            for (int i = 0; i < who.length(); i++) {
                if (String.valueOf(r.user.opt("ue_id")).equals(who.optString(i))) return StubServer.code(40802, "already applied");
            }
            if (who.length() >= a.optInt("quota")) return StubServer.code(40801, "full");
            who.put(r.user.opt("ue_id"));
            return StubServer.code(0, applyView(a, r.user));
        });

        s.route("GET", "/api/v1/livecourse/(\\d+)/", true, r -> {
            JSONObject c = st.find("livecourses", "id", r.group(1));
            return c == null ? notFound() : StubServer.ok(c);
        });

        // A mobile task with the learner's latest work for one user task; and handing in work.
        s.route("GET", "/api/v1/mobiletask/(\\d+)/", true, r -> {
            JSONObject m = st.find("mobiletasks", "id", r.group(1));
            if (m == null) return notFound();
            JSONObject out = new JSONObject(m.toString());
            JSONObject mine = null;
            for (JSONObject w : st.where("mobiletask_works", "mobiletask", m.opt("id"))) {
                if (String.valueOf(r.user.opt("ue_id")).equals(w.optString("ue_id"))
                        && (r.q("usertask", "").isEmpty() || r.q("usertask", "").equals(w.optString("usertask")))) mine = w;
            }
            out.put("my_work", mine == null ? JSONObject.NULL : mine);
            return StubServer.ok(out);
        });
        s.route("POST", "/api/v1/mobiletask/work/", true, r -> {
            JSONObject b = r.json();
            if (st.find("mobiletasks", "id", b.opt("mobiletask")) == null) return notFound();
            if (b.optString("content").trim().isEmpty() && (b.optJSONArray("attachments") == null || b.optJSONArray("attachments").length() == 0)) {
                return StubServer.code(40201, "content or attachments required");
            }
            JSONObject w = new JSONObject().put("id", st.nextId()).put("mobiletask", b.opt("mobiletask")).put("usertask", b.opt("usertask"))
                    .put("ue_id", r.user.opt("ue_id")).put("content", b.optString("content"))
                    .put("attachments", b.optJSONArray("attachments") == null ? new JSONArray() : b.optJSONArray("attachments"))
                    .put("create_time", now());
            st.coll("mobiletask_works").add(w);
            return StubServer.code(0, new JSONObject().put("id", w.getInt("id")));
        });
    }

    private static StubServer.Response notFound() throws Exception {
        return StubServer.json(404, new JSONObject().put("detail", "Not found."));
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(new Date());
    }

    /** The group of the signed-in user with this id, or null. */
    private static JSONObject group(Store st, StubServer.Request r, String id) {
        JSONObject g = st.find("usertasks", "id", id);
        return g != null && String.valueOf(r.user.opt("ue_id")).equals(g.optString("ue_id")) ? g : null;
    }

    /** A group's category is the filter or one of the filter's children. */
    private static boolean inCategory(Store st, String groupCat, String filter) {
        if (groupCat.equals(filter)) return true;
        for (JSONObject c : st.coll("categories")) {
            if (!filter.equals(c.optString("id"))) continue;
            JSONArray ch = c.optJSONArray("children");
            for (int i = 0; ch != null && i < ch.length(); i++) {
                if (groupCat.equals(ch.optJSONObject(i).optString("id"))) return true;
            }
        }
        return false;
    }

    /**
     * Sets the ratio of the item or chapter with this id in one of the user's groups, then the item's ratio (mean of its
     * chapters), its status (3 at 100), the group's ratio (mean of its items) and status (3 when every item is done).
     * Returns the group, or null when no such id.
     */
    static JSONObject putRatio(Store st, Object ueId, String id, int ratio) throws Exception {
        synchronized (st.coll("usertasks")) {
            for (JSONObject g : st.coll("usertasks")) {
                if (!String.valueOf(ueId).equals(g.optString("ue_id"))) continue;
                JSONArray items = g.optJSONArray("content");
                boolean hit = false;
                for (int i = 0; items != null && i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    JSONObject inner = item.optJSONObject("content");
                    JSONArray chapters = inner == null ? null : inner.optJSONArray("content");
                    if (id.equals(item.optString("id"))) {
                        hit = true;
                        item.put("ratio", Math.max(item.optInt("ratio"), ratio));
                        for (int c = 0; chapters != null && c < chapters.length(); c++) {
                            chapters.getJSONObject(c).put("ratio", Math.max(chapters.getJSONObject(c).optInt("ratio"), ratio));
                        }
                    } else if (chapters != null) {
                        int sum = 0;
                        boolean inItem = false;
                        for (int c = 0; c < chapters.length(); c++) {
                            JSONObject ch = chapters.getJSONObject(c);
                            if (id.equals(ch.optString("usertask_id"))) {
                                inItem = true;
                                ch.put("ratio", Math.max(ch.optInt("ratio"), ratio));
                            }
                            sum += ch.optInt("ratio");
                        }
                        if (!inItem) continue;
                        hit = true;
                        item.put("ratio", chapters.length() == 0 ? ratio : sum / chapters.length());
                    } else {
                        continue;
                    }
                    item.put("status", item.optInt("ratio") >= 100 ? 3 : 2);
                }
                if (!hit) continue;
                int sum = 0;
                boolean all = true;
                for (int i = 0; i < items.length(); i++) {
                    sum += items.getJSONObject(i).optInt("ratio");
                    all &= items.getJSONObject(i).optInt("status") == 3;
                }
                g.put("ratio", items.length() == 0 ? 0 : sum / items.length());
                g.put("status", all ? 3 : 2).put("last_update_time", now());
                if (all) g.put("finish_time", now());
                return g;
            }
        }
        return null;
    }

    private static JSONObject applyView(JSONObject a, JSONObject user) throws Exception {
        JSONObject out = new JSONObject(a.toString());
        JSONArray who = a.optJSONArray("applicants");
        boolean mine = false;
        for (int i = 0; who != null && i < who.length(); i++) mine |= String.valueOf(user.opt("ue_id")).equals(who.optString(i));
        out.remove("applicants");
        return out.put("applied_count", who == null ? 0 : who.length()).put("is_applied", mine);
    }

    private static void search(Store st, Object ueId, String kw, List<JSONObject> out) throws Exception {
        for (JSONObject g : st.where("usertasks", "ue_id", ueId)) {
            JSONArray items = g.optJSONArray("content");
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                JSONObject inner = item.optJSONObject("content");
                if (inner == null || !inner.optString("name").toLowerCase(Locale.ROOT).contains(kw)) continue;
                if ("course".equals(item.optString("type"))) {
                    JSONObject course = st.find("courses", "id", inner.opt("id"));
                    // "id" is the course's: the outline asks for it, the player only keeps the chapter's usertask_id.
                    out.add(new JSONObject().put("type", "course").put("id", inner.opt("id"))
                            .put("name", inner.optString("name")).put("image", course == null ? inner.optString("big_cover") : course.optString("image"))
                            .put("content", inner.optJSONArray("content") == null ? new JSONArray() : inner.optJSONArray("content")));
                } else if ("notice".equals(item.optString("type"))) {
                    out.add(new JSONObject().put("type", "notice").put("id", inner.opt("id")).put("name", inner.optString("name")));
                }
            }
        }
        // Questions of the Q&A area, when it keeps them in "planes" ({id, title, discuss_count}).
        for (JSONObject p : st.coll("planes")) {
            if (p.optString("title").toLowerCase(Locale.ROOT).contains(kw)) {
                out.add(new JSONObject().put("type", "plane").put("id", p.opt("id")).put("title", p.optString("title"))
                        .put("discuss_count", p.optInt("discuss_count")));
            }
        }
    }

    /** Media files the seed tasks point at (served by the media host under their key). */
    private static void seedFiles(Store st) {
        JSONArray pages = new JSONArray();
        String[][] slides = {{"Entrance", "Greet every guest."}, {"Counter", "Keep it tidy."}, {"Back room", "Stock goes here."}};
        try {
            for (String[] p : slides) {
                pages.put(new JSONObject().put("type", 0).put("url", "http://media.learning.example/seed/course_cover.jpg").put("text", p[0] + ": " + p[1]));
            }
            st.files.put("seed/slides.json", new JSONObject().put("title", "Store tour slides").put("result", pages).toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        st.files.put("seed/lightapp.html", "<html><body><h1>Winter menu</h1><p>Hot chocolate is back.</p></body></html>".getBytes(StandardCharsets.UTF_8));
    }
}
