package com.minevo.connectors;

import com.minevo.connectors.element.StreamElement;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Class processing the stream as read from the minevo device.
 */

public class Consumer implements Runnable {

    //========================================= Protected methods =========================================
    /**
     * Create a Consumer object.
     * 
     * This method has package scope because it's intended to be used internally.
     */
    Consumer(Appliance appliance, Queue queue) {
        m_queue = queue;
        m_appliance = appliance;
        m_stop = false;
        m_listener = appliance.connector().getListeners().getConsumerListener();
    }

    /**
     * Request to stop the consumer thread.
     * 
     * Note that it is possible that the "afterConsume" may not be called in this case. This is likely to be the case
     * if the thread is blocked waiting for the entry queue.
     */
    public void stop() {
        // The flag is set before the queue is stopped and the thread interrupted, so a pop that
        // wakes up finds m_stop already true and the loop exits.
        m_stop = true;
        m_queue.stop();
        if (null!=m_processingThread) {
            m_processingThread.interrupt();
        }
    }

    //========================================== Overrides ====================================================
    /** {@inheritDoc} */
    @Override
    public void run() {

        StreamElement streamElement = null;
        // Recorded so stop() can interrupt a blocked pop. If stop() runs before this line, only
        // m_stop and the queue stop take effect.
        m_processingThread = Thread.currentThread();
        while(!m_stop) {
            // Reset so that an interrupted pop does not reprocess the previous element.
            streamElement = null;
            try {
                streamElement = m_queue.pop();
            }
            catch(InterruptedException ex) {
                // An interrupted pop leaves streamElement null; the loop then rechecks m_stop
                // rather than exiting here.
                if (m_logger.isDebugEnabled() && m_queue.empty())
                {
                    m_logger.debug(Log.Message(m_queue.name(), ": queue empty"));
                }
            }
            
            try {
                // A null element is skipped. When beforeConsume returns false, the element is
                // dropped and afterConsume is not called.
                if (null!=streamElement && m_listener.beforeConsume(streamElement)) {
                    streamElement.process(m_appliance);
                    m_listener.afterConsume(true, streamElement);
                }
            } catch (Exception ex) {
                // Any failure is reported to the listener, then rethrown, which ends run() and
                // this consumer.
                m_listener.afterConsume(false, streamElement);
                throw new RuntimeException("Consumer stopped to work: " + ex.getMessage(), ex);
            }
        }
    }

    //========================================== Private data ====================================================
    /**
     * The thread on which any stream element processing is occurring. 
     */
    private volatile Thread m_processingThread;

    /**
     * The queue from which stream elements are consumed. 
     */
    private final Queue m_queue;

    /**
     * The appliance owning this consumer and which the stream element is associated.
     */
    private final Appliance m_appliance;

    /**
     * Indicator if a stop request has been made on this consumer.
     */
    private volatile boolean m_stop;

    /**
     * The consumer listener associated was the consumer.
     */
    private final Listeners.ConsumerListener m_listener;

    // Logging is incorporated on startup and is used to embed additional diagnostics within the output.
    private static Logger m_logger = LogManager.getLogger();
}
