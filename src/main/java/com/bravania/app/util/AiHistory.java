/*
 * Keeps a newest-first log of AI question-and-answer records, capped at 30, as one JSON array
 * string in a private SharedPreferences file. list parses that string into Item objects. add reads
 * the list, prepends a timestamped entry, trims the tail and writes everything back through save.
 * clear deletes the key.
 */
package com.bravania.app.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** AI 提问历史：SharedPreferences 持久化 JSON 数组，最多 30 条，新的在前。 */
public final class AiHistory {

    /**
     * One stored entry; ts holds epoch milliseconds set by add, and the text fields start as empty
     * strings.
     */
    public static class Item {
        public long ts;
        public String ammo = "";
        public String name = "";
        public String question = "";
        public String answer = "";
    }

    private AiHistory() { }

    private static final String PREF = "bravania_ai_history";
    private static final String KEY = "items";
    private static final int MAX = 30;

    private static SharedPreferences sp(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    /**
     * A missing key parses as "[]", so an empty store yields an empty list. Elements that are not
     * objects are skipped, and absent fields fall back to 0 or "".
     */
    public static List<Item> list(Context c) {
        List<Item> out = new ArrayList<>();
        try {
            JSONArray arr = new JSONArray(sp(c).getString(KEY, "[]"));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                Item it = new Item();
                it.ts = o.optLong("ts", 0L);
                it.ammo = o.optString("ammo", "");
                it.name = o.optString("name", "");
                it.question = o.optString("question", "");
                it.answer = o.optString("answer", "");
                out.add(it);
            }
        } catch (Exception e) { /* 损坏就当空，不影响使用 */ }
        return out;
    }

    /**
     * Null arguments are stored as "". Example: with 30 entries stored, inserting at index 0 makes
     * 31, and the loop drops the last one, the oldest, leaving 30.
     */
    public static void add(Context c, String ammo, String name, String question, String answer) {
        List<Item> list = list(c);
        Item it = new Item();
        it.ts = System.currentTimeMillis();
        it.ammo = ammo == null ? "" : ammo;
        it.name = name == null ? "" : name;
        it.question = question == null ? "" : question;
        it.answer = answer == null ? "" : answer;
        list.add(0, it);
        while (list.size() > MAX) list.remove(list.size() - 1);
        save(c, list);
    }

    public static void clear(Context c) {
        // After removal the next list call reads the "[]" default.
        sp(c).edit().remove(KEY).apply();
    }

    /**
     * An entry whose JSONObject build throws is left out, and apply writes in the background.
     */
    private static void save(Context c, List<Item> list) {
        JSONArray arr = new JSONArray();
        for (Item it : list) {
            try {
                arr.put(new JSONObject()
                        .put("ts", it.ts)
                        .put("ammo", it.ammo)
                        .put("name", it.name)
                        .put("question", it.question)
                        .put("answer", it.answer));
            } catch (Exception ignored) { }
        }
        sp(c).edit().putString(KEY, arr.toString()).apply();
    }
}
