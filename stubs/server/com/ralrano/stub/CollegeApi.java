/*
 * Part of the stand-in server: the college area (course college lists, course catalog with the learner's
 * progress, progress records, favourites), the boss dashboard and the service phone, and the order plug-in
 * page the FORNET build shows in a WebView (GET / on order.shop.example or order.example with ?token=&ue_id=), and the
 * web page of a shared dashboard link (GET /wechat/share/<section>-share.html?sharekey=).
 * Data in seed/college.json: college courses live in "courses" (marked "college": true) so that the course
 * outline (GET v2 course/{id}/, TaskApi) serves them too.
 */
package com.ralrano.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

class CollegeApi implements StubServer.Api {

    static final String BASE = "/api/custom/course/starbucks/class/";

    @Override
    public void register(StubServer s) {
        Store st = s.store;

        // College courses, newest (order=-create_time) or most clicked (order=-click_num), filtered by ?search=.
        s.route("GET", BASE, true, r -> {
            String search = r.q("search", "").trim().toLowerCase(Locale.ROOT);
            List<JSONObject> out = new ArrayList<>();
            for (JSONObject c : st.where("courses", "college", true)) {
                String text = (c.optString("name") + " " + c.optString("description")).toLowerCase(Locale.ROOT);
                if (!search.isEmpty() && !text.contains(search)) continue;
                out.add(row(st, r.user, c));
            }
            String order = r.q("order", "-create_time");
            String field = order.replace("-", "");
            out.sort((a, b) -> "click_num".equals(field) ? Integer.compare(b.optInt(field), a.optInt(field))
                    : b.optString(field).compareTo(a.optString(field)));
            if (!order.startsWith("-")) java.util.Collections.reverse(out);
            return StubServer.page(r, out);
        });

        // One course with its sections, each with the learner's ratio; opening it counts as a click.
        s.route("GET", BASE + "(\\d+)/", true, r -> {
            JSONObject c = college(st, r.group(1));
            if (c == null) return notFound();
            c.put("click_num", c.optInt("click_num") + 1);
            JSONObject out = row(st, r.user, c);
            JSONArray sections = new JSONArray();
            JSONArray src = c.optJSONArray("sections");
            for (int i = 0; src != null && i < src.length(); i++) {
                JSONObject sec = new JSONObject(src.getJSONObject(i).toString());
                JSONObject rec = record(st, r.user, c.optInt("id"), sec.optInt("id"));
                sections.put(sec.put("ratio", rec == null ? 0 : rec.optInt("ratio")));
            }
            return StubServer.ok(out.put("sections", sections));
        });

        // Progress of a section: {course, section_id, section_order, ratio}; the kept ratio never goes down.
        s.route("POST", BASE + "record/", true, r -> {
            JSONObject b = r.json();
            JSONObject c = college(st, b.optString("course"));
            if (c == null || !hasSection(c, b.optInt("section_id"))) return StubServer.code(40401, "no such section");
            int ratio = Math.max(0, Math.min(100, b.optInt("ratio", -1)));
            if (b.optInt("ratio", -1) < 0) return StubServer.code(40201, "ratio is required");
            synchronized (st.coll("college_records")) {
                JSONObject rec = record(st, r.user, c.optInt("id"), b.optInt("section_id"));
                if (rec == null) {
                    rec = new JSONObject().put("ue_id", r.user.opt("ue_id")).put("course", c.optInt("id"))
                            .put("section_id", b.optInt("section_id")).put("ratio", 0);
                    st.coll("college_records").add(rec);
                }
                rec.put("section_order", b.optInt("section_order")).put("ratio", Math.max(rec.optInt("ratio"), ratio))
                        .put("time", System.currentTimeMillis());
            }
            return StubServer.code(0, "Success");
        });

        // The learner's favourites, with progress (SBCollectEntity's shape).
        s.route("GET", BASE + "collect/", true, r -> {
            List<JSONObject> out = new ArrayList<>();
            for (JSONObject f : collects(st, r.user)) {
                JSONObject c = college(st, f.optString("course"));
                if (c == null) continue;
                out.add(new JSONObject().put("id", c.optInt("id")).put("name", c.optString("name"))
                        .put("big_cover", c.optString("big_cover")).put("collect_num", collectNum(st, c.optInt("id")))
                        .put("is_check", false).put("section_info", sectionInfo(st, r.user, c)));
            }
            return StubServer.page(r, out);
        });

        // Adds the course to the favourites, or takes it out when it is there.
        s.route("POST", BASE + "collect/", true, r -> {
            JSONObject c = college(st, r.json().optString("course"));
            if (c == null) return StubServer.code(40401, "no such course");
            boolean now;
            synchronized (st.coll("college_collects")) {
                JSONObject mine = null;
                for (JSONObject f : collects(st, r.user)) if (f.optInt("course") == c.optInt("id")) mine = f;
                if (mine != null) st.coll("college_collects").remove(mine);
                else st.coll("college_collects").add(new JSONObject().put("ue_id", r.user.opt("ue_id")).put("course", c.optInt("id")));
                now = mine == null;
            }
            return StubServer.ok(new JSONObject().put("code", 0).put("is_collect", now)
                    .put("collect_num", collectNum(st, c.optInt("id"))));
        });

        // The weekly boss report of the user's company.
        s.route("GET", "/api/v3/statistic/boss-dashboard/", true, r -> {
            JSONObject d = st.find("boss_dashboards", "domain", r.user.optString("domain"));
            if (d == null) return StubServer.code(40401, "no report yet");
            JSONObject detail = new JSONObject(d.toString());
            detail.remove("domain");
            return StubServer.ok(new JSONObject().put("code", 0).put("detail", detail));
        });

        // The company profile; ?service_phone asks for the service number.
        s.route("GET", "/api/v1/company/profile/", true, r -> {
            JSONObject p = st.find("company_profiles", "domain", r.user.optString("domain"));
            if (p == null) return StubServer.code(40401, "no profile");
            JSONObject detail = new JSONObject().put("name", p.optString("name"));
            if (r.query.containsKey("service_phone")) detail.put("service_phone", p.optString("service_phone"));
            return StubServer.code(0, detail);
        });

        // The web page a shared dashboard link opens: one section of the report with that share key.
        s.route("GET", "/wechat/share/(skill|activity|cost|mps)-share.html", false, r -> {
            JSONObject d = st.find("boss_dashboards", "share_key", r.q("sharekey", ""));
            if (d == null) return html(404, "<h1>This report is no longer shared</h1>");
            String section = "skill".equals(r.group(1)) ? "learner_skill_promotion" : "activity".equals(r.group(1))
                    ? "learner_activity_statistic" : "cost".equals(r.group(1)) ? "average_task_cost" : "average_task_cover";
            JSONObject part = d.optJSONObject(section);
            JSONObject tips = part.optJSONObject("rank") == null ? null : part.optJSONObject("rank").optJSONObject("tips");
            return html(200, "<h1>" + esc(d.optString("begin_time").substring(0, 10)) + " - "
                    + esc(d.optString("update_time").substring(0, 10)) + "</h1><p>" + esc(tips == null ? "" : tips.optString("cn"))
                    + "</p><pre>" + esc(part.toString(2)) + "</pre>");
        });

        // The order plug-in page (a web page, signed in by the token in the query).
        s.route("GET", "/", false, r -> {
            if (!"order.shop.example".equals(r.host) && !"order.example".equals(r.host)) return notFound();
            JSONObject user = st.userByToken(r.q("token", ""));
            if (user == null) return html(401, "<h1>Please sign in again</h1>");
            StringBuilder sb = new StringBuilder("<h1>Orders of ").append(esc(user.optString("real_name"))).append("</h1><ul>");
            for (JSONObject o : st.where("plugin_orders", "ue_id", user.opt("ue_id"))) {
                sb.append("<li>").append(esc(o.optString("name"))).append(" - ").append(esc(o.optString("amount")))
                        .append(" (").append(esc(o.optString("status"))).append(")</li>");
            }
            sb.append("</ul><a id=\"back\" href=\"protocol:fornet:goBackToNavigation\">Back to navigation</a>");
            return html(200, sb.toString());
        });
    }

    private static StubServer.Response notFound() throws Exception {
        return StubServer.json(404, new JSONObject().put("detail", "Not found."));
    }

    private static StubServer.Response html(int status, String body) {
        return new StubServer.Response(status, ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Orders</title></head><body>"
                + body + "</body></html>").getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static JSONObject college(Store st, String id) {
        JSONObject c = st.find("courses", "id", id);
        return c != null && c.optBoolean("college") ? c : null;
    }

    private static boolean hasSection(JSONObject c, int sectionId) {
        JSONArray src = c.optJSONArray("sections");
        for (int i = 0; src != null && i < src.length(); i++) {
            if (src.optJSONObject(i).optInt("id") == sectionId) return true;
        }
        return false;
    }

    /** A course as a list row, with the learner's favourite mark. */
    private static JSONObject row(Store st, JSONObject user, JSONObject c) throws Exception {
        boolean collected = false;
        for (JSONObject f : collects(st, user)) if (f.optInt("course") == c.optInt("id")) collected = true;
        return new JSONObject().put("id", c.optInt("id")).put("name", c.optString("name"))
                .put("description", c.optString("description")).put("big_cover", c.optString("big_cover"))
                .put("click_num", c.optInt("click_num")).put("create_time", c.optString("create_time"))
                .put("section_count", c.optJSONArray("sections") == null ? 0 : c.optJSONArray("sections").length())
                .put("is_collect", collected);
    }

    private static List<JSONObject> collects(Store st, JSONObject user) {
        return st.where("college_collects", "ue_id", user.opt("ue_id"));
    }

    private static int collectNum(Store st, int course) {
        return st.where("college_collects", "course", course).size();
    }

    private static JSONObject record(Store st, JSONObject user, int course, int sectionId) {
        for (JSONObject rec : st.where("college_records", "ue_id", user.opt("ue_id"))) {
            if (rec.optInt("course") == course && rec.optInt("section_id") == sectionId) return rec;
        }
        return null;
    }

    /** The learner's last section and the course's average ratio over its sections. */
    private static JSONObject sectionInfo(Store st, JSONObject user, JSONObject c) throws Exception {
        JSONArray src = c.optJSONArray("sections");
        int n = src == null ? 0 : src.length(), sum = 0;
        JSONObject last = null;
        for (int i = 0; i < n; i++) {
            JSONObject rec = record(st, user, c.optInt("id"), src.optJSONObject(i).optInt("id"));
            if (rec == null) continue;
            sum += rec.optInt("ratio");
            if (last == null || rec.optLong("time") >= last.optLong("time")) last = rec;
        }
        return new JSONObject().put("last_id", last == null ? 0 : last.optInt("section_id"))
                .put("last_order", last == null ? 0 : last.optInt("section_order"))
                .put("last_ratio", last == null ? 0 : last.optInt("ratio"))
                .put("all_ratio", n == 0 ? 0 : sum / n);
    }
}
