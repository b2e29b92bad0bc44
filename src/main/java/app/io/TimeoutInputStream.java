package app.io;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;

import com.google.common.base.Preconditions;

/**
 * Buffered stream that ends reading once readTimeoutLimit bytes have been returned (0 means no
 * cap). It throws once a deadline set through setTimeout has passed.
 */
public final class TimeoutInputStream extends BufferedInputStream {
  private final int readTimeoutLimit;
  private final boolean limited;

  private long startNanos;
  private boolean interrupted;
  private long timeoutNanos = 0;
  private int remainingBudget;
  private int markedBudget;

  private TimeoutInputStream(final InputStream inputStream, final int bufferSize, final int readTimeoutLimit) {
    super(inputStream, bufferSize);
    Preconditions.checkArgument(readTimeoutLimit >= 0);
    this.readTimeoutLimit = readTimeoutLimit;
    remainingBudget = readTimeoutLimit;
    limited = 0 != readTimeoutLimit;
    startNanos = System.nanoTime();
  }

  private boolean isTimedOut() {
    // Zero means no deadline, which holds until setTimeout is called.
    if (0 == timeoutNanos) return false;
    return System.nanoTime() - startNanos > timeoutNanos;
  }

  public static TimeoutInputStream wrap(final InputStream inputStream, final int bufferSize, final int readTimeoutLimit) {
    // An existing instance is returned as is, and the new buffer size and limit are ignored.
    if (inputStream instanceof TimeoutInputStream) return (TimeoutInputStream) inputStream;
    return new TimeoutInputStream(inputStream, bufferSize, readTimeoutLimit);
  }

  public ByteBuffer readAll(int maxSize) throws IOException {
    Preconditions.checkArgument(maxSize >= 0, "maxSize must be 0 (unlimited) or larger");
    final boolean hasLimit = maxSize > 0;
    // Chunk is min(maxSize, 32 KiB) when limited, e.g. maxSize 100 gives a 100-byte buffer.
    final byte[] buffer = new byte[hasLimit && maxSize < 32 * 1024 ? maxSize : 32 * 1024];
    final ByteArrayOutputStream outputStream = new ByteArrayOutputStream(buffer.length);
    for (int read; (read = read(buffer)) != -1; ) {
      if (hasLimit) {
        // Keeps only the bytes still allowed and stops, e.g. 10 left and 30 read writes 10.
        if (read >= maxSize) {
          outputStream.write(buffer, 0, maxSize);
          break;
        }
        maxSize -= read;
      }
      outputStream.write(buffer, 0, read);
    }
    return ByteBuffer.wrap(outputStream.toByteArray());
  }

  public TimeoutInputStream setTimeout(long startTimeNanos, long timeoutMillis) {
    startNanos = startTimeNanos;
    // Milliseconds to nanoseconds, e.g. 5000 ms becomes 5_000_000_000.
    timeoutNanos = timeoutMillis * 1_000_000;
    return this;
  }

  @Override
  public int read() throws IOException {
    final byte[] one = new byte[1];
    int n;
    // A zero-byte result is a socket timeout, so the read is repeated.
    while ((n = read(one, 0, 1)) == 0) {}
    return n < 0 ? -1 : one[0] & 0xff;
  }

  @Override
  public long skip(long n) throws IOException {
    if (n <= 0) return 0;
    final byte[] buffer = new byte[(int) Math.min(n, 8192)];
    final int read = read(buffer, 0, buffer.length);
    return read < 0 ? 0 : read;
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    // Once an interrupt has been seen, every later read reports end of stream.
    if (interrupted || (limited && remainingBudget <= 0)) return -1;

    // Thread.interrupted() clears the thread's flag, so it is remembered in the field.
    if (Thread.interrupted()) {
      interrupted = true;
      return -1;
    } else if (isTimedOut()) {
      throw new SocketTimeoutException("Read timeout");
    }

    try {
      if (limited) {
        // Never ask for more than the remaining budget.
        if (len > remainingBudget) len = remainingBudget;
      }

      final int bytesRead = super.read(b, off, len);
      remainingBudget -= bytesRead;
      return bytesRead;
    } catch (SocketTimeoutException e) {
      // A socket timeout reads as zero bytes, so loops such as readAll keep reading.
      return 0;
    }
  }

  @Override
  public void reset() throws IOException {
    super.reset();
    remainingBudget = markedBudget;
  }

  @Override
  public synchronized void mark(int readlimit) {
    super.mark(readlimit);
    markedBudget = remainingBudget;
  }
}
