// Stand-in for the net.rehacktive.waspdb library, which no package registry serves.
// A database is a folder; openOrCreateHash gives the hash stored in the file <name>.hash there,
// creating an empty one on first use. Each name maps to one WaspHash object per database.
package net.rehacktive.waspdb;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class WaspDb {

    private final File folder;
    private final Map<String, WaspHash> hashes = new HashMap<>();

    WaspDb(File folder) {
        this.folder = folder;
    }

    public synchronized WaspHash openOrCreateHash(String name) {
        if (name == null || name.isEmpty() || name.contains("/") || name.contains("\\")
                || name.startsWith(".")) {
            throw new IllegalArgumentException("bad hash name: " + name);
        }
        WaspHash hash = hashes.get(name);
        if (hash == null) {
            hash = new WaspHash(new File(folder, name + ".hash"));
            hashes.put(name, hash);
        }
        return hash;
    }
}
