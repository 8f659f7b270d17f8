/*
 * Buffers StreamElement objects between a producer calling push and a consumer calling pop, in a
 * blocking queue whose capacity is fixed at construction. push counts event elements and tracks
 * the peak size, and a single scheduler thread set up by start logs and resets those figures every
 * five minutes. stop logs a last report, makes later pushes return false and shuts the scheduler
 * down, so the queue cannot be started again. Pushing works even before start, since m_stop begins
 * false.
 */
package com.minevo.connectors;

import com.minevo.connectors.element.StreamElement;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Queue {

    public enum Type {
        Live,
        Historical,
    }

    public Queue(String name, int size, Type type) {
        m_name = name;
        m_elements = new LinkedBlockingQueue<StreamElement>(size);
        m_type = type;
    }

    public String name() {
        return m_name;
    }

    public boolean empty() {
        return m_elements.isEmpty();
    }

    public synchronized void start() throws Exception {
        // An executor cannot be restarted after shutdown, so every start after stop fails here.
        if (m_scheduler.isShutdown()) {
            throw new RuntimeException(name() + ": cannot start the queue because stop() has been called previously");
        }
        // The first report comes one minute after start, then one every five minutes.
        m_scheduler.scheduleAtFixedRate(
            new Runnable() {
                public void run() {
                    statistics();
                }
            },
            1,
            5,
            TimeUnit.MINUTES);
        m_stop = false;
    }

    public synchronized void stop() {
        statistics();
        m_stop = true;
        // shutdownNow also interrupts a report that is running on the scheduler thread.
        if (!m_scheduler.isShutdown()) {
            m_scheduler.shutdownNow();
        }
    }
    
    /**
     * Returns false and drops the element once stopped or when interrupted. put blocks while the
     * queue is full and holds this object's lock meanwhile, so stop() and the report wait until a
     * consumer pops or the pushing thread is interrupted.
     */
    public synchronized boolean push(StreamElement element) {
        if (!m_stop) {
            m_active = true;
            switch(element.type()) {
                case TypeEvent:
                    m_received.incrementAndGet();
                    break;
                default:
                    break;
            }
            // The size is read before put, so the peak leaves out the element being added: pushing
            // into a queue holding 3 records 3.
            m_queued.set(Math.max(m_queued.get(), m_elements.size()));
            // m_lastQueueFullWarn starts at 0, so the first full queue warns at once; after a
            // warning at time t, the next comes no earlier than t + 30000 ms.
            if (0 == m_elements.remainingCapacity() && m_lastQueueFullWarn + QUEUE_FULL_WARN_PERIOD_MS < System.currentTimeMillis()) {
                m_logger.warn(m_name + ": queue full");
                m_lastQueueFullWarn = System.currentTimeMillis();
            }
            try {
                m_elements.put(element);
            } catch (InterruptedException e) {
                m_logger.warn(Log.Message(m_name + ": cannot enqueue element"));
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return !m_stop;
    }

    public StreamElement pop() throws InterruptedException {
        // pop is not synchronized, so a consumer can take elements while a push holds the lock and
        // waits on a full queue; otherwise the two would deadlock.
        return m_elements.take();
    }

    private synchronized void statistics() {
        // With no push since the last report and room left, only a warning is logged and the
        // counters are kept; a full queue with no pushes still gets the full report.
        if (!m_active && m_elements.remainingCapacity() > 0) {
            m_logger.warn(Log.Message(m_name, ": no activity on feed"));
        }
        else {
            m_logger.info(Log.Message(m_name, ": events received ", m_received.toString(), ", peak queue size ", m_queued.toString()));
            // The counters restart for the next period, and the peak starts from the current size
            // rather than 0.
            m_received.set(0);
            m_queued.set(m_elements.size());
            m_active = false;
        }
    }

    public boolean isLive() {
        return m_type == Type.Live;
    }

    public boolean isHistorical() {
        return m_type == Type.Historical;
    }

    private final AtomicLong m_received = new AtomicLong(0);
    private final AtomicLong m_queued = new AtomicLong(0);
    private final ScheduledExecutorService m_scheduler = Executors.newSingleThreadScheduledExecutor();
    private final BlockingQueue<StreamElement> m_elements; 
    private long m_lastQueueFullWarn;
    private volatile boolean m_active;
    private volatile boolean m_stop;
    private final String m_name;
    private final Type m_type;

    private static Logger m_logger = LogManager.getLogger(Queue.class);
    private static final long QUEUE_FULL_WARN_PERIOD_MS = TimeUnit.SECONDS.toMillis(30);
}
