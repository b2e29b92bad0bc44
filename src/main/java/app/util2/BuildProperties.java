/*
 * Reads build.prop from the system root directory into a Properties snapshot each time load() is
 * called, then answers lookups from that snapshot. An error opening or reading the file reaches
 * the caller as an IOException from load().
 */
package app.util2;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

//Manage the build.prop file.

public class BuildProperties {

    private final Properties properties;

    private BuildProperties() throws IOException {
        InputStream _inputStream;
        File _file = new File(Environment.getRootDirectory(), "build.prop");
        _inputStream = new FileInputStream(_file);
        properties = new Properties();
        properties.load(_inputStream);
        _inputStream.close();
    }

    public static BuildProperties load() throws IOException {
        return new BuildProperties();
    }

    /**
     * Returns null for a key the file does not contain.
     */
    public String getProperty(String name) {
        return properties.getProperty(name);
    }

    public String getPropertyOrDefault(String name, String defaultValue) {
        return properties.getProperty(name, defaultValue);
    }
}
