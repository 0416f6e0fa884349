/*
 * Runs every Mailbox.Folder operation on one long-lived daemon thread and bounds each call by an
 * overall deadline. open starts the thread, which opens the real folder through the Factory and
 * reports back through ready. Each later call places one Job in the single-slot jobs queue and
 * polls that job's own result queue. A timeout or interrupt closes the whole folder instead of
 * cancelling the stuck call. The static busy flag is cleared only when the worker thread ends, so
 * it blocks another open until the earlier worker has actually exited.
 */
package cn.seldanex.link;

import java.io.Closeable;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/** 将 SAF 也放到长生命周期工作线程，并为每次调用设置整体截止时间。 */
public final class AsyncFolder implements Mailbox.Folder, Closeable {
    private static final AtomicBoolean busy = new AtomicBoolean();
    public interface Factory { Mailbox.Folder open() throws IOException; }
    private interface Operation { Object call(Mailbox.Folder f) throws IOException; }
    private static final class Job {
        final Operation operation;
        /**
         * Capacity one suffices because each job yields exactly one Result, so the worker's offer
         * always has room.
         */
        final BlockingQueue<Result> result = new ArrayBlockingQueue<>(1);
        Job(Operation operation) { this.operation = operation; }
    }

    private static final class Result {
        Object value; IOException error;
        Result(Object value, IOException error) { this.value = value; this.error = error; }
    }
    private final Thread worker;
    /**
     * Holds at most one pending job, so callers wait behind the job currently running.
     */
    private final BlockingQueue<Job> jobs = new ArrayBlockingQueue<>(1);
    private final BlockingQueue<Result> ready = new ArrayBlockingQueue<>(1);
    private final AtomicBoolean closed = new AtomicBoolean();
    private final long timeoutNanos;

    private AsyncFolder(Factory factory, int timeoutMillis) {
        // The value is widened to long before multiplying, so 30000 ms becomes 30,000,000,000 ns
        // without int overflow.
        timeoutNanos = timeoutMillis * 1_000_000L;
        worker = new Thread(() -> {
            try {
                Mailbox.Folder folder = factory.open();
                // A Result with neither value nor error tells open that the factory succeeded.
                ready.offer(new Result(null, null));
                while (!closed.get()) {
                    Job job = jobs.take();
                    try {
                        // Provider RuntimeExceptions are wrapped below, so callers of call only
                        // ever receive IOException.
                        job.result.offer(new Result(job.operation.call(folder), null));
                    } catch (IOException failure) {
                        job.result.offer(new Result(null, failure));
                    } catch (RuntimeException failure) {
                        job.result.offer(new Result(null,
                                new IOException("文件提供者调用失败", failure)));
                    }
                }
            } catch (IOException failure) {
                ready.offer(new Result(null, failure));
            } catch (RuntimeException failure) {
                ready.offer(new Result(null,
                        new IOException("文件提供者无法启动", failure)));
            } catch (InterruptedException failure) {
                // close interrupts the worker while it waits in take; the interrupt flag is
                // restored and the thread ends.
                Thread.currentThread().interrupt();
            } finally {
                // busy is cleared here rather than in close, so a new open fails until this thread
                // really returns, even while an old provider call is still blocked.
                busy.set(false);
            }
        }, "a2w-saf-worker");
        worker.setDaemon(true); worker.start();
    }

    public static AsyncFolder open(Factory f) throws IOException { return open(f, 30_000); }
    static AsyncFolder open(Factory f, int timeoutMillis) throws IOException {
        if (!busy.compareAndSet(false, true))
            throw new IOException("上次文件系统调用尚未退出；请等待恢复或重新打开应用");
        AsyncFolder folder = new AsyncFolder(f, timeoutMillis);
        // open waits on ready with the same timeout; on a factory error or a timeout it closes the
        // folder, which ends the worker and eventually frees busy.
        try { folder.waitFor(folder.ready, System.nanoTime() + folder.timeoutNanos); return folder; }
        catch (IOException e) { folder.close(); throw e; }
    }

    private void check() throws IOException { if (closed.get()) throw new IOException("文件信箱已关闭"); }
    private Object waitFor(BlockingQueue<Result> results, long deadline) throws IOException {
        for (;;) {
            check(); long left = deadline - System.nanoTime();
            if (left <= 0) break;
            try {
                // Polls in slices of at most 250 ms, so a close from another thread is noticed
                // through check within that interval.
                Result r = results.poll(Math.min(left, 250_000_000L), TimeUnit.NANOSECONDS);
                if (r != null) { if (r.error != null) throw r.error; return r.value; }
            } catch (InterruptedException e) { close(); Thread.currentThread().interrupt(); throw new IOException("文件信箱已停止", e); }
        }
        // Past the deadline the folder is closed, but the worker keeps running until the pending
        // provider call returns.
        close();
        throw new SocketTimeoutException("文件提供者调用超时；后台等待原调用结束，消息未确认");
    }
    private Object call(Operation op) throws IOException {
        // A single deadline covers both queueing and execution, so time spent waiting for the jobs
        // slot shortens the wait for the result.
        check(); long deadline = System.nanoTime() + timeoutNanos; Job j = new Job(op);
        try {
            while (!jobs.offer(j, 250, TimeUnit.MILLISECONDS)) {
                check();
                if (System.nanoTime() > deadline) {
                    close();
                    throw new SocketTimeoutException("文件提供者队列超时");
                }
            }
        }
        catch (InterruptedException e) { close(); Thread.currentThread().interrupt(); throw new IOException(e); }
        return waitFor(j.result, deadline);
    }

    @Override public List<Mailbox.Entry> list() throws IOException { return (List<Mailbox.Entry>) call(f -> f.list()); }
    @Override public byte[] read(String id, int max) throws IOException { return (byte[]) call(f -> f.read(id, max)); }
    @Override public void write(String name, byte[] data) throws IOException {
        // The array is copied, so later changes by the caller cannot alter the bytes the worker
        // writes, even after this call has timed out.
        byte[] owned = data.clone(); call(f -> { f.write(name, owned); return null; });
    }
    @Override public void delete(String id) throws IOException { call(f -> { f.delete(id); return null; }); }
    /** 关闭信箱并中断工作线程。 */
    @Override public void close() { if (closed.compareAndSet(false, true)) worker.interrupt(); }
}
