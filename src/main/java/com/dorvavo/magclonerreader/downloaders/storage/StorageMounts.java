package com.dorvavo.magclonerreader.downloaders.storage;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;

/**
 * Lists the removable storage (SD cards) the system has mounted, read from /proc/mounts.
 */
public class StorageMounts {

    private static final String MOUNTS_FILE = "/proc/mounts";

    /**
     * The mount roots of removable storage, e.g. "/storage/1A2B-3C4D"; empty when there is none.
     * The internal (emulated) storage is not listed.
     */
    public static ArrayList<String> getMounts() {
        ArrayList<String> mounts = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(MOUNTS_FILE))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // <device> <mount point> <type> <options> ...
                String[] parts = line.split(" ");
                if (parts.length > 2 && isRemovable(parts[1]) && !mounts.contains(parts[1])) {
                    mounts.add(parts[1]);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mounts;
    }

    private static boolean isRemovable(String mountPoint) {
        String[] path = mountPoint.split("/");
        // only /storage/<volume>, not the emulated storage or the "self" links
        return path.length == 3 && path[1].equals("storage") && !path[2].equals("emulated") && !path[2].equals("self");
    }
}
