package com.minevo.connectors.config;

import java.util.Set;

/**
 * Plain mutable holder of flow table options. The request interval is in seconds and the lag in
 * minutes, as the field names state.
 */
public class FlowTableSettings {
    // whether this is a flow table subscription
    public boolean m_isFlowTable;

    // whether can receive summary maintenance only
    public boolean m_isSummaryOnly;

    // whether should periodically fetch flow watchlist metadata
    public boolean m_watchlistMetadata;

    // whether has to fetch measurement point metadata
    public boolean m_showMeasurementPoints;

    // how often to send requests to the appliance
    public long m_requestIntervalSecs;

    // how far to rewind the fetching time window
    public long m_requestLagMins;

    // flow table query
    public String m_query;
    
    // summary maintenance aggregation types
    public Set<String> m_aggregationTypes;
}
