/*
 * Splits a JSON array into consecutive slices whose text stays within MAX_SLICE_BYTES. It predicts
 * each slice's length while adding entries, instead of serializing the slice again after each one.
 */
package cn.jiguang.commons.util;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public final class ListUtils {

    /**
     * Largest JSON text of one slice, in bytes.
     */
    public static final int MAX_SLICE_BYTES = 8 * 1024;

    private ListUtils() {
    }

    /**
     * Cuts the array into slices, in order, each within MAX_SLICE_BYTES; an entry larger than
     * that is a slice of its own.
     */
    public static List<JSONArray> partition(JSONArray data) {
        List<JSONArray> slices = new ArrayList<>();
        JSONArray slice = new JSONArray();
        // "[" and "]"
        int size = 2;
        for (int i = 0; i < data.length(); i++) {
            Object entry = data.opt(i);
            // Each entry's size is the UTF-8 byte length of its text form.
            int entrySize = String.valueOf(entry).getBytes(StandardCharsets.UTF_8).length;
            // Worked example: at size 8000, adding a 200-byte entry gives 8000+1+200 = 8201, over
            // 8192, so the slice is closed and the entry starts a new one at 2+200 = 202. The
            // length check stops an oversized first entry from closing an empty slice.
            if (slice.length() > 0 && size + 1 + entrySize > MAX_SLICE_BYTES) {
                slices.add(slice);
                slice = new JSONArray();
                size = 2;
            }
            // a comma before every entry but the first
            size += (slice.length() > 0 ? 1 : 0) + entrySize;
            slice.put(entry);
        }
        // An empty input adds nothing here and returns an empty list.
        if (slice.length() > 0) {
            slices.add(slice);
        }
        return slices;
    }
}
