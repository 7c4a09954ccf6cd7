/*
 * Sends real requests through VolleyRequestHelper to the test server and reads back what the
 * server received or returned. The first test adds an echo route that returns the authorization
 * header and the parsed JSON body. It then posts the same body twice, once with the token flag on
 * and once with it off. The second test stores an expired token and checks that a 401 response
 * reaches the error listener with networkResponse set. Responses arrive on listener callbacks, so
 * waitUntil runs the main looper until both AtomicReference holders are filled.
 */
package com.ralrano.utils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.stub.StubServer;
import com.ralrano.testing.AppTest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;

/** The app's HTTP calls against the stand-in: the token header, the JSON body, an error's status. */
public class VolleyRequestHelperTest extends AppTest {

    @Test
    public void sendsTheTokenOnlyWhenAskedAndTheBodyAsJson() throws Exception {
        signIn("learner");
        // The echo returns the authorization header, or an empty string when none was sent,
        // together with the JSON body as the server parsed it.
        server.route("POST", "/api/v1/echo/", false, r -> StubServer.ok(new JSONObject()
                .put("auth", r.headers.getOrDefault("authorization", "")).put("body", r.json())));
        VolleyRequestHelper helper = AppConfig.getRequestHelper("test");
        Map<String, Object> body = new HashMap<String, Object>();
        body.put("answers", new JSONArray().put(1).put(2));
        AtomicReference<JSONObject> with = new AtomicReference<>();
        AtomicReference<JSONObject> without = new AtomicReference<>();
        // The boolean argument picks whether the token header is sent; only the first of these two
        // posts sets it.
        helper.getJSONObject4PostWithJsonParam(AppConfig.getHost() + "echo/", body, 5000, true, with::set, null);
        helper.getJSONObject4PostWithJsonParam(AppConfig.getHost() + "echo/", body, 5000, false, without::set, null);
        waitUntil("answers", () -> with.get() != null && without.get() != null);
        // The header value is the word Token, a space, then the saved token.
        assertEquals("Token " + Preferences.getString("token", ""), with.get().getString("auth"));
        assertEquals("", without.get().getString("auth"));
        // answers[1] == 2 shows the JSONArray in the map was sent as a JSON array, not as a
        // string.
        assertEquals(2, with.get().getJSONObject("body").getJSONArray("answers").getInt(1));
    }

    @Test
    public void anExpiredTokenReachesTheErrorListenerWithItsStatus() {
        Preferences.putString("token", "expired");
        AtomicReference<VolleyError> error = new AtomicReference<>();
        AppConfig.getRequestHelper("test").getJSONObject4Get(AppConfig.getHost() + "user/account/flat/101/", 5000,
                true, (Response.Listener<JSONObject>) r -> { }, error::set);
        waitUntil("error", () -> error.get() != null);
        // networkResponse keeps the HTTP status, so callers can tell an expired token (401) from
        // other errors.
        assertEquals(401, error.get().networkResponse.statusCode);
    }
}
