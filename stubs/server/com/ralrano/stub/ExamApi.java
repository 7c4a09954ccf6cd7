/*
 * Part of the stand-in server: exams and surveys (see StubServer; data in seed/exam.json, task items in
 * seed/tasks.json). Questions are served without their right answers; a submitted exam is marked from the stored
 * right answers (choice and sort questions; open questions wait for marking), and its task item gets the score.
 * Also the upload token every uploader asks for.
 */
package com.ralrano.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

class ExamApi implements StubServer.Api {

    @Override
    public void register(StubServer s) {
        Store st = s.store;

        // An exam's questions for taking it (E1); 40612 while the last answers wait for marking.
        s.route("GET", "/api/v1/quiz/v2/learner/exam/(\\d+)/", true, r -> {
            JSONObject exam = st.find("exams", "id", r.group(1));
            if (exam == null) return notFound();
            JSONObject last = answers(st, "exam_answers", "exam_result", r.q("exam_result", ""), r.user);
            if (last != null && last.optInt("status") == 1) return StubServer.code(40612, "The exam is being marked.");
            return StubServer.ok(forLearner(exam).put("exam_result", r.q("exam_result", "")));
        });

        // A survey's questions (E2, and E4 without isGetAnswer).
        s.route("GET", "/api/v1/survey/learner/survey/questions/(\\d+)/", true, r -> {
            JSONObject survey = st.find("surveys", "id", r.group(1));
            return survey == null ? notFound() : StubServer.ok(forLearner(survey));
        });

        // A finished exam's questions with the learner's answers and the right ones (E3).
        s.route("GET", "/api/v1/quiz/learner/exam/answer/(\\d+)/", true, r -> {
            JSONObject exam = st.find("exams", "id", r.group(1));
            if (exam == null) return notFound();
            JSONObject last = answers(st, "exam_answers", "exam_result", r.q("exam_result", ""), r.user);
            if (last == null) return StubServer.code(40606, "No answers for this exam.");
            JSONObject body = forLearner(exam).put("code", 0).put("score", last.opt("score"));
            JSONArray questions = body.getJSONArray("questions");
            JSONArray full = exam.getJSONArray("questions");
            for (int i = 0; i < full.length(); i++) {
                review(full.getJSONObject(i), questions.getJSONObject(i), answerOf(last, full.getJSONObject(i)));
            }
            return StubServer.ok(body);
        });

        // A survey's stored answers, one entry per picked option (order 1-based) or per text answer (order 0) (E4).
        s.route("GET", "/api/v1/survey/result/my/(\\d+)/", true, r -> {
            JSONObject last = answers(st, "survey_answers", "survey_result", r.group(1), r.user);
            return StubServer.ok(new JSONObject().put("answers", last == null ? new JSONArray() : last.getJSONArray("stored")));
        });

        // Submits an exam (E5): marks it, keeps the answers, updates the task item.
        s.route("POST", "/api/v1/quiz/v2/learner/exam/answer/", true, r -> {
            JSONObject in = r.json();
            String result = in.optString("exam_result");
            JSONObject item = item(st, r.user, "exam_result", result);
            if (item == null) return notFound();
            JSONObject content = item.getJSONObject("content");
            JSONObject exam = st.find("exams", "id", content.opt("id"));
            if (exam == null) return notFound();
            if (content.optBoolean("is_passed")) return StubServer.code(40611, "Already passed.");
            int left = content.optInt("left_spent_time");
            if (left != 255 && left <= 0) return StubServer.code(40605, "No attempts left.");
            JSONArray answers = in.optJSONArray("answers");
            if (answers == null) return StubServer.json(400, new JSONObject().put("answers", "This field is required."));
            int score = 0;
            boolean open = false;
            JSONArray questions = exam.getJSONArray("questions");
            JSONObject saved = new JSONObject().put("answers", answers);
            for (int i = 0; i < questions.length(); i++) {
                JSONObject q = questions.getJSONObject(i);
                JSONObject a = answerOf(saved, q);
                if (!isChoice(q)) {
                    open = true;
                    continue;
                }
                List<String> picked = picked(q, a);
                if (picked == null) return StubServer.code(40610, "Unknown option.");
                if (isRight(q, picked)) score += q.optInt("score");
            }
            int status = open ? 1 : 2;
            boolean passed = status == 2 && score >= exam.optInt("passmark");
            int leftNow = left == 255 ? 255 : left - 1;
            synchronized (st.coll("exam_answers")) {
                st.coll("exam_answers").remove(answers(st, "exam_answers", "exam_result", result, r.user));
                st.coll("exam_answers").add(saved.put("exam_result", Integer.parseInt(result)).put("exam", exam.opt("id"))
                        .put("ue_id", r.user.opt("ue_id")).put("score", score).put("status", status));
            }
            content.put("score", score).put("is_passed", passed).put("status", status).put("left_spent_time", leftNow)
                    .put("is_upload", true);
            if (passed) TaskApi.putRatio(st, r.user.opt("ue_id"), item.optString("id"), 100);
            return StubServer.code(0, new JSONObject().put("score", score).put("left_spent_time", leftNow)
                    .put("status", status).put("current_is_passed", passed));
        });

        // Submits a survey (E6): keeps the answers as E4 gives them back and completes the task item.
        s.route("POST", "/api/v1/survey/learner/survey/answers/", true, r -> {
            JSONObject in = r.json();
            String result = in.optString("survey_result");
            JSONObject item = item(st, r.user, "survey_result", result);
            if (item == null) return notFound();
            JSONObject survey = st.find("surveys", "id", item.getJSONObject("content").opt("id"));
            JSONArray answers = in.optJSONArray("answers");
            if (survey == null || answers == null) return StubServer.json(400, new JSONObject().put("detail", "Bad answers."));
            JSONObject saved = new JSONObject().put("answers", answers);
            JSONArray stored = new JSONArray();
            JSONArray questions = survey.getJSONArray("questions");
            for (int i = 0; i < questions.length(); i++) {
                JSONObject q = questions.getJSONObject(i);
                JSONObject a = answerOf(saved, q);
                if (a == null) continue;
                String id = q.optString("id");
                if (q.optInt("type") == 9) {
                    stored.put(new JSONObject().put("question_id", id).put("order", 0).put("answers", letters(q, picked(q, a))));
                } else if (isChoice(q)) {
                    JSONArray orders = a.optJSONArray("orders");
                    for (int k = 0; orders != null && k < orders.length(); k++) {
                        if (orders.optInt(k) > 0) {
                            stored.put(new JSONObject().put("question_id", id).put("order", orders.optInt(k)).put("answers", ""));
                        }
                    }
                } else {
                    JSONArray materials = new JSONArray();
                    JSONArray sent = a.optJSONArray("materials");
                    for (int k = 0; sent != null && k < sent.length(); k++) {
                        JSONObject m = sent.getJSONObject(k);
                        materials.put(new JSONObject().put("category", m.optInt("category")).put("url", m.optString("url"))
                                .put("duration", m.optInt("duration")));
                    }
                    stored.put(new JSONObject().put("question_id", id).put("order", 0).put("answers", a.optString("answers"))
                            .put("materials", materials));
                }
            }
            synchronized (st.coll("survey_answers")) {
                st.coll("survey_answers").remove(answers(st, "survey_answers", "survey_result", result, r.user));
                st.coll("survey_answers").add(saved.put("survey_result", Integer.parseInt(result))
                        .put("survey", survey.opt("id")).put("ue_id", r.user.opt("ue_id")).put("stored", stored));
            }
            TaskApi.putRatio(st, r.user.opt("ue_id"), item.optString("id"), 100);
            return StubServer.ok(new JSONObject().put("detail", "Success"));
        });

        // An upload token for the upload host.
        s.route("GET", "/api/v1/util/uptoken/", true, r ->
                StubServer.ok(new JSONObject().put("detail", new JSONObject().put("token",
                        "up-" + UUID.randomUUID().toString().replace("-", "")))));
    }

    private static StubServer.Response notFound() throws Exception {
        return StubServer.json(404, new JSONObject().put("detail", "Not found."));
    }

    /** A copy of an exam or survey without the right answers. */
    private static JSONObject forLearner(JSONObject paper) throws Exception {
        JSONObject out = new JSONObject(paper.toString());
        out.remove("_doc");
        JSONArray questions = out.optJSONArray("questions");
        for (int i = 0; questions != null && i < questions.length(); i++) {
            questions.optJSONObject(i).remove("right");
            questions.optJSONObject(i).remove("reference");
        }
        return out;
    }

    /** The user's stored answers for a result id, or null. */
    private static JSONObject answers(Store st, String coll, String field, String result, JSONObject user) {
        for (JSONObject a : st.where(coll, field, result)) {
            if (String.valueOf(user.opt("ue_id")).equals(a.optString("ue_id"))) return a;
        }
        return null;
    }

    /** The user's task item whose content has field == result, or null. */
    private static JSONObject item(Store st, JSONObject user, String field, String result) {
        for (JSONObject g : new ArrayList<>(st.coll("usertasks"))) {
            if (!String.valueOf(user.opt("ue_id")).equals(g.optString("ue_id"))) continue;
            JSONArray items = g.optJSONArray("content");
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject content = items.optJSONObject(i).optJSONObject("content");
                if (content != null && result.equals(content.optString(field))) return items.optJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject answerOf(JSONObject saved, JSONObject question) {
        JSONArray answers = saved.optJSONArray("answers");
        for (int i = 0; answers != null && i < answers.length(); i++) {
            JSONObject a = answers.optJSONObject(i);
            if (a != null && question.optString("id").equals(a.optString("question"))) return a;
        }
        return null;
    }

    private static boolean isChoice(JSONObject q) {
        int type = q.optInt("type");
        return type == 5 || type == 6 || type == 8 || type == 9;
    }

    /** The picked option ids (in order for a sort question; "" entries dropped), or null if one is unknown. */
    private static List<String> picked(JSONObject q, JSONObject a) {
        List<String> out = new ArrayList<>();
        if (a == null) return out;
        JSONArray ids = q.optInt("type") == 9 ? a.optJSONArray("answers") : a.optJSONArray("ids");
        if (ids == null && a.optJSONArray("orders") != null) {
            JSONArray orders = a.optJSONArray("orders");
            for (int k = 0; k < orders.length(); k++) {
                JSONObject option = option(q, "order", orders.optInt(k) - 1);
                if (option != null) out.add(option.optString("id"));
            }
            return out;
        }
        for (int k = 0; ids != null && k < ids.length(); k++) {
            String id = ids.optString(k);
            if (id.isEmpty()) continue;
            if (option(q, "id", id) == null) return null;
            out.add(id);
        }
        return out;
    }

    private static JSONObject option(JSONObject q, String field, Object value) {
        JSONArray options = q.optJSONArray("options");
        for (int i = 0; options != null && i < options.length(); i++) {
            if (String.valueOf(value).equals(options.optJSONObject(i).optString(field))) return options.optJSONObject(i);
        }
        return null;
    }

    private static List<String> right(JSONObject q) {
        List<String> out = new ArrayList<>();
        JSONArray right = q.optJSONArray("right");
        for (int i = 0; right != null && i < right.length(); i++) out.add(right.optString(i));
        return out;
    }

    /** Sort questions need the exact order; the others the same set of options. */
    private static boolean isRight(JSONObject q, List<String> picked) {
        List<String> right = right(q);
        if (q.optInt("type") == 9) return right.equals(picked);
        return picked.size() == right.size() && picked.containsAll(right);
    }

    /** The options as letters (A for order 0), in the given order, or by option order when sorted. */
    private static String letters(JSONObject q, List<String> ids) {
        StringBuilder sb = new StringBuilder();
        if (ids == null) return "";
        for (String id : ids) {
            JSONObject option = option(q, "id", id);
            if (option != null) sb.append((char) ('A' + option.optInt("order")));
        }
        return sb.toString();
    }

    private static String sortedLetters(JSONObject q, List<String> ids) {
        char[] c = letters(q, ids).toCharArray();
        java.util.Arrays.sort(c);
        return new String(c);
    }

    /** Adds the review fields to a question: my_answer, answer, my_answer_orders, my_score, my_answer_material. */
    private static void review(JSONObject full, JSONObject out, JSONObject a) throws Exception {
        if (!isChoice(full)) {
            JSONArray materials = new JSONArray();
            JSONArray sent = a == null ? null : a.optJSONArray("materials");
            for (int k = 0; sent != null && k < sent.length(); k++) {
                JSONObject m = sent.optJSONObject(k);
                materials.put(new JSONObject().put("category", m.optInt("category")).put("url", m.optString("url"))
                        .put("duration", m.optInt("duration")));
            }
            out.put("my_answer", a == null ? "" : a.optString("answers")).put("answer", full.optString("reference"))
                    .put("my_score", 0).put("my_answer_material", materials);
            return;
        }
        List<String> picked = picked(full, a);
        boolean sort = full.optInt("type") == 9;
        JSONArray orders = new JSONArray();
        for (char c : sortedLetters(full, picked).toCharArray()) orders.put(c - 'A' + 1);
        out.put("my_answer", sort ? letters(full, picked) : sortedLetters(full, picked))
                .put("answer", sort ? letters(full, right(full)) : sortedLetters(full, right(full)))
                .put("my_answer_orders", orders)
                .put("my_score", picked != null && isRight(full, picked) ? full.optInt("score") : 0);
    }
}
