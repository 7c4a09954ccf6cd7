/*
 * Part of the stand-in server: the admin's members, organisations, roles, member attributes and groups
 * (see StubServer). Members live in "members" (id = the user's ue_id, user = the account id); a member added
 * here also gets a sign-in account in "users" (user name = phone, the password sent in the invite).
 */
package com.ralrano.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * Each route reads and writes the shared Store collections members, users, member_orgs,
 * member_roles, member_attributes and member_groups. Lists are copied under their own lock before
 * they are iterated. Group creation holds the member_groups lock so that its name check and its
 * add happen together. search applies the keyword, organisation-subtree, option, date and text
 * filters in turn, and both the member list route and group creation use it.
 */
class MemberApi implements StubServer.Api {

    private final Random random = new Random();

    @Override
    public void register(StubServer s) {
        Store st = s.store;

        // member list with paging; s = {keyword, org:[ids], options:{field:[option ids]}, dates:{field:"y.m.d"},
        // texts:{field:text}}; exclude_group leaves out that group's members
        s.route("GET", "/api/v1/user/account/search/", true, r -> {
            JSONObject filter = parse(r.q("s", ""));
            JSONObject group = st.find("member_groups", "id", r.q("exclude_group", ""));
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject m : search(st, filter)) {
                if (group == null || !contains(group.optJSONArray("users"), m.optString("id"))) rows.add(searchRow(st, m));
            }
            return StubServer.page(r, rows);
        });

        s.route("GET", "/api/v1/user/userex/(\\d+)/", true, r -> {
            JSONObject m = st.find("members", "id", r.group(1));
            if (m == null) return StubServer.json(404, new JSONObject().put("detail", "Not found."));
            JSONObject out = searchRow(st, m);
            JSONArray attributes = new JSONArray();
            JSONObject values = m.optJSONObject("attributes");
            for (JSONObject field : copy(st.coll("member_attributes"))) {
                Object v = values == null ? null : values.opt(field.optString("id"));
                if (v == null) continue;
                if (v instanceof JSONArray) {
                    JSONArray texts = new JSONArray();
                    for (JSONObject option : StubServer.list(field.optJSONArray("options"))) {
                        if (contains((JSONArray) v, option.optString("id"))) texts.put(option.optString("text"));
                    }
                    v = texts;
                }
                attributes.put(new JSONObject().put("attribute", field.optString("name")).put("content", v));
            }
            return StubServer.ok(out.put("attributes", attributes));
        });

        // quick list with activity buckets (activate_status, activity_score)
        s.route("GET", "/api/v3/user/account/quickstart/", true, r -> {
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject m : copy(st.coll("members"))) {
                rows.add(new JSONObject().put("id", m.opt("id")).put("user", m.opt("user"))
                        .put("role_id", m.opt("role_id")).put("real_name", m.optString("real_name"))
                        .put("phone", m.optString("phone")).put("organization", m.opt("organization"))
                        .put("activate_status", m.optBoolean("activate_status"))
                        .put("activity_score", m.optInt("activity_score")));
            }
            return StubServer.page(r, rows);
        });

        // add a member (by hand, from contacts or by SMS invite)
        s.route("POST", "/api/v3/user/account/quickstart/", true, r -> {
            JSONObject b = r.json();
            String phone = b.optString("phone").trim();
            String name = b.optString("real_name").trim();
            if (phone.isEmpty() || name.isEmpty() || b.optString("account").trim().isEmpty()) {
                return StubServer.code(4001, "account, phone and real_name are required");
            }
            if (!phone.matches("1\\d{10}")) return StubServer.code(40205, "invalid phone");
            JSONObject old = st.find("members", "phone", phone);
            if (old != null && !old.optBoolean("activate_status")) {
                return StubServer.code(40211, invite(st, r, old));
            }
            if (old != null || st.find("users", "username", phone) != null) {
                return StubServer.code(40206, "the phone is taken");
            }
            JSONObject org = st.find("member_orgs", "id", b.opt("organization"));
            JSONObject m = new JSONObject().put("id", st.nextId()).put("user", st.nextId()).put("real_name", name)
                    .put("account_name", phone).put("phone", phone)
                    .put("organization", org == null ? JSONObject.NULL : org.opt("id"))
                    .put("role_id", 1).put("activate_status", false).put("activity_score", 0).put("icon", "")
                    .put("attributes", attributes(b.optJSONObject("attributes")));
            String password = String.valueOf(100000 + random.nextInt(900000));
            st.coll("users").add(new JSONObject().put("id", m.getInt("user")).put("ue_id", m.getInt("id"))
                    .put("username", phone).put("password", password).put("domain", r.user.optString("domain"))
                    .put("account_name", phone).put("real_name", name).put("icon", "").put("phone", phone)
                    .put("email", "").put("company_name", r.user.optString("company_name"))
                    .put("org_id", m.opt("organization")).put("org_name", org == null ? "" : org.optString("name"))
                    .put("role_name", "学员").put("company_flag", 0).put("skin_id", 0)
                    .put("attributes", new JSONArray()));
            st.coll("members").add(m);
            return StubServer.code(0, invite(st, r, m).put("account", phone));
        });

        s.route("POST", "/api/v3/user/invite/", true, r -> {
            JSONObject m = st.find("members", "id", r.json().opt("user"));
            if (m == null) return StubServer.code(4001, "no such member");
            return StubServer.code(0, invite(st, r, m));
        });

        s.route("POST", "/api/v3/user/bulkdeleteusers/", true, r -> {
            int deleted = 0;
            for (String id : r.json().optString("userex").split(",")) {
                JSONObject m = st.find("members", "id", id.trim());
                if (m == null) continue;
                st.coll("members").remove(m);
                JSONObject account = st.find("users", "ue_id", m.opt("id"));
                if (account != null) st.coll("users").remove(account);
                for (JSONObject g : copy(st.coll("member_groups"))) remove(g.optJSONArray("users"), m.optString("id"));
                deleted++;
            }
            return deleted == 0 ? StubServer.code(4001, "no such member") : StubServer.code(0, "Success");
        });

        s.route("GET", "/api/v1/user/account-role/", true, r -> StubServer.page(r, copy(st.coll("member_roles"))));

        s.route("POST", "/api/v1/user/role/change/", true, r -> {
            JSONObject b = r.json();
            if (st.find("member_roles", "id", b.opt("role_id")) == null) return StubServer.code(4001, "no such role");
            JSONArray users = b.optJSONArray("user_ids");
            for (JSONObject m : copy(st.coll("members"))) {
                if (contains(users, m.optString("user"))) m.put("role_id", b.getInt("role_id"));
            }
            return StubServer.code(0, "Success");
        });

        // one level of the organisation tree: the top level, or the children of ?parent=
        s.route("GET", "/api/v1/company/organization/simple/", true, r -> {
            String parent = r.q("parent", null);
            JSONArray detail = new JSONArray();
            for (JSONObject o : copy(st.coll("member_orgs"))) {
                if (parent == null ? o.isNull("parent") : parent.equals(o.optString("parent"))) {
                    detail.put(new JSONObject().put("id", o.getInt("id")).put("name", o.optString("name"))
                            .put("virtual", o.optInt("virtual"))
                            .put("children", st.where("member_orgs", "parent", o.opt("id")).size()));
                }
            }
            return StubServer.code(0, detail);
        });

        s.route("GET", "/api/v1/user/attribute/", true, r -> StubServer.page(r, copy(st.coll("member_attributes"))));

        s.route("GET", "/api/v3/user/group/", true, r -> {
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject g : copy(st.coll("member_groups"))) {
                rows.add(new JSONObject().put("id", g.opt("id")).put("name", g.optString("name"))
                        .put("user_count", g.optJSONArray("users").length()).put("creator", g.optString("creator")));
            }
            return StubServer.page(r, rows);
        });

        // create a group from member ids (users) or from a member filter (s); names are unique
        s.route("POST", "/api/v3/user/group/", true, r -> {
            JSONObject b = r.json();
            String name = b.optString("name").trim();
            if (name.isEmpty()) return StubServer.code(4001, "name is required");
            synchronized (st.coll("member_groups")) {
                if (st.find("member_groups", "name", name) != null) return StubServer.code(40212, "the group exists");
                JSONArray users = new JSONArray();
                if (b.has("users")) {
                    JSONArray ids = b.optJSONArray("users");
                    for (int i = 0; ids != null && i < ids.length(); i++) users.put(ids.optString(i));
                } else {
                    for (JSONObject m : search(st, b.optJSONObject("s"))) users.put(m.optString("id"));
                }
                JSONObject g = new JSONObject().put("id", st.nextId()).put("name", name).put("users", users)
                        .put("creator", r.user.optString("real_name"));
                st.coll("member_groups").add(g);
                return StubServer.code(0, new JSONObject().put("id", g.getInt("id")).put("name", name)
                        .put("user_count", users.length()));
            }
        });
    }

    /** The link and password an invite SMS carries. */
    private static JSONObject invite(Store st, StubServer.Request r, JSONObject m) throws Exception {
        JSONObject account = st.find("users", "ue_id", m.opt("id"));
        return new JSONObject().put("applink", "http://" + r.host + "/app/")
                .put("password", account == null ? "" : account.optString("password"));
    }

    /** The members matching a filter (see the search route); a null or empty filter matches all. */
    static List<JSONObject> search(Store st, JSONObject f) {
        List<JSONObject> out = new ArrayList<>();
        if (f == null) f = new JSONObject();
        String keyword = f.optString("keyword").trim().toLowerCase();
        JSONArray orgs = f.optJSONArray("org");
        JSONObject options = f.optJSONObject("options");
        JSONObject dates = f.optJSONObject("dates");
        JSONObject texts = f.optJSONObject("texts");
        for (JSONObject m : copy(st.coll("members"))) {
            JSONObject values = m.optJSONObject("attributes");
            if (values == null) values = new JSONObject();
            boolean ok = keyword.isEmpty() || m.optString("real_name").toLowerCase().contains(keyword)
                    || m.optString("account_name").toLowerCase().contains(keyword) || m.optString("phone").contains(keyword);
            if (ok && orgs != null && orgs.length() > 0) ok = inOrgs(st, m.opt("organization"), orgs);
            for (Iterator<String> it = options == null ? null : options.keys(); ok && it != null && it.hasNext(); ) {
                String field = it.next();
                JSONArray wanted = options.optJSONArray(field);
                boolean any = wanted == null || wanted.length() == 0;
                for (int i = 0; !any && i < wanted.length(); i++) any = contains(values.optJSONArray(field), wanted.optString(i));
                ok = any;
            }
            for (Iterator<String> it = dates == null ? null : dates.keys(); ok && it != null && it.hasNext(); ) {
                String field = it.next();
                ok = day(values.optString(field)) >= day(dates.optString(field)) && day(values.optString(field)) > 0;
            }
            for (Iterator<String> it = texts == null ? null : texts.keys(); ok && it != null && it.hasNext(); ) {
                String field = it.next();
                ok = values.optString(field).toLowerCase().contains(texts.optString(field).trim().toLowerCase());
            }
            if (ok) out.add(m);
        }
        return out;
    }

    /** Whether org is one of ids or lies below one of them. */
    private static boolean inOrgs(Store st, Object org, JSONArray ids) {
        JSONObject o = st.find("member_orgs", "id", org);
        while (o != null) {
            if (contains(ids, o.optString("id"))) return true;
            o = o.isNull("parent") ? null : st.find("member_orgs", "id", o.opt("parent"));
        }
        return false;
    }

    /** "2015.3.1" as 20150301; 0 when not a date. */
    private static int day(String date) {
        String[] p = date.trim().split("\\.");
        try {
            return p.length == 3 ? Integer.parseInt(p[0]) * 10000 + Integer.parseInt(p[1]) * 100 + Integer.parseInt(p[2]) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** A member as the member lists show it: organisation and role by name. */
    private static JSONObject searchRow(Store st, JSONObject m) throws Exception {
        JSONObject org = st.find("member_orgs", "id", m.opt("organization"));
        JSONObject role = st.find("member_roles", "id", m.opt("role_id"));
        return new JSONObject().put("id", m.opt("id")).put("user", m.opt("user"))
                .put("real_name", m.optString("real_name")).put("account_name", m.optString("account_name"))
                .put("phone", m.optString("phone")).put("icon", m.optString("icon"))
                .put("organization", org == null ? "" : org.optString("name"))
                .put("org_id", org == null ? JSONObject.NULL : org.opt("id"))
                .put("role_id", m.opt("role_id")).put("role_name", role == null ? "" : role.optString("name"));
    }

    /** The attribute values of a new member from the form's {options, dates, texts}. */
    private static JSONObject attributes(JSONObject form) throws Exception {
        JSONObject out = new JSONObject();
        if (form == null) return out;
        for (String part : new String[] {"options", "dates", "texts"}) {
            JSONObject values = form.optJSONObject(part);
            for (Iterator<String> it = values == null ? null : values.keys(); it != null && it.hasNext(); ) {
                String field = it.next();
                Object v = values.get(field);
                if (v instanceof JSONArray) {
                    JSONArray ids = new JSONArray();
                    for (int i = 0; i < ((JSONArray) v).length(); i++) ids.put(((JSONArray) v).optString(i));
                    v = ids;
                }
                out.put(field, v);
            }
        }
        return out;
    }

    private static JSONObject parse(String s) {
        try {
            return s == null || s.trim().isEmpty() ? new JSONObject() : new JSONObject(s);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    private static boolean contains(JSONArray a, String value) {
        for (int i = 0; a != null && i < a.length(); i++) if (value.equals(a.optString(i))) return true;
        return false;
    }

    private static void remove(JSONArray a, String value) {
        for (int i = a == null ? -1 : a.length() - 1; i >= 0; i--) if (value.equals(a.optString(i))) a.remove(i);
    }

    private static List<JSONObject> copy(List<JSONObject> l) {
        synchronized (l) {
            return new ArrayList<>(l);
        }
    }
}
