/*
 * Creates a FileObserver that hands each event to the given function, keeping the concrete
 * observer class package-private.
 */
package app.util;

import android.os.FileObserver;

import kotlin.jvm.functions.Function2;

import java.io.File;

abstract class FileObserverFactory {

    public static final FileObserver createObserver(File file, int eventMask, Function2 block) {
        return new BlockFileObserver(file, eventMask, block);
    }
}
