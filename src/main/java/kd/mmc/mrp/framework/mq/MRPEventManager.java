/*
 * Runs events locally. Each published event is queued on one daemon worker thread, which creates
 * the resolver class named in the event and calls it with the shared environment. wait4Response
 * then waits on the queued futures in publish order and rethrows the first failure it meets.
 */
package kd.mmc.mrp.framework.mq;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import kd.bos.exception.KDBizException;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;

/**
 * 本机事件管理：每个事件由其处理器在工作线程上执行，wait4Response 等待全部完成并抛出处理失败
 */
public class MRPEventManager implements IMRPEventManager {

    private final IMRPEnvProvider ctx;
    private final List<Future<?>> pending = new ArrayList<>();
    /**
     * A single thread means events run one at a time in publish order; the daemon flag lets the
     * JVM exit while the worker is idle.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "mrp-event-worker");
        thread.setDaemon(true);
        return thread;
    });

    public MRPEventManager(IMRPEnvProvider ctx) {
        this.ctx = ctx;
    }

    @Override
    public synchronized void publishCalcEvent(MRPEvent evt) {
        pending.add(worker.submit(() -> {
            // The resolver class needs a public no-argument constructor.
            String resolver = (String) evt.getParam(MultiThreadCacheKey.KEY_CUSTOM_CLASS_NAME);
            ((IMRPEventResolver) Class.forName(resolver).getConstructor().newInstance()).execute(evt, ctx);
            return null;
        }));
    }

    @Override
    public synchronized void wait4Response() {
        try {
            for (Future<?> future : pending) {
                future.get();
            }
        } catch (ExecutionException e) {
            // Unchecked causes are rethrown unchanged; checked ones, such as a missing resolver
            // class, become a KDBizException carrying the cause's text.
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new KDBizException(e.getCause().toString());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new KDBizException(e.toString());
        } finally {
            // The list is cleared even on failure, so futures not yet waited on are dropped from
            // the next wait, though their events may still run.
            pending.clear();
        }
    }
}
