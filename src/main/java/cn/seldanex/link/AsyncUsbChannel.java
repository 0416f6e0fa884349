/*
 * Wraps blocking USB streams in a reader thread and a writer thread, so FrameChannel reads and
 * writes obey deadlines. The reader parses whole frames with Wire.read through UsbPacketInput and
 * puts each one into the single-slot reads queue. write hands one job at a time to the writer and
 * waits on that job's result queue. A timeout closes the channel, which closes the native owner
 * and interrupts both threads. The release callback runs only after both threads finish, as
 * counted down by workers.
 */
package cn.seldanex.link;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 给原生 USB InputStream 增加独立工作线程，使通用链路的读取和写入都服从截止时间。
 */
public final class AsyncUsbChannel implements FrameChannel {
  private static final class Result {
    final Wire.Frame frame; final IOException error;
    Result(Wire.Frame frame, IOException error) { this.frame = frame; this.error = error; }
  }

    private static final class Write {
        final Wire.Frame frame; final BlockingQueue<Result> result = new ArrayBlockingQueue<>(1);
        Write(Wire.Frame frame) { this.frame = frame; }
    }
    private final BlockingQueue<Result> reads = new ArrayBlockingQueue<>(1);
    private final BlockingQueue<Write> writes = new ArrayBlockingQueue<>(1);
    /**
     * workers starts at 2, one per thread, and whichever thread brings it to zero runs release.
     */
    private final Closeable nativeOwner; private final Runnable released; private final AtomicInteger workers = new AtomicInteger(2);
    private final Thread reader; private final Thread writer;
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * Milliseconds; volatile, so a value set by setReadTimeout on one thread is seen by read on
     * another.
     */
    private volatile int readTimeout = 45_000;

    public AsyncUsbChannel(InputStream source, OutputStream destination, Closeable owner, Runnable release) {
        this.nativeOwner = owner; this.released = release;
        InputStream input = new UsbPacketInput(source);
        reader = new Thread(() -> {
            try {
                // 单个阻塞的 native read 不被外层 poll 取消，避免与后续读取并存。
                while (!closed.get()) reads.put(new Result(Wire.read(input), null));
            } catch (IOException e) {
                // A read error is queued for the next read() call, and then the reader thread
                // exits.
                offerError(e);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                finished();
            }
        }, "a2w-aoa-native-read");
        writer = new Thread(() -> {
            try {
                while (!closed.get()) {
                    Write job = writes.take();
                    try { Wire.write(destination, job.frame); job.result.offer(new Result(null, null)); }
                    catch (IOException e) { job.result.offer(new Result(null, e)); return; }
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                finished();
            }
        }, "a2w-aoa-native-write");
        reader.setDaemon(true); writer.setDaemon(true); reader.start(); writer.start();
    }

    private void offerError(IOException e) {
        // Nothing is queued once the channel is closed; put waits until any frame already queued
        // is taken, so the error arrives after it.
        try { if (!closed.get()) reads.put(new Result(null, e)); }
        catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
    }
    private void finished() { if (workers.decrementAndGet() == 0) released.run(); }
    private void check() throws IOException { if (closed.get()) throw new IOException("USB 已关闭"); }
    /**
     * Polls in 250 ms slices, so a close from another thread is seen through check; past the
     * deadline the channel itself is closed.
     */
    private <T> T waitResult(BlockingQueue<T> queue, long deadline) throws IOException {
        for (;;) {
            check(); long remaining = deadline - System.nanoTime();
            if (remaining <= 0) break;
            T value;
            try { value = queue.poll(Math.min(remaining, 250_000_000L), TimeUnit.NANOSECONDS); }
            catch (InterruptedException e) { Thread.currentThread().interrupt(); throw new IOException("USB 调用已停止", e); }
            if (value != null) return value;
        }
        close(); throw new SocketTimeoutException("USB 调用超时；若不能恢复请重新插线");
    }

    @Override public void setReadTimeout(int milliseconds) { readTimeout = milliseconds; }
    @Override public Wire.Frame read() throws IOException {
        // The default of 45000 ms becomes 45,000,000,000 ns; long multiplication avoids int
        // overflow.
        Result result = waitResult(reads, System.nanoTime() + readTimeout * 1_000_000L);
        if (result.error != null) throw result.error; return result.frame;
    }
    /**
     * synchronized serializes callers, so only one write at a time has a job queued or waits on
     * its result.
     */
    @Override public synchronized void write(Wire.Frame frame) throws IOException {
        // A fixed 30-second deadline covers both queueing and completion.
        check(); long deadline = System.nanoTime() + 30_000_000_000L; Write job = new Write(frame);
        try {
            while (!writes.offer(job, 250, TimeUnit.MILLISECONDS)) {
                check();
                if (System.nanoTime() > deadline) {
                    close();
                    throw new SocketTimeoutException("USB 写队列超时");
                }
            }
        } catch (InterruptedException e) { Thread.currentThread().interrupt(); throw new IOException(e); }
        Result result = waitResult(job.result, deadline); if (result.error != null) throw result.error;
    }

    @Override public void close() throws IOException {
        if (closed.compareAndSet(false, true)) {
            // The native owner is closed first, and the interrupts run in finally so both threads
            // are woken from queue waits even if that close throws.
            try { nativeOwner.close(); } finally {
                reader.interrupt(); writer.interrupt();
            }
        }
    }
}
