/*
 * Checks by reflection that the committed R agrees with the ids aapt assigned. One map records
 * each R constant's value under "type/name", and a second maps each non-styleable id back to its
 * name. Every line of aapt's R.txt is then checked against both maps. All mismatches are collected
 * first, so that a single failure lists every one of them.
 */
package com.zensara.easyrote;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;

/**
 * Each resource that aapt defined (target/aapt/R.txt) must have the id that the committed R gives
 * its name, and none may sit on an id that R gives another name. R constants with no resource pass.
 */
public class RIdsTest {
    @Test
    public void aaptIdsMatchCommittedR() throws Exception {
        Map<String, String> committed = new HashMap<>(); // "drawable/bt_bg" -> "0x7f020014"
        Map<String, String> nameById = new HashMap<>();  // "drawable/0x7f020014" -> "bt_bg"
        for (Class<?> type : R.class.getDeclaredClasses()) {
            String t = type.getSimpleName();
            for (Field f : type.getDeclaredFields()) {
                // Instance fields are skipped, since getInt(null) and get(null) read static fields
                // only.
                if (!Modifier.isStatic(f.getModifiers())) continue;
                String value;
                if (f.getType() == int.class) {
                    int v = f.getInt(null);
                    // Styleable ints are attribute indexes, which R.txt writes in decimal; every
                    // other int is formatted as 0x%08x to match R.txt's text exactly.
                    value = t.equals("styleable") ? String.valueOf(v) : String.format("0x%08x", v);
                    // Styleable indexes are left out of the reverse map because the same small
                    // numbers repeat across styleables.
                    if (!t.equals("styleable")) nameById.put(t + "/" + value, f.getName());
                } else {
                    StringBuilder sb = new StringBuilder("{ ");
                    // An int[] is written as "{ 0x…, 0x… }"; the comma goes in only once the
                    // builder holds more than "{ ".
                    for (int v : (int[]) f.get(null)) sb.append(sb.length() > 2 ? ", " : "").append(String.format("0x%08x", v));
                    value = sb.append(" }").toString();
                }
                committed.put(t + "/" + f.getName(), value);
            }
        }
        List<String> problems = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("aapt.rtxt", "target/aapt/R.txt")),
                StandardCharsets.UTF_8)) {
            // The limit of 4 keeps an int[] value, spaces and all, whole in p[3].
            String[] p = line.split(" ", 4); // "int drawable bt_bg 0x7f020014"
            String key = p[1] + "/" + p[2];
            String aapt = p[3].trim();
            String mine = committed.get(key);
            String owner = nameById.get(p[1] + "/" + aapt);
            // A name present in both with different values is a mismatch.
            if (mine != null && !mine.equals(aapt)) {
                problems.add(key + ": R.java " + mine + ", aapt " + aapt);
            } else if (mine == null && owner != null) {
                problems.add(key + " got " + aapt + ", the id of R." + p[1] + "." + owner);
            }
        }
        assertTrue(problems.size() + " problems:\n" + String.join("\n", problems), problems.isEmpty());
    }
}
