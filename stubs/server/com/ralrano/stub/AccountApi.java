/* Part of the stand-in server: sign-in, sign-out, device report and the account endpoints (see StubServer). */
package com.ralrano.stub;

import org.json.JSONObject;

import ralrano.core.utils.EncryptUtil;

class AccountApi implements StubServer.Api {

    /** The suffix the app adds to the user name to make the password's key (LogicUtils, the login pages). */
    static final String KEY_SUFFIX = "KEY_SUFFIX_PLACEHOLDER";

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
    }

    /** What a sign-in returns: the user's fields (no password) and a new token. */
    static JSONObject session(Store st, JSONObject u) throws Exception {
        JSONObject out = new JSONObject(u.toString());
        out.remove("password");
        out.put("token", st.newToken(u));
        return out;
    }
}
