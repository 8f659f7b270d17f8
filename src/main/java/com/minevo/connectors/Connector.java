/*
 * Base for connectors that read their settings from Properties, run a Merger on its own thread,
 * and hand results to subclasses through initialise, the two publish methods and flush. load()
 * builds one CneSettings object shared by the primary and secondary ApplianceConnection, and
 * requires the secondary host to be configured fully or not at all. It then applies flow-table
 * settings, which can replace the stream name. run() blocks until the merger thread ends, and
 * stop() halts the merger before flushing. The static getProperty helpers serve both required and
 * defaulted lookups, including from Client.
 */
package com.minevo.connectors;

import com.minevo.connectors.config.CneSettings;
import com.minevo.connectors.config.FlowTableSettings;
import com.minevo.connectors.config.Settings;
import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class Connector 
{
    /**
     * Pairs a protobuf message descriptor with a field list that starts empty.
     */
    public static class Event
    {
        public Descriptors.Descriptor descriptor;
        public List<Descriptors.FieldDescriptor> fields;

        public Event(Descriptors.Descriptor argDescriptor)
        {
            descriptor = argDescriptor;
            fields = new ArrayList();
        }
    }
    
    public static abstract class Links
    {
        /**
         * Subclasses supply text for an event or a message; Appliance.links obtains an instance
         * from the Parser.
         */
        public abstract String event(Message argEvent) throws Exception;
        public abstract String message(Message argMessage) throws Exception;
    }
    
    /**
     * A missing or empty value throws. A whitespace-only value passes the check and comes back as
     * "" after trimming.
     */
    public static String getProperty(Properties properties, String argProperty) throws Exception
    {
        String item = properties.getProperty(argProperty);
        if (null == item || item.isEmpty())
        {
            throw new Exception("property not defined: " + argProperty);
        }
        return item.trim();
    }
    
    /**
     * The default applies only when the key is absent. A key present with an empty value returns
     * "", and a missing key with a null default returns null.
     */
    public static String getProperty(Properties properties, String argProperty, String defaultValue)
    {
        String item = properties.getProperty(argProperty, defaultValue);
        return ((null != item) ? item.trim() : null);
    }
    
    protected void load(Properties argProperties, String argName) throws Exception
    {
        CneSettings cneSettings = new CneSettings();

        // The null default lets stream-name be absent here; it is checked at the end of load().
        cneSettings.m_streamName = getProperty(argProperties, "stream-name", null);
        cneSettings.m_onlyInViolation = Boolean.valueOf(getProperty(argProperties, "only-in-violation", "false"));
        cneSettings.m_heartbeats = Boolean.valueOf(getProperty(argProperties, "heartbeats", "false"));
        cneSettings.m_dataType = getProperty(argProperties, "data-type", "all");
        cneSettings.m_eventTypes = new HashSet();
        cneSettings.m_liveQueueSize = Integer.valueOf(getProperty(argProperties, "live-queue-size", "100000"));
        cneSettings.m_historicalQueueSize = Integer.valueOf(getProperty(argProperties, "historical-queue-size", "1000"));
        int size = Integer.parseInt(getProperty(argProperties, "thread-pool-size", "1"));

        // The pool size must lie between 1 and the processor count. On 8 processors, 0 or 9 throws
        // and 1 to 8 are accepted.
        if (size < 1 || (size > Runtime.getRuntime().availableProcessors()))
        {
            throw new Exception("thread-pool-size: " + size + " is out of range [1 - " + Runtime.getRuntime().availableProcessors() + "]");
        }
        cneSettings.m_poolSize =  size; 
        
        if (argProperties.containsKey("event-types"))
        {
            String item = argProperties.getProperty("event-types");
            if (item != null && 0 < item.length())
            {
                // Entries are split on commas without trimming, so "A, B" yields "A" and " B".
                cneSettings.m_eventTypes.addAll(Arrays.asList(item.split(",")));
            }
        }

        cneSettings.m_suppressedFields = new HashSet();

        if (argProperties.containsKey("suppressed-fields"))
        {
            String item = argProperties.getProperty("suppressed-fields");
            if (item != null && 0 < item.length())
            {
                cneSettings.m_suppressedFields.addAll(Arrays.asList(item.split(",")));
            }
        }

        m_settings = new Settings();
        
        // Host, port, user and password are required for the primary. A non-numeric port throws
        // NumberFormatException.
        m_settings.m_primary.m_host = getProperty(argProperties, "host");
        m_settings.m_primary.m_port = Integer.valueOf(getProperty(argProperties, "port"));
        m_settings.m_primary.m_user = getProperty(argProperties, "user");
        m_settings.m_primary.m_password = getProperty(argProperties, "password");
        m_settings.m_primary.m_compression = Boolean.valueOf(getProperty(argProperties, "compression", "false"));
        m_settings.m_primary.m_encryption = Boolean.valueOf(getProperty(argProperties, "encryption", "false"));
        m_settings.m_primary.m_blockSelfSignedCertificates = Boolean.valueOf(getProperty(argProperties, "block-self-signed-certificates", "false"));
        m_settings.m_primary.m_feed = ApplianceConnection.Feed.Primary;
        // The primary and secondary hold the same CneSettings object, so any later change to it
        // applies to both.
        m_settings.m_primary.m_cneSettings = cneSettings;
        m_settings.m_primary.m_resilient = Boolean.valueOf(getProperty(argProperties, "resilient", "true"));

        m_settings.m_secondary.m_host = getProperty(argProperties, "secondary-host", "");
        m_settings.m_secondary.m_port = Integer.valueOf(getProperty(argProperties, "secondary-port", "0"));
        m_settings.m_secondary.m_user = getProperty(argProperties, "secondary-user", "");
        m_settings.m_secondary.m_password = getProperty(argProperties, "secondary-password", "");
        m_settings.m_secondary.m_compression = Boolean.valueOf(getProperty(argProperties, "secondary-compression", "false"));
        m_settings.m_secondary.m_encryption = Boolean.valueOf(getProperty(argProperties, "secondary-encryption", "false"));
        m_settings.m_secondary.m_blockSelfSignedCertificates = Boolean.valueOf(getProperty(argProperties, "secondary-block-self-signed-certificates", "false"));
        // The feed stays None unless the secondary check below succeeds.
        m_settings.m_secondary.m_feed = ApplianceConnection.Feed.None;
        m_settings.m_secondary.m_cneSettings = cneSettings;
        // Both connections read the same "resilient" key.
        m_settings.m_secondary.m_resilient = Boolean.valueOf(getProperty(argProperties, "resilient", "true"));

        // Setting any one of the four secondary fields makes all four required. For example,
        // secondary-host alone leaves the port at 0 and throws.
        if (!m_settings.m_secondary.m_host.isEmpty() || 0 != m_settings.m_secondary.m_port || !m_settings.m_secondary.m_user.isEmpty() || !m_settings.m_secondary.m_password.isEmpty())
        {
            if (m_settings.m_secondary.m_host.isEmpty() || 0 == m_settings.m_secondary.m_port || m_settings.m_secondary.m_user.isEmpty() || m_settings.m_secondary.m_password.isEmpty())
            {
                throw new Exception("secondary host is improperly configured");
            }
            m_settings.m_secondary.m_feed = ApplianceConnection.Feed.Secondary;
        }

        // This must run after m_settings is assigned, because loadFlowTableSettings writes into
        // its primary and secondary entries.
        loadFlowTableSettings(argProperties);

        // special condition: if we're processing flow table data, the stream name has to be 'flowTable'
        if (m_settings.m_primary.m_flowTableSettings.m_isFlowTable)
        {
            // Because CneSettings is shared, the secondary connection also gets "flowTable".
            cneSettings.m_streamName = "flowTable";
        }
        else if (cneSettings.m_streamName == null || cneSettings.m_streamName.isEmpty())
        {
            throw new IllegalArgumentException("The connector must either retrieve Flow Table data or the stream-name has to be specified");
        }
    }
    
    public abstract long initialise(List<Descriptors.FieldDescriptor> argHeaderFields, List<Event> argEvents, List<Descriptors.FieldDescriptor> argSummaryFields, Appliance argAppliance) throws Exception;
    public abstract boolean publish(Message argHeader, Links argLinks, Message argMessage, Appliance argAppliance, boolean argHistorical) throws Exception;
    public abstract boolean publish(Message argHeader, List<Message> argSummaries, Message argOverFlow, Appliance argAppliance) throws Exception;
    public abstract boolean flush() throws Exception;
    
    /**
     * The merger is constructed from this connector. join() blocks the caller until the merger
     * thread ends.
     */
    public void run() throws Exception 
    {
        m_logger.info(Log.Message("version ", Manifest.VERSION, " build ", Manifest.BUILD, " started"));
        try
        {
            m_merger = new Merger(this);
            Thread t = new Thread(m_merger);
            t.start();
            t.join();
        }
        catch(InterruptedException ex)
        {
            // Interruption of the waiting thread stops the merger and flushes, but is not logged.
            stop();
        }
        catch(Exception ex)
        {
            stop();
            m_logger.error("Unexpected error running the connector", ex);
        }
        finally
        {
            m_logger.info(Log.Message("version ", Manifest.VERSION, " build ", Manifest.BUILD, " stopped"));
        }
    }
    
    public void stop() 
    {
        // m_merger is null until run() creates it, hence the check. A flush failure is logged
        // rather than thrown.
        if (null != m_merger) m_merger.stop();
        try
        {
            flush();
        }
        catch(Exception ex)
        {
            m_logger.warn("Error while flushing the connector", ex);
        }
    }
    
    public Listeners getListeners()
    { 
        return m_listeners; 
    }
    
    protected void loadFlowTableSettings(Properties argProperties) {
        FlowTableSettings flowTableSettings = new FlowTableSettings();
        // Every flow-table flag defaults to false when absent.
        flowTableSettings.m_isFlowTable = Boolean.valueOf(getProperty(argProperties, "flowTable", "false"));
        flowTableSettings.m_watchlistMetadata = Boolean.valueOf(getProperty(argProperties, "watchlistMetadata", "false"));
        flowTableSettings.m_showMeasurementPoints = Boolean.valueOf(getProperty(argProperties, "showMeasurementPoints", "false"));
        flowTableSettings.m_isSummaryOnly = Boolean.valueOf(getProperty(argProperties, "flowTableSummaryOnly", "false"));
        // The interval defaults to 60 seconds and the lag to 15 minutes. A non-numeric value
        // throws NumberFormatException.
        flowTableSettings.m_requestIntervalSecs = Long.parseLong(getProperty(argProperties, "flowTableIntervalSecs", "60"));
        flowTableSettings.m_requestLagMins = Long.parseLong(getProperty(argProperties, "flowTableLagMins", "15"));
        flowTableSettings.m_query = getProperty(argProperties, "flowTableQuery", ""); 

        flowTableSettings.m_aggregationTypes = new HashSet<String>();
        String aggregationTypes = getProperty(argProperties, "flowTableAggregations", "");
        if (aggregationTypes.trim().length() > 0)
        {
            for (String sAggregation : aggregationTypes.split(","))
            {
                // Each entry is trimmed and matched case-sensitively against the valid set. For
                // "talkers, Ports", "talkers" is kept and "Ports" is logged and dropped.
                sAggregation = sAggregation.trim();
                if (validFlowTableAggregationTypes.contains(sAggregation))
                {
                    flowTableSettings.m_aggregationTypes.add(sAggregation);
                }
                else
                {
                    m_logger.error("Invalid FlowTable aggregation type configured: '" + sAggregation + "'. Will be ignored.");
                }
            }
        }
        
        // One FlowTableSettings object is shared by both connections, as CneSettings is.
        m_settings.m_primary.m_flowTableSettings = flowTableSettings;
        m_settings.m_secondary.m_flowTableSettings = flowTableSettings;
    }

    /** valid FlowTable aggregation types */
    protected final static Set<String> validFlowTableAggregationTypes = new HashSet<String>(Arrays.asList("conversations", "talkers", "listeners", "applications", "ports", "vports"));
    /**
     * Created in load(); loadFlowTableSettings relies on it being set first.
     */
    protected Settings m_settings;
    protected final Listeners m_listeners = new Listeners();
    /**
     * Set by run(); stays null if stop() is called before run().
     */
    private Merger m_merger;
    protected static Logger m_logger = LogManager.getLogger();
}
