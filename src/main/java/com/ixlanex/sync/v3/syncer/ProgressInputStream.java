/*
 * Wraps a stream so that every byte read or skipped is counted, and reports progress as a fraction
 * of an expected total plus a bytes-per-second speed to an optional listener. Reports are
 * throttled to at most one per 150 ms, except that the read which reaches the total always
 * reports. At each report the stream checks the cancellable and aborts with SyncCancelledException
 * if the copy is incomplete. A debug property shrinks reads to about a fifteenth of the total and
 * sleeps after each one, so that progress can be watched.
 */
package com.ixlanex.sync.v3.syncer;

import com.ixlanex.sync.manager.AppProperties;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProgressInputStream extends FilterInputStream {

	///////////////////////////////////////////////////////////////////////////
	// Constants
	///////////////////////////////////////////////////////////////////////////

	private static final Logger LOGGER = LoggerFactory.getLogger(ProgressInputStream.class);

	/**
	 * Minimum gap between two listener reports, in milliseconds.
	 */
	private static final long EVENT_FREQUENCY_MILLIS = 150;

	// Debugging
	private static final long DEBUG_SLEEP_MILLIS = 160;

	// Enable this for debugging
	private static final boolean DEBUG = "true".equalsIgnoreCase(AppProperties.getString("debugProgress"));

	///////////////////////////////////////////////////////////////////////////
	// Fields
	///////////////////////////////////////////////////////////////////////////

	private final long totalNumBytes;

	/**
	 * Used only in toString for tracing.
	 */
	private final String path;

	/**
	 * May be null; progress is then still counted and cancellation is still checked, but nothing
	 * is reported.
	 */
	private final Listener listener;

	// Debugging
	private final int debugChunkSize;

	private final SyncerCancellable cancellable;

	/**
	 * Starts at 0, so the first positive read always produces a report, because now minus 0
	 * exceeds the 150 ms gap.
	 */
	private volatile long totalNumBytesRead;

	private volatile long lastEventTime;

	/**
	 * Byte count at the previous report, the baseline for the speed of the next one.
	 */
	private volatile long lastEventSize;

	///////////////////////////////////////////////////////////////////////////
	// Constructors
	///////////////////////////////////////////////////////////////////////////

	public ProgressInputStream(InputStream in, long totalNumBytes, String path, Listener listener, SyncerCancellable cancellable) {
		super(in);
		this.totalNumBytes = totalNumBytes;
		this.path = path;
		this.listener = listener;
		// In debug mode each read is capped at a fifteenth of the total, and at least 1. For
		// example, 3000 bytes gives 200 and 10 bytes gives 1. Outside debug mode this is -1 and is
		// never consulted.
		this.debugChunkSize = DEBUG ? Math.max(1 , (int) (totalNumBytes / 15) ) : -1;
		this.cancellable = cancellable;
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("<init> " + toString());
		}
	}

	///////////////////////////////////////////////////////////////////////////
	// FilterInputStream methods
	///////////////////////////////////////////////////////////////////////////

	@Override
	public int available() throws IOException {
		final int value = super.available();
		// Also capped in debug mode, so callers sizing buffers from available() see the same small
		// chunks.
		return DEBUG && value > debugChunkSize ? debugChunkSize : value;
	}

	@Override
	public int read() throws IOException {
		final int b = super.read();
		// Only count a byte when one was actually read (not at end of stream)
		updateProgress(b >= 0 ? 1 : 0);
		return b;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (DEBUG && len > debugChunkSize) {
			len = debugChunkSize;
		}
		// updateProgress ignores -1 at end of stream and 0, and returns its argument unchanged, so
		// the int cast cannot lose anything.
		return (int) updateProgress(super.read(b, off, len));
	}

	@Override
	public long skip(long n) throws IOException {
		// Skipped bytes count as progress just like bytes that were read.
		return updateProgress(super.skip(n));
	}

	@Override
	public void mark(int readlimit) {
		// Rereading after a reset would be counted a second time, so marking is refused.
		throw new UnsupportedOperationException();
	}

	@Override
	public void reset() throws IOException {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean markSupported() {
		return false;
	}

	///////////////////////////////////////////////////////////////////////////
	// Private methods
	///////////////////////////////////////////////////////////////////////////

	private long updateProgress(long numBytesRead) {
		// Only positive counts move the totals, so end of stream or an empty read never triggers a
		// report.
		if (numBytesRead > 0L) {
			totalNumBytesRead += numBytesRead;
			if (DEBUG) {
				LOGGER.trace("updateProgress debug=true "
						+ numBytesRead
						+ " ("
						+ totalNumBytesRead
						+ "/"
						+ totalNumBytes
						+ ")"
				);
				try {
					// Debug only: slows the copy so that each chunk shows up as a separate
					// progress step.
					Thread.sleep(DEBUG_SLEEP_MILLIS);
				} catch (InterruptedException e1) {
					throw new RuntimeException(e1);
				}
			}
			final long now = System.currentTimeMillis();
			// The second condition forces a final report when the copy completes, even if the
			// previous report was under 150 ms ago.
			if (now - lastEventTime > EVENT_FREQUENCY_MILLIS || totalNumBytesRead >= totalNumBytes) {
				// Cancellation is only seen at report points, and is ignored once every byte has
				// been read, so a finished copy is not thrown away.
				if (cancellable.isCancelled() && totalNumBytesRead < totalNumBytes) {
					LOGGER.debug("updateProgress cancelled");
					throw new SyncCancelledException();
				}
				// Capped at 1.0 for the case where more bytes arrive than were expected.
				final double percentage = Math.min(1.0, (double) totalNumBytesRead / totalNumBytes);
				final double bytes = (double) (totalNumBytesRead - lastEventSize);
				// The elapsed time is at least 1 ms. For example, 30000 bytes in 150 ms gives
				// 30000 / 0.15 = 200000 bytes per second. On the first report lastEventTime is 0,
				// so the divisor is enormous and the reported speed is about 0.
				final double seconds = Math.max(1L, now - lastEventTime) / 1000.0;
				final long speed = (long) (bytes / seconds);
				if (listener != null) {
					listener.onInputStreamProgress(percentage, speed);
				}
				// Resets the baseline so that the next speed covers only the bytes read since this
				// report.
				lastEventTime = now;
				lastEventSize = totalNumBytesRead;
			}
		}
		return numBytesRead;
	}

	@Override
	public String toString() {
		return "ProgressInputStream"
				+ "["
				+ "debug=" + DEBUG
				+ ",size=" + totalNumBytes
				+ ",chunk=" + debugChunkSize
				+ ",path=" + path
				+ "]";
	}

	///////////////////////////////////////////////////////////////////////////
	// Listener
	///////////////////////////////////////////////////////////////////////////

	public interface Listener {

		/**
		 * percentage runs from 0.0 to 1.0.
		 */
		void onInputStreamProgress(double percentage, long bytesPerSecond);
	}
}
