/*
 * Adapts Android's FileObserver to a two-argument function, forwarding each event code and path to
 * it unchanged.
 */
package app.util;

import android.os.FileObserver;

import kotlin.jvm.functions.Function2;

import java.io.File;

final class BlockFileObserver extends FileObserver {

    private final Function2 handler;

    public BlockFileObserver(File file, int mask, Function2 block) {
        super(file.getPath(), mask);
        this.handler = block;
    }

    @Override
    public void onEvent(int event, String path) {
        handler.invoke(event, path);
    }
}
