package com.dorvavo.magclonerreader.model.files;

import android.content.Context;

import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.utils.DownloadUtils;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Reads and writes issue.bin, the issue's data (JSON) kept in its folder so downloaded issues can
 * be listed without the service.
 */
public class IssueFileReader {

    public static final String FILE_NAME = "issue.bin";

    /**
     * Writes issue.bin into the issue's folder, creating the folder. Failures are only printed.
     */
    public static void prepare(Context context, Issue issue) {
        File folder = new File(DownloadUtils.getIssuePath(context, issue));
        folder.mkdirs();
        try (Writer out = new OutputStreamWriter(new FileOutputStream(new File(folder, FILE_NAME)), StandardCharsets.UTF_8)) {
            new Gson().toJson(issue, out);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The issue stored in file, or null when it cannot be read.
     */
    public static Issue readIssue(File file) {
        try (Reader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(in, Issue.class);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
