// Stand-in for the net.rehacktive.waspdb library, which no package registry serves.
// Opens a database as the folder <path>/<name>, creating it when missing. Each hash of the
// database is one file in that folder (see WaspHash). The stand-in does not encrypt, so only an
// empty or null password is accepted.
package net.rehacktive.waspdb;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

public final class WaspFactory {

    private WaspFactory() {
    }

    public static WaspDb openOrCreateDatabase(String path, String name, String password) {
        if (password != null && !password.isEmpty()) {
            throw new IllegalArgumentException("this stand-in does not support encrypted databases");
        }
        File folder = new File(path, name);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new UncheckedIOException(new IOException("cannot create database folder " + folder));
        }
        return new WaspDb(folder);
    }
}
