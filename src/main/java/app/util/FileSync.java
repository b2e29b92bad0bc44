/*
 * Forces a file output stream's data to storage through the OS fsync call. Any ErrnoException is
 * rethrown unchecked, so callers only declare IOException.
 */
package app.util;

import android.system.ErrnoException;
import android.system.Os;

import java.io.FileOutputStream;
import java.io.IOException;

abstract class FileSync {

    public static final void fsync(FileOutputStream outputStream) throws IOException {
        try {
            Os.fsync(outputStream.getFD());
        } catch (ErrnoException e) {
            // The throw keyword only satisfies the compiler, because sneakyThrow throws before it
            // can return.
            throw sneakyThrow(e);
        }
    }

    // Passes the checked ErrnoException on without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
