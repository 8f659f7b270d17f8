/*
 * Runs one appliance's producer/consumer pipeline and keeps it alive. run() builds a live Queue,
 * one Producer filling it and m_poolSize Consumer instances draining it, each on its own named
 * thread. It then checks the threads once a second until any of them dies. After each pipeline
 * ends it stops every piece, and it rebuilds the pipeline after a growing delay when the
 * connection is resilient and stop() has not been called. The Producer and each Consumer are given
 * this Appliance, whose publish and links methods forward to the Merger and Parser passed in.
 */
package com.minevo.connectors;

import com.minevo.connectors.element.StreamElement;
import com.google.protobuf.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Appliance implements Runnable
{
    public Appliance(Connector argConnector, Merger argMerger, Parser argParser, ApplianceConnection argSettings)
    {
        m_connector = argConnector;
        m_parser = argParser;
        m_merger = argMerger;
        m_applianceSettings = argSettings;
        m_stop = false;

        // The pool size is read once, so every restart builds the same number of consumers.
        m_poolSize = m_applianceSettings.m_cneSettings.m_poolSize;
        // Copy-on-write lets stop(), called from another thread, iterate the list while run() adds
        // to it or clears it.
        m_consumers = new CopyOnWriteArrayList<Consumer>();
    }

    public ApplianceConnection settings() 
    {
        return m_applianceSettings;
    }

    public Connector connector() 
    {
        return m_connector;
    }
    
    public Merger merger() 
    {
        return m_merger;
    }

    public Parser parser()
    {
        return m_parser;
    }
    
    public void stop() 
    {
        // The guard makes stop() run once; run()'s finally block may call it again after an
        // outside stop().
        if (!m_stop)
        {
            // The flag is set before the parts are stopped, so run()'s outer loop will not rebuild
            // the pipeline.
            m_stop = true;
            m_connector.stop();
            m_merger.stop();
            if (null != m_producer) m_producer.stop();
            for(Consumer item : m_consumers)
            {
                item.stop();
            }
        }
    }
    
    @Override
    public void run() 
    {
        // Restart delay in seconds. It starts at zero and grows in the finally block. It is reset
        // once a pipeline passes a health check.
        int restartSecs = 0;
        while(!m_stop)
        {
            try
            {
                List<Thread> threads = new ArrayList(m_poolSize);
                // A new queue is created for every pipeline build, so a restarted pipeline does
                // not reuse the previous queue object.
                Queue queue = new Queue("live " + m_applianceSettings.m_host, m_applianceSettings.m_cneSettings.m_liveQueueSize, Queue.Type.Live);
                queue.start();
                
                // Thread names look like "<ConnectorClass>_<stream>_producer" or "..._consumer_0",
                // which tells the threads of each appliance apart.
                String prefix = m_connector.getClass().getSimpleName() + "_" + m_applianceSettings.m_cneSettings.m_streamName; 

                for (int i = 0; i < m_poolSize; ++i)
                {
                    Consumer consumer = new Consumer(this, queue);
                    m_consumers.add(consumer);
                }
                
                // The producer thread is started before any consumer thread.
                m_producer = new Producer(this, queue);
                Thread producer = new Thread(m_producer, prefix + "_producer");
                producer.setUncaughtExceptionHandler(Handler);
                producer.start();
                
                for (int i = 0; i < m_consumers.size(); ++i)
                {
                    Thread thread = new Thread(m_consumers.get(i), prefix + "_consumer_" + i);
                    thread.setUncaughtExceptionHandler(Handler);
                    threads.add(thread);
                    thread.start();
                }
                
                // Monitor loop: it only exits through break or an exception.
                for (;;)
                {
                    Thread.sleep(1000);
                    boolean isAlive = true;
                    
                    for(Thread t: threads)
                    {
                        // With &=, a single dead consumer marks the whole pool as dead.
                        isAlive &= t.isAlive();
                    }
                    
                    if (!(producer.isAlive() && isAlive))
                    {
                        break;
                    }
                    // The backoff resets only after a check in which every thread was alive.
                    restartSecs = 0;
                }
            }
            catch(InterruptedException ex)
            {
                // Interruption is only logged. The finally block still decides whether to rebuild
                // the pipeline.
                m_logger.warn(m_applianceSettings.m_host, ex);
            }
            catch(Exception ex)
            {
                m_logger.warn(m_applianceSettings.m_host, ex);
                // Any other exception ends run() once the finally block has run, even when the
                // connection is resilient.
                return;
            }
            finally
            {
                // Everything is stopped before the list is cleared, so the next pass starts with
                // no leftover consumers.
                for (Consumer item : m_consumers) 
                {
                    item.stop();
                }
                if (null != m_producer) m_producer.stop();
                m_consumers.clear();

                // If the connection is not resilient, the whole appliance stops, including the
                // connector and the merger.
                if (!m_applianceSettings.m_resilient || m_stop)
                {
                    stop();
                } 
                else 
                {
                    m_logger.info(Log.Message(m_applianceSettings.m_host, ": restarting" + ((0 == restartSecs) ? " now" : " in " + restartSecs + " seconds")));
                    // Sleeps, then advances the delay as (d+1)*2 capped at 60. Trace: 0, 2, 6, 14,
                    // 30, 60, 60. An interrupt during the sleep is ignored, and the outer loop
                    // re-checks m_stop.
                    try { Thread.sleep(restartSecs * 1000); restartSecs += 1; restartSecs *= 2; restartSecs = Math.min(restartSecs, 60); } catch(InterruptedException e) { }
                }
            }
        }
        m_logger.info(Log.Message(m_applianceSettings.m_host, ": the loop has ended because stop() has been called"));
    }
    
    public boolean publish(long id, Message header, Message event, boolean historical) throws Exception
    {
        return m_merger.publish(id, header, event, this, historical);
    }

    public boolean publish(Message header, List<Message> summaries, Message overflow) throws Exception
    {
        return m_merger.publish(header,  summaries, overflow, this);
    }
    
    public boolean publish(StreamElement element) throws Exception
    {
        return m_merger.publish(element, this);
    }
    
    public Connector.Links links() 
    {
        return m_parser.links(this);
    }
    
    private static Logger m_logger = LogManager.getLogger();
    private final ApplianceConnection m_applianceSettings;
    private final Connector m_connector;
    private final Merger m_merger;
    private final Parser m_parser;
    private volatile boolean m_stop;
    private Producer m_producer;
    private List<Consumer> m_consumers;
    private final int m_poolSize; 

    /**
     * The handler only logs. A thread that died this way is found by the monitor loop, which
     * triggers teardown.
     */
    private final Thread.UncaughtExceptionHandler Handler = new Thread.UncaughtExceptionHandler() 
    {
        @Override
        public void uncaughtException(Thread th, Throwable ex) 
        {
            m_logger.error(m_applianceSettings.m_host, ex);
        }
    };
}
