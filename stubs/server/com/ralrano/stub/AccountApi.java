/* Part of the stand-in server: sign-in, sign-out, device report and the account endpoints (see StubServer). */
package com.ralrano.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import ralrano.core.utils.EncryptUtil;

class AccountApi implements StubServer.Api {

    /** The suffix the app adds to the user name to make the password's key (LogicUtils, the login pages). */
    static final String KEY_SUFFIX = "KEY_SUFFIX_PLACEHOLDER";
    /** The suffix the settings page adds to the account name for the password change (SettingUserView). */
    static final String CHANGE_KEY_SUFFIX = "gikoo@2013";
    private final Random random = new Random();

    @Override
    public void register(StubServer s) {
        Store st = s.store;
        s.route("POST", "/api/v1/user/login/", false, r -> {
            JSONObject b = r.json();
            JSONObject u = st.find("users", "username", b.optString("username"));
            if (u == null || !b.optString("domain").equals(u.optString("domain"))
                    || !EncryptUtil.buildECBString(u.optString("username") + KEY_SUFFIX, u.optString("password"))
                    .equals(b.optString("password"))) {
                return StubServer.json(400, new JSONObject().put("code", 40101).put("detail", "Wrong user name or password."));
            }
            return StubServer.ok(session(st, u));
        });
        s.route("POST", "/api/v1/user/logout/", true, r -> {
            st.endSession(StubServer.token(r));
            return StubServer.code(0, "Success");
        });
        s.route("POST", "/api/v1/notification/client/", true, r -> {
            JSONObject device = r.json().put("id", st.nextId()).put("ue_id", r.user.optInt("ue_id"));
            st.coll("devices").add(device);
            return StubServer.code(0, new JSONObject().put("id", device.getInt("id")));
        });

        // Password reset: step 1 {account, domain} sends a code to the account's phone (else mail);
        // step 2 {code} sets a new password and sends it the same way.
        s.route("POST", "/api/v3/user/resetpasswd/", false, r -> {
            JSONObject b = r.json();
            if (b.has("code")) {
                JSONObject reset = st.find("reset_codes", "code", b.optString("code"));
                if (reset == null) return StubServer.code(40308, "Invalid code.");
                st.coll("reset_codes").remove(reset);
                JSONObject u = st.find("users", "username", reset.getString("username"));
                u.put("password", String.format("%06d", random.nextInt(1000000)));
                st.coll("sent_passwords").add(new JSONObject().put("username", u.getString("username"))
                        .put("password", u.getString("password")));
                return StubServer.code(0, "Success");
            }
            JSONObject u = st.find("users", "username", b.optString("account"));
            if (u == null || !u.optString("domain").equals(b.optString("domain"))) {
                return StubServer.code(40203, "Account error.");
            }
            boolean phone = !u.optString("phone").isEmpty();
            if (!phone && u.optString("email").isEmpty()) return StubServer.code(40307, "Call the administrator.");
            // Nothing is delivered by this stub. The code is only kept in reset_codes, and the new
            // password from step 2 only in sent_passwords, even though the reply names a phone or
            // mail address.
            String code = String.format("%06d", random.nextInt(1000000));
            st.coll("reset_codes").add(new JSONObject().put("username", u.getString("username")).put("code", code));
            return StubServer.code(0, new JSONObject().put("method", phone ? 1 : 2)
                    .put("address", phone ? u.getString("phone") : u.getString("email")));
        });

        s.route("GET", "/api/v1/user/account/flat/(\\d+)/", true, r -> {
            JSONObject u = st.find("users", "ue_id", r.group(1));
            if (u == null) return StubServer.json(404, new JSONObject().put("detail", "Not found."));
            return StubServer.ok(new JSONObject().put("organization", u.optString("org_name"))
                    .put("attributes", u.optJSONArray("attributes")).put("email", u.optString("email"))
                    .put("phone", u.optString("phone")));
        });
        s.route("PUT", "/api/v1/user/account/flat/(\\d+)/", true, r -> {
            JSONObject u = st.find("users", "ue_id", r.group(1));
            JSONObject b = r.json();
            JSONObject out = new JSONObject();
            for (String k : new String[] {"email", "phone"}) {
                if (b.has(k)) {
                    u.put(k, b.getString(k));
                    out.put(k, b.getString(k));
                }
            }
            return StubServer.ok(out);
        });
        // How many accounts already use an e-mail or phone.
        s.route("GET", "/api/v1/user/userex/check/", true, r -> {
            String field = r.query.containsKey("email") ? "email" : "phone";
            return StubServer.ok(new JSONObject().put("count", st.where("users", field, r.q(field, "")).size()));
        });
        s.route("PUT", "/api/v1/user/userex/(\\d+)/", true, r -> {
            JSONObject u = st.find("users", "ue_id", r.group(1));
            u.put("icon", r.json().optString("icon"));
            return StubServer.ok(new JSONObject().put("icon", u.getString("icon")));
        });
        s.route("POST", "/api/v1/user/new-password/", true, r -> {
            JSONObject u = st.find("users", "username", r.user.getString("username"));
            String key = u.getString("account_name") + CHANGE_KEY_SUFFIX;
            String old = decrypt(key, r.json().optString("old"));
            if (!u.getString("password").equals(old)) {
                return StubServer.json(400, new JSONObject().put("detail", "Wrong password."));
            }
            u.put("password", decrypt(key, r.json().optString("new")));
            return StubServer.ok(new JSONObject().put("detail", "Success"));
        });
        // The user's GEI card: score, rank in the company and the company's head count.
        s.route("GET", "/api/v1/statistic/points/", true, r -> {
            List<JSONObject> all = new ArrayList<>(st.where("users", "domain", r.user.optString("domain")));
            all.sort((a, b) -> Double.compare(b.optDouble("score", 0), a.optDouble("score", 0)));
            int rank = 1;
            while (rank <= all.size() && all.get(rank - 1).optInt("ue_id") != r.user.optInt("ue_id")) rank++;
            return StubServer.ok(new JSONObject().put("score", r.user.optDouble("score", 0))
                    .put("rank", String.valueOf(rank)).put("total_count", all.size()));
        });
        // Home: the number of open task groups and the most urgent one first.
        s.route("GET", "/api/v2/notification/learner/homepage/info/", true, r -> {
            List<JSONObject> open = new ArrayList<>();
            for (JSONObject t : st.where("usertasks", "ue_id", r.user.optInt("ue_id"))) {
                if (t.optInt("status") < 3) open.add(t);
            }
            open.sort((a, b) -> a.optBoolean("urgency") != b.optBoolean("urgency") ? (a.optBoolean("urgency") ? -1 : 1)
                    : a.optString("expired_time").compareTo(b.optString("expired_time")));
            JSONArray results = new JSONArray();
            if (!open.isEmpty()) results.put(open.get(0));
            return StubServer.ok(new JSONObject().put("count", open.size()).put("results", results));
        });
        // The ranking of the user's company by points.
        s.route("GET", "/api/v1/statistic/points/list/", true, r -> {
            List<JSONObject> all = new ArrayList<>(st.where("users", "domain", r.user.optString("domain")));
            all.sort((a, b) -> Double.compare(b.optDouble("score", 0), a.optDouble("score", 0)));
            JSONArray ranks = new JSONArray();
            JSONArray around = new JSONArray();
            for (int i = 0; i < all.size(); i++) {
                JSONObject u = all.get(i);
                JSONObject row = new JSONObject().put("rank", i + 1).put("user_name", u.optString("real_name"))
                        .put("score", u.optDouble("score", 0));
                ranks.put(row);
                if (u.optInt("ue_id") == r.user.optInt("ue_id")) around.put(row);
            }
            return StubServer.ok(new JSONObject().put("rank_detail", ranks).put("around_me", around));
        });
    }

    /** The plain text of an AES/ECB Base64 value made with EncryptUtil.buildECBString(key, plain). */
    static String decrypt(String key, String value) {
        try {
            Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
            byte[] k = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(k, "AES"));
            return new String(c.doFinal(Base64.getDecoder().decode(value)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /** What a sign-in returns: the user's fields (no password) and a new token. */
    static JSONObject session(Store st, JSONObject u) throws Exception {
        JSONObject out = new JSONObject(u.toString());
        out.remove("password");
        out.put("token", st.newToken(u));
        return out;
    }
}
