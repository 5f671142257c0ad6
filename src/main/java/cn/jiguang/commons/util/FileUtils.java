/*
 * Maps bare file names onto the current context's files directory, where it does whole-file JSON
 * reads and writes, copies and deletes. Every call looks the context up afresh, so ContextProvider
 * must be set first.
 */
package cn.jiguang.commons.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * File operations on names relative to the context's files directory.
 */
public final class FileUtils {

    private FileUtils() {
    }

    private static File file(String name) {
        return new File(ContextProvider.getContext().getFilesDir(), name);
    }

    public static void copy(String from, String to) throws IOException {
        // REPLACE_EXISTING overwrites the target; a missing source throws NoSuchFileException.
        Files.copy(file(from).toPath(), file(to).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    public static void delete(String name) {
        // The boolean from File.delete is dropped, so deleting a file that does not exist raises
        // no error.
        file(name).delete();
    }

    /**
     * Returns null when the file does not exist.
     */
    public static JSONObject readJson(String name) throws IOException, JSONException {
        File f = file(name);
        if (!f.exists()) {
            return null;
        }
        // The whole file is read as UTF-8; text that is not a JSON object throws JSONException.
        return new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
    }

    /**
     * Writes beside the file, then renames, so a reader never sees half a file.
     */
    public static boolean writeJson(String name, JSONObject json) {
        try {
            // The part file lies in the same directory as the target, so the move is a rename
            // within one file system, which ATOMIC_MOVE needs. If the write or the move fails,
            // writeJson returns false and the target keeps its old content.
            File part = file(name + ".part");
            Files.write(part.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
            Files.move(part.toPath(), file(name).toPath(), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
