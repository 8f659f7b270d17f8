package com.minevo.connectors.config;

import java.util.Set;

/**
 * Plain mutable holder of subscription options with public fields. Nothing here validates values
 * or fills defaults, so every field starts at its Java default.
 */
public class CneSettings {
    // name of the stream to subscribe to
    public String m_streamName;

    // type of data to be delivered
    public String m_dataType;

    // types of events to be delivered
    public Set<String> m_eventTypes;

    // the list of fields to be ignored
    public Set<String> m_suppressedFields;

    // whether should deliver only events in violation
    public boolean m_onlyInViolation;

    // whether to deliver heartbeat events
    public boolean m_heartbeats;

    // the size of the internal queue holding the data retrieved from the appliance
    public int m_liveQueueSize;

    // the size of the internal queue holding the historical data retrieved from the appliance
    public int m_historicalQueueSize;

    // the number of threads used to invoke callbacks
    public int m_poolSize;
}
