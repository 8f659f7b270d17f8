package com.minevo.connectors;

import com.minevo.connectors.element.StreamElement;
import com.google.protobuf.Message;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Thread handler which runs the primary appliance and, if configured, the secondary appliance.
 */
public class Merger implements Runnable {
    
    public Merger(Connector connector) throws Exception {
        m_connector = connector;

        m_appliances = new ArrayList<Appliance>(2);

        // A second appliance is created only when the secondary feed is not None.
        boolean mergeEnabled = (ApplianceConnection.Feed.None!=connector.m_settings.m_secondary.m_feed);

        // One parser is shared by both appliances; the second argument is true only for a single
        // appliance.
        m_parser = new Parser(connector, !mergeEnabled);

        m_appliances.add(new Appliance(connector, this, m_parser, connector.m_settings.m_primary));

        if (mergeEnabled) {
            m_appliances.add(new Appliance(connector, this, m_parser, connector.m_settings.m_secondary));
        }

        m_stop = false;
    }

    @Override
    public void run() {

        // Keep restarting the appliance threads until a stop is requested.
        while (!m_stop) {
            // New Thread objects are created on every pass, because a finished Thread cannot be
            // started again.
            ArrayList<Thread> runningAppliances = new ArrayList<Thread>(m_appliances.size());
            for (Appliance appliance : m_appliances) {
                Thread t = new Thread(appliance);
                runningAppliances.add(t);
            }

            // Every thread is started before any is joined, so the primary and secondary run at
            // the same time.
            for (Thread t : runningAppliances) {
                t.start();
            }
            for (Thread t : runningAppliances) {
                try {
                    // join blocks until the appliance thread ends.
                    t.join();
                } catch (InterruptedException e) {
                    // On interruption, stop every appliance.
                    for (Appliance appliance : m_appliances) {
                        // A failing stop is logged and does not prevent stopping the remaining
                        // appliances. The outer loop still ends only through m_stop.
                        try {
                            appliance.stop();
                        } catch( Throwable t1) {
                            m_logger.error(t1.getMessage());
                        }
                    }
                }
            }
        }
    }

    /**
     * Publish a specific event from a device.
     *
     * @param eventId The event identifier of this event.
     * @param header The header of this event as sent by the Minevo Device.
     * @param event   The fully populated Google Protocol Buffer message.
     * @param appliance The appliance that is triggering the publish.
     * @param historical True if this is part of the replay of the events on the device
     * @return indication of success.
     * @throws Exception Any exception thrown is assumed to be a resource allocation problem resulting in the
     * shutdown of the connection of the underlying event stream.
     */
    public boolean publish(long eventId, Message header, Message event, Appliance appliance, boolean historical) throws Exception {
        return m_connector.publish(header, appliance.links(), event, appliance, historical);
    }

    /**
     * Publish a set of summaries from a device.
     *
     * @param header The header of the summary table as sent by the Minevo Device.
     * @param summaries The summaries to publish.
     * @param overflow The overflow description for the summary table.
     * @param appliance The appliance that is triggering the publish.
     * @return indication of success.
     * @throws Exception Any exception thrown is assumed to be a resource allocation problem resulting in the
     * shutdown of the connection of the underlying event stream.
     */
    public boolean publish(Message header, List<Message> summaries, Message overflow, Appliance appliance) throws Exception {
        return m_connector.publish(header, summaries, overflow, appliance);
    }

    public boolean publish(StreamElement streamElement, Appliance appliance) throws Exception {
        // Only a terminator triggers a flush. Every element returns true, whether or not it is a
        // terminator.
        if (streamElement.type() == StreamElement.Type.TypeTerminator)
        {
            appliance.connector().flush();
        }
        return true;
    }

    /**
     * Accessor for the resilience of the device stream.
     * @return true if this merger has the ability to switch to another appliance.
     */
    public boolean resilient() {
        // True only when a secondary appliance was configured.
        return m_appliances.size() > 1;
    }

    /**
     * Force the exit of the all appliances started in processing failure or otherwise.
     */
    public void stop() {
        // Repeat calls do nothing. m_stop is volatile, so run() sees the change and stops
        // restarting appliances.
        if (!m_stop) {
            m_stop = true;

            for (Appliance appliance : m_appliances) {
                appliance.stop();
            }
        }
    }

    //========================================= Private data ======================================================

    private final Connector m_connector;

    private final Parser m_parser;

    private final List<Appliance> m_appliances;

    // Logging is incorporated on startup and is used to embed additional diagnostics within the output.
    private static Logger m_logger = LogManager.getLogger();

    private volatile boolean m_stop;
}
