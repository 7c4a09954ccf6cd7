/*
 * Part of the stand-in server: news (feed, detail, praise, comments, share report) and the
 * questions-and-answers ("plane") endpoints (see StubServer).
 */
package com.ralrano.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

class NewsApi implements StubServer.Api {

    /** Longest question title, counted as the app counts it (an ASCII character is half). */
    static final int MAX_TITLE = 50;

    @Override
    public void register(StubServer s) {
        Store st = s.store;

        // ---- news ----
        s.route("GET", "/api/v1/news/mobile/", true, r -> {
            String cat = r.q("category", "");
            boolean headliner = "1".equals(r.q("is_headliner", ""));
            List<JSONObject> out = new ArrayList<>();
            for (JSONObject n : sorted(st.coll("news"), "create_time")) {
                if (headliner && !n.optBoolean("is_headliner")) continue;
                if (!cat.isEmpty() && !cat.equals(n.optString("category"))) continue;
                out.add(newsItem(st, n));
            }
            return StubServer.page(r, out);
        });
        s.route("GET", "/api/v1/news/(\\d+)/", true, r -> {
            JSONObject n = st.find("news", "id", r.group(1));
            if (n == null) return notFound();
            n.put("click_times", n.optInt("click_times") + 1);
            JSONObject p = praiseOf(st, n, r.user);
            JSONObject out = newsItem(st, n).put("content", n.optString("content"));
            out.put("praise", new JSONObject().put("id", p.getInt("id")).put("praise", p.optBoolean("praise"))
                    .put("praise_number", praiseCount(st, n)));
            return StubServer.ok(out);
        });
        s.route("PUT", "/api/v1/news/praise/(\\d+)/", true, r -> {
            JSONObject p = st.find("news_praises", "id", r.group(1));
            if (p == null || !p.optString("user").equals(r.user.optString("ue_id"))) return notFound();
            p.put("praise", "1".equals(r.json().optString("praise")));
            return StubServer.code(0, "Success");
        });
        s.route("POST", "/api/v1/news/comment/", true, r -> {
            JSONObject n = st.find("news", "id", r.q("news", ""));
            if (n == null) return notFound();
            String text = r.json().optString("comment").trim();
            if (text.isEmpty() || !n.optBoolean("is_comment")) return StubServer.code(40201, "Invalid input.");
            st.coll("news_comments").add(new JSONObject().put("id", st.nextId()).put("news", n.getInt("id"))
                    .put("comment", text).put("user", r.user.optInt("ue_id")).put("create_time", now()));
            return StubServer.ok(new JSONObject().put("code", 0).put("comment_num", commentCount(st, n)));
        });
        s.route("GET", "/api/v1/news/comment/", true, r -> {
            List<JSONObject> out = new ArrayList<>();
            for (JSONObject c : byIdDesc(st.where("news_comments", "news", r.q("news", "")))) {
                out.add(new JSONObject(c.toString()).put("user_info", userInfo(st, c.optString("user"))));
            }
            return StubServer.page(r, out);
        });
        s.route("POST", "/api/v1/social/sharenotice/", true, r -> {
            JSONObject b = r.json();
            st.coll("news_shares").add(new JSONObject().put("id", st.nextId()).put("news", b.optString("id"))
                    .put("type", b.optString("type")).put("user", r.user.optInt("ue_id")));
            return StubServer.code(0, "Success");
        });

        // ---- questions and answers ----
        s.route("GET", "/api/v2/social/plane/relation/", true, r -> {
            List<JSONObject> out = new ArrayList<>();
            for (JSONObject rel : st.where("plane_relations", "user", r.user.optString("ue_id"))) {
                JSONObject p = st.find("planes", "id", rel.optString("plane"));
                if (p == null) continue;
                out.add(new JSONObject().put("id", rel.getInt("id")).put("plane", p.getInt("id"))
                        .put("title", p.optString("title")).put("discuss_count", discussCount(st, p))
                        .put("unread", rel.optInt("unread")).put("create_time", p.optString("create_time"))
                        .put("last_update_time", p.optString("last_update_time")));
            }
            return StubServer.page(r, sorted(out, "last_update_time"));
        });
        s.route("GET", "/api/v2/social/plane/relation/new-message/", true, r -> {
            int total = 0;
            for (JSONObject rel : st.where("plane_relations", "user", r.user.optString("ue_id"))) {
                total += rel.optInt("unread");
            }
            return StubServer.code(0, new JSONObject().put("total", total));
        });
        s.route("GET", "/api/v2/social/plane/", true, r -> {
            List<JSONObject> out = new ArrayList<>();
            for (JSONObject p : sorted(st.coll("planes"), "create_time")) out.add(plane(st, p));
            return StubServer.page(r, out);
        });
        s.route("POST", "/api/v2/social/plane/", true, r -> {
            JSONObject b = r.json();
            String title = b.optString("title").trim();
            if (title.isEmpty() || weightedLength(title) > MAX_TITLE) return StubServer.code(40201, "Invalid title.");
            JSONArray subjects = new JSONArray();
            JSONArray asked = b.optJSONArray("subjects");
            for (int i = 0; asked != null && i < asked.length(); i++) {
                if (st.find("plane_subjects", "id", asked.opt(i)) != null) subjects.put(asked.optInt(i));
            }
            String time = now();
            JSONObject p = new JSONObject().put("id", st.nextId()).put("title", title)
                    .put("content", b.optString("content")).put("subjects", subjects)
                    .put("user", r.user.optInt("ue_id")).put("create_time", time).put("last_update_time", time);
            st.coll("planes").add(p);
            relation(st, p.getInt("id"), r.user.optInt("ue_id"));
            return StubServer.code(0, plane(st, p));
        });
        s.route("GET", "/api/v2/social/plane/search/", true, r -> {
            String[] words = r.q("keywords", "").trim().toLowerCase(Locale.ROOT).split("\\s+");
            List<JSONObject> out = new ArrayList<>();
            for (JSONObject p : sorted(st.coll("planes"), "create_time")) {
                String text = (p.optString("title") + " " + p.optString("content")).toLowerCase(Locale.ROOT);
                boolean all = true;
                for (String w : words) all &= text.contains(w);
                if (all) out.add(plane(st, p));
            }
            return StubServer.page(r, out);
        });
        s.route("GET", "/api/v2/social/plane/subject/", true, r -> StubServer.page(r, st.coll("plane_subjects")));
        s.route("GET", "/api/v2/social/plane/(\\d+)/", true, r -> {
            JSONObject p = st.find("planes", "id", r.group(1));
            if (p == null) return notFound();
            // reading the question clears its new answers for this user
            for (JSONObject rel : st.where("plane_relations", "plane", p.getInt("id"))) {
                if (rel.optString("user").equals(r.user.optString("ue_id"))) rel.put("unread", 0);
            }
            List<JSONObject> answers = new ArrayList<>();
            for (JSONObject d : st.where("plane_discuss", "plane", p.getInt("id"))) answers.add(answer(st, d, r.user));
            answers.sort(Comparator.comparingInt((JSONObject a) -> -a.optInt("up_number"))
                    .thenComparingInt(a -> a.optInt("id")));
            return StubServer.ok(plane(st, p).put("count", answers.size()).put("results", Store.arr(answers)));
        });
        s.route("POST", "/api/v2/social/plane/discuss/", true, r -> {
            JSONObject b = r.json();
            JSONObject p = st.find("planes", "id", b.optString("plane"));
            if (p == null) return notFound();
            String text = b.optString("content").trim();
            if (text.isEmpty()) return StubServer.code(40201, "Invalid input.");
            int me = r.user.optInt("ue_id");
            JSONObject d = new JSONObject().put("id", st.nextId()).put("plane", p.getInt("id")).put("content", text)
                    .put("user", me).put("create_time", now());
            st.coll("plane_discuss").add(d);
            p.put("last_update_time", d.getString("create_time"));
            for (JSONObject rel : st.where("plane_relations", "plane", p.getInt("id"))) {
                if (rel.optInt("user") != me) rel.put("unread", rel.optInt("unread") + 1);
            }
            relation(st, p.getInt("id"), me);
            return StubServer.code(0, answer(st, d, r.user));
        });
        s.route("GET", "/api/v2/social/plane/discuss/(\\d+)/", true, r -> {
            JSONObject d = st.find("plane_discuss", "id", r.group(1));
            return d == null ? notFound() : StubServer.ok(answer(st, d, r.user));
        });
        s.route("PUT", "/api/v2/social/plane/discuss/(\\d+)/", true, r -> {
            JSONObject d = st.find("plane_discuss", "id", r.group(1));
            if (d == null) return notFound();
            String me = r.user.optString("ue_id");
            if (d.optString("user").equals(me)) {
                return StubServer.json(400, new JSONObject().put("code", 40302).put("detail", "Own answer."));
            }
            if (r.json().optBoolean("approve") && !approved(st, d, me)) {
                st.coll("plane_approvals").add(new JSONObject().put("discuss", d.getInt("id")).put("user", r.user.optInt("ue_id")));
            }
            return StubServer.ok(answer(st, d, r.user));
        });
    }

    // ---- news helpers ----

    private static JSONObject newsItem(Store st, JSONObject n) throws Exception {
        JSONObject c = st.find("categories", "id", n.opt("category"));
        return new JSONObject().put("id", n.getInt("id")).put("category", n.optInt("category"))
                .put("category_name", c == null ? "" : c.optString("name")).put("abstract", n.optString("abstract"))
                .put("name", n.optString("name")).put("big_cover", n.optString("big_cover"))
                .put("create_time", n.optString("create_time"))
                .put("last_update_time", n.optString("last_update_time", n.optString("create_time")))
                .put("is_comment", n.optBoolean("is_comment")).put("comment_num", commentCount(st, n))
                .put("click_times", n.optInt("click_times")).put("praise_num", praiseCount(st, n))
                .put("share_able", n.optInt("share_able"));
    }

    /** The user's praise record of a news item (made on first read, not praised). */
    private static synchronized JSONObject praiseOf(Store st, JSONObject n, JSONObject user) throws Exception {
        for (JSONObject p : st.where("news_praises", "news", n.getInt("id"))) {
            if (p.optString("user").equals(user.optString("ue_id"))) return p;
        }
        JSONObject p = new JSONObject().put("id", st.nextId()).put("news", n.getInt("id"))
                .put("user", user.optInt("ue_id")).put("praise", false);
        st.coll("news_praises").add(p);
        return p;
    }

    private static int praiseCount(Store st, JSONObject n) {
        int count = 0;
        for (JSONObject p : st.where("news_praises", "news", n.optInt("id"))) if (p.optBoolean("praise")) count++;
        return count;
    }

    private static int commentCount(Store st, JSONObject n) {
        return st.where("news_comments", "news", n.optInt("id")).size();
    }

    // ---- question helpers ----

    private static JSONObject plane(Store st, JSONObject p) throws Exception {
        JSONArray subjects = new JSONArray();
        JSONArray ids = p.optJSONArray("subjects");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            JSONObject sub = st.find("plane_subjects", "id", ids.opt(i));
            if (sub != null) subjects.put(sub);
        }
        return new JSONObject().put("id", p.getInt("id")).put("title", p.optString("title"))
                .put("content", p.optString("content")).put("subjects", subjects)
                .put("create_time", p.optString("create_time")).put("last_update_time", p.optString("last_update_time"))
                .put("discuss_count", discussCount(st, p)).put("user_info", userInfo(st, p.optString("user")));
    }

    private static int discussCount(Store st, JSONObject p) {
        return st.where("plane_discuss", "plane", p.optInt("id")).size();
    }

    private static JSONObject answer(Store st, JSONObject d, JSONObject user) throws Exception {
        return new JSONObject().put("id", d.getInt("id")).put("plane", d.optInt("plane"))
                .put("content", d.optString("content")).put("create_time", d.optString("create_time"))
                .put("up_number", st.where("plane_approvals", "discuss", d.getInt("id")).size())
                .put("has_approved", approved(st, d, user.optString("ue_id")))
                .put("user_info", userInfo(st, d.optString("user")));
    }

    private static boolean approved(Store st, JSONObject d, String ueId) {
        for (JSONObject a : st.where("plane_approvals", "discuss", d.optInt("id"))) {
            if (a.optString("user").equals(ueId)) return true;
        }
        return false;
    }

    /** Puts the question among the user's own ("Mine") unless it is there already. */
    private static synchronized void relation(Store st, int plane, int ueId) throws Exception {
        for (JSONObject rel : st.where("plane_relations", "plane", plane)) {
            if (rel.optInt("user") == ueId) return;
        }
        st.coll("plane_relations").add(new JSONObject().put("id", st.nextId()).put("plane", plane)
                .put("user", ueId).put("unread", 0));
    }

    // ---- common ----

    private static JSONObject userInfo(Store st, String ueId) throws Exception {
        JSONObject u = st.find("users", "ue_id", ueId);
        if (u == null) return new JSONObject().put("id", ueId);
        return new JSONObject().put("id", u.optInt("ue_id")).put("real_name", u.optString("real_name"))
                .put("account_name", u.optString("account_name")).put("icon", u.optString("icon"));
    }

    /** Newest first by the time field, then by id. */
    private static List<JSONObject> sorted(List<JSONObject> in, String timeField) {
        List<JSONObject> out;
        synchronized (in) {
            out = new ArrayList<>(in);
        }
        out.sort(Comparator.comparing((JSONObject o) -> o.optString(timeField)).thenComparingInt(o -> o.optInt("id"))
                .reversed());
        return out;
    }

    private static List<JSONObject> byIdDesc(List<JSONObject> in) {
        List<JSONObject> out = new ArrayList<>(in);
        out.sort(Comparator.comparingInt((JSONObject o) -> -o.optInt("id")));
        return out;
    }

    static double weightedLength(String s) {
        double len = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            len += c > 0 && c < 127 ? 0.5 : 1;
        }
        return Math.floor(len);
    }

    private static StubServer.Response notFound() throws Exception {
        return StubServer.json(404, new JSONObject().put("detail", "Not found."));
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(new Date());
    }
}
