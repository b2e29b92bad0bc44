/*
 * Defines callbacks for frames arriving on numbered streams: data bytes, request headers, response
 * headers and resets. The shared noOp handler accepts every frame and discards its payload.
 */
package app.frame;

import androidx.annotation.NonNull;
import okhttp3.internal.http2.ErrorCode;
import okio.BufferedSource;

import java.io.IOException;
import java.util.List;

public interface FrameHandler {
    boolean onData(int streamId, BufferedSource source, int length, boolean inFinished) throws IOException;

    boolean onRequest(int streamId, List requestHeaders);

    boolean onHeaders(int streamId, List responseHeaders, boolean inFinished);

    void onReset(int streamId, ErrorCode errorCode);

    FrameHandler noOp = new FrameHandler() {
      @Override
      public boolean onData(int streamId, @NonNull BufferedSource source, int length, boolean inFinished) throws IOException {
        // Consumes exactly the frame's bytes, so the source sits at the start of the next frame
        // even though nothing is kept.
        source.skip(length);
        return true;
      }

      @Override
      public boolean onRequest(int streamId, @NonNull List requestHeaders) {
        return true;
      }

      @Override
      public boolean onHeaders(int streamId, @NonNull List responseHeaders, boolean inFinished) {
        return true;
      }

      @Override
      public void onReset(int streamId, @NonNull ErrorCode errorCode) {
      }
    };
}
