/*
 * Static helpers for the app's private internal storage: checking that a file exists, deleting it,
 * and reading or writing a single JSON object. loadJSON and saveJSON form a pair, and both turn
 * failures into return values rather than exceptions: null from loading, false from saving.
 */
package com.zalmeno.speedysnowboarding;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public class FileLoading {
    public static boolean fileExists(Context con, String fileName) {
        String[] files = con.fileList();
        // Linear scan over the names returned by fileList, compared exactly.
        for (String file : files) { // Find if file exists in storage
            if (file.equals(fileName)) {
                return true;
            }
        }
        return false;
    }
    public static void deleteFile(Context context, String filename) {
        context.deleteFile(filename);
    }
    public static JSONObject loadJSON(Context context, String filename) {
        JSONObject json = null;
        if (fileExists(context, filename)) {
            try (FileInputStream fis = context.openFileInput(filename)) {
                InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
                BufferedReader bufferedReader = new BufferedReader(isr); // Easier to read

                StringBuilder sb = new StringBuilder(); // Used to read and store file text
                // Only the first line is read, which is enough for what saveJSON writes, since
                // JSONObject.toString gives one line. An empty file makes readLine return null,
                // which is appended as the text null, fails to parse and leaves json null.
                sb.append(bufferedReader.readLine());

                json = new JSONObject(sb.toString());

            } catch (IOException | JSONException ignored) {
            }
        }
        // Null when the file is absent, unreadable or not a JSON object.
        return json;
    }

    public static boolean saveJSON(Context context, String filename, JSONObject data) {
        // MODE_PRIVATE replaces any existing content of the file.
        try (FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            String toBeSaved = data.toString();
            fos.write(toBeSaved.getBytes()); // Write to file as bytes
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
