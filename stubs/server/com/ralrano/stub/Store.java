/*
 * Part of the stand-in server: the in-memory data, seeded from stubs/server/seed/*.json. Each seed file is a JSON
 * object whose keys are collection names and whose values are arrays of records; all files merge into one store.
 */
package com.ralrano.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class Store {

    private final Map<String, List<JSONObject>> collections = new ConcurrentHashMap<>();
    /** Uploaded files by key. */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** Signed-in users: token -> user record. */
    private final Map<String, JSONObject> sessions = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger(10000);

    public Store() {
        File dir = new File(System.getProperty("stub.seed", "stubs/server/seed"));
        File[] seeds = dir.listFiles((d, n) -> n.endsWith(".json"));
        if (seeds == null) throw new IllegalStateException("no seed files in " + dir.getAbsolutePath());
        java.util.Arrays.sort(seeds);
        try {
            for (File f : seeds) {
                JSONObject o = new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
                for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                    String k = it.next();
                    coll(k).addAll(StubServer.list(o.getJSONArray(k)));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("bad seed file", e);
        }
    }

    /** The named collection (created empty if absent); a synchronized, mutable list. */
    public List<JSONObject> coll(String name) {
        return collections.computeIfAbsent(name, k -> Collections.synchronizedList(new ArrayList<>()));
    }

    /** The record of a collection whose field equals value (compared as strings), or null. */
    public JSONObject find(String name, String field, Object value) {
        synchronized (coll(name)) {
            for (JSONObject o : coll(name)) {
                if (String.valueOf(value).equals(o.opt(field) == null ? null : String.valueOf(o.opt(field)))) return o;
            }
        }
        return null;
    }

    /** The records of a collection whose field equals value. */
    public List<JSONObject> where(String name, String field, Object value) {
        List<JSONObject> out = new ArrayList<>();
        synchronized (coll(name)) {
            for (JSONObject o : coll(name)) {
                if (String.valueOf(value).equals(String.valueOf(o.opt(field)))) out.add(o);
            }
        }
        return out;
    }

    public int nextId() { return ids.incrementAndGet(); }

    public String newToken(JSONObject user) {
        String t = UUID.randomUUID().toString().replace("-", "");
        sessions.put(t, user);
        return t;
    }

    public void endSession(String token) { if (token != null) sessions.remove(token); }

    public JSONObject userByToken(String token) { return token == null ? null : sessions.get(token); }

    static JSONArray arr(List<JSONObject> l) {
        JSONArray a = new JSONArray();
        for (JSONObject o : l) a.put(o);
        return a;
    }
}
