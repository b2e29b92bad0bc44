/*
 * Public entry point for file helpers in this package, where each method forwards directly to one
 * package-private helper. These create file observers, write and parse documents through
 * DocumentParser, and flush stream data to disk. Callers need no access to the helper classes
 * themselves.
 */
package app.util;

import android.os.FileObserver;

import app.document.ParsedDocument;

import kotlin.jvm.functions.Function2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Map;

public abstract class FileUtils {

    public static final FileObserver createObserver(File file, int mask, Function2 block) {
        return FileObserverFactory.createObserver(file, mask, block);
    }

    public static final Writer writeDocument(Writer writer, String name, Map map) throws IOException {
        return DocumentParser.write(writer, name, map);
    }

    public static final ParsedDocument parseReader(Reader reader) throws IOException {
        return DocumentParser.parse(reader);
    }

    /**
     * An ErrnoException from the OS call reaches the caller unchecked, even though only
     * IOException is declared.
     */
    public static final void fsync(FileOutputStream stream) throws IOException {
        FileSync.fsync(stream);
    }

}
