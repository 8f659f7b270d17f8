/*
 * Runs on its own thread, posting requests to an appliance through a Subscriber whose Receiver
 * pushes the results onto a shared Queue. In streaming mode it makes one request for the analytics
 * stream and then pushes a TerminatorElement. In flow table mode it loops: it sends a SOAP CSV
 * request for the next time window, pushes a terminator, resets the receiver, and waits until that
 * window plus the configured lag has passed. m_checkpoint carries the end of the last window
 * between rounds. Any failure pushes an ExceptionElement and ends the thread.
 */
package com.minevo.connectors;

import com.minevo.connectors.element.ExceptionElement;
import com.minevo.connectors.element.TerminatorElement;

import java.io.StringWriter;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Producer implements Runnable {
    /**
     * End in epoch milliseconds of the last requested flow table window; 0 means no window has
     * been requested yet.
     */
    private long m_checkpoint = 0;
    private final long m_requestIntervalMillis;
    private final long m_requestLagMillis;
    /**
     * volatile because stop is called from another thread while run loops.
     */
    private volatile boolean m_stop = false;
    private final boolean m_isStreaming;
    private final Queue m_queue;
    protected final Receiver m_receiver;
    protected final Subscriber m_subscriber;
    private final long m_begin;
    private final long m_end;
    private final ApplianceConnection applianceConnection;

    /**
     * The receiver type is fixed here from the flow table flag and the time range. The subscriber
     * is bound to that receiver.
     */
    public Producer( Appliance appliance, Queue queue, long begin, long end) throws Exception {
        this.applianceConnection = appliance.settings();
        this.m_queue = queue;
        this.m_begin = begin;
        this.m_end = end;
        m_isStreaming = !appliance.settings().m_flowTableSettings.m_isFlowTable;

        if ( m_isStreaming ) {
                // A begin and end of 0 together select live data; any other range is historical.
                m_receiver =  ( 0L == begin ) && ( 0L == end ) ? 
                        new LiveReceiver( appliance, m_queue) : 
                        new HistoricalReceiver( appliance, m_queue );
         } else {
                m_receiver =  new CsvReceiver( appliance, m_queue );
         }
         
        // The interval is configured in seconds and the lag in minutes; both are held in
        // milliseconds.
        m_requestIntervalMillis = TimeUnit.SECONDS.toMillis( appliance.settings().m_flowTableSettings.m_requestIntervalSecs );
        m_requestLagMillis = TimeUnit.MINUTES.toMillis( appliance.settings().m_flowTableSettings.m_requestLagMins );

        m_subscriber = new Subscriber( applianceConnection, m_receiver);
     }
 
    public Producer( Appliance appliance, Queue queue ) throws Exception { this( appliance, queue, 0L, 0L); }

    /**
     * The flag is set before the queue and subscriber are stopped, so the polling loop exits at
     * its next check. Failures while stopping are logged, not thrown.
     */
    public void stop() { 
        m_stop = true; 
        try {
            m_queue.stop();
            m_subscriber.stop();

        } catch ( Exception ex ) {
            m_logger.warn( "Failure in stopping the producer ", ex );
        }
    }

    @Override
    public void run() {
        try {
            if ( m_isStreaming ) {
                if ( !m_stop ) {
                    // Only one request is made; the terminator is pushed after post returns.
                    m_subscriber.post( xml() );
                    m_queue.push( new TerminatorElement() );
                }
            } else {
                /* Poll for FlowTable rows but honour the request interval */
                while ( !m_stop ) {
                    m_subscriber.post( xml() );
                    m_queue.push( new TerminatorElement() );

                    // Reset before waiting, ready for the next window's rows.
                    m_receiver.reset();

                    // The next window starts at m_checkpoint and ends one interval later, and it
                    // is requested only once its end is a lag in the past. With checkpoint 600000,
                    // interval 60000 and lag 120000, the loop waits until 780000.
                    final long runnableTime = m_checkpoint  + m_requestIntervalMillis + m_requestLagMillis;
                    while ( runnableTime > System.currentTimeMillis() ) {
                        // Sleeps at least 100 ms per pass and re-checks the clock, so it never
                        // spins.
                        Thread.sleep( Math.max( runnableTime - System.currentTimeMillis(),  100 )  );
                    }
                }
            } 
        } catch ( Exception ex ) {
            // Consumers of the queue receive the failure before the thread ends with a
            // RuntimeException.
            m_queue.push( new ExceptionElement( ex ) );
            throw new RuntimeException( "Producer stopped to work: " + ex.getMessage(), ex );
        }
    }

    /**
     * Streaming mode takes its XML from the connection settings. Flow table mode builds a fresh
     * SOAP document on every call, and each call advances the checkpoint.
     */
    private String xml() throws Exception {
        if ( m_isStreaming ) 
            return applianceConnection.analyticsStreamXML( m_begin, m_end );
        else {
            // Create a new empty document
            Document doc = DocumentBuilderFactory
                .newInstance()
                .newDocumentBuilder()
                .newDocument();

            // Create the SOAP Envelope
            Element soapEnvelope = doc.createElement( "SOAP-ENV:Envelope" );
            doc.appendChild( soapEnvelope );

            // The document is built without namespace support, so prefixes are written into
            // element names and declared as plain attributes.
            soapEnvelope.setAttribute(  "xmlns:SOAP-ENV", "http://schemas.xmlsoap.org/soap/envelope/" );
            soapEnvelope.setAttribute(  "xmlns:ns0", "http://www.minevo.com/ws/stats/types" );

            // Create the SOAP Body
            Element soapBody = doc.createElement( "SOAP-ENV:Body" );
            soapEnvelope.appendChild( soapBody );

            buildFlowTableCsvRequest( doc, soapBody );

            // Serialise the created SOAP Message
            StringWriter output = new StringWriter();
            TransformerFactory
                    .newInstance()
                    .newTransformer()
                    .transform( new DOMSource( doc ), new StreamResult( output ) );

            if ( m_logger.isDebugEnabled() ) 
                m_logger.debug( "SOAP Request: " + output.toString() );

            return output.toString();
        }

    }

    /**
     * Sets the request window [fromMs, toMs) and moves m_checkpoint to toMs, so successive calls
     * request adjacent windows.
     */
    private void buildFlowTableCsvRequest( Document doc, Element soapBody ) {
        /* Initialise the start of the polling interval */
        long fromMs = m_checkpoint;
        /*  Have a fresh start or a corrupted checkpoint ... */
        if ( m_checkpoint <= m_requestIntervalMillis ) {
            // This cast holds because non-streaming producers always create a CsvReceiver.
            Long resumePointMs = ((CsvReceiver)m_receiver).getResumePoint();
            // With no resume point, or one of 0, polling starts at the current time minus the lag.
            if ( null == resumePointMs || resumePointMs == 0 ) {
                resumePointMs = System.currentTimeMillis() - m_requestLagMillis;
            }

            /* Align with the start of the request interval */
            fromMs = resumePointMs - ( resumePointMs % m_requestIntervalMillis );
        } 

        /* Honour the request interval */
        final long toMs = fromMs + m_requestIntervalMillis;

        // Stored before the request is sent, so a failed request is not retried for the same
        // window.
        m_checkpoint = toMs;

        if ( m_logger.isDebugEnabled() ) 
            m_logger.debug( "Building request on FlowTable from: " + fromMs + " to: " + toMs );
        

        // Create the FlowTable CSV request
        Element flowTableCsvRequest = doc.createElement( "ns0:flowTableCsvRequest" );
        soapBody.appendChild( flowTableCsvRequest );

        Element timeRange = doc.createElement( "timeRange" );
        // The appliance takes nanoseconds, so the millisecond bounds are converted.
        timeRange.setAttribute( "fromNs",  String.valueOf( TimeUnit.MILLISECONDS.toNanos( fromMs )) );
        timeRange.setAttribute( "toNs",  String.valueOf( TimeUnit.MILLISECONDS.toNanos( toMs ) ) );
        flowTableCsvRequest.appendChild( timeRange  );

        String query = applianceConnection.m_flowTableSettings.m_query;
        // An empty query adds no element.
        if ( query.length() > 0 ) {
            Element flowTableQuery = doc.createElement( "query" );
            flowTableQuery.setTextContent( query );
            flowTableCsvRequest.appendChild( flowTableQuery );
        }

        // One aggregation element per configured type, in the settings' order.
        for ( String aggregationType : applianceConnection.m_flowTableSettings.m_aggregationTypes ) {
            Element flowTableAggregation  = doc.createElement( "aggregation" );
            flowTableAggregation.setTextContent( aggregationType );
            flowTableCsvRequest.appendChild( flowTableAggregation );
        }

        if ( applianceConnection.m_flowTableSettings.m_isSummaryOnly ) {
            Element summaryOnly = doc.createElement( "summariesOnly" );
            summaryOnly.setTextContent( "true" );
            flowTableCsvRequest.appendChild( summaryOnly );
        }

        // Both options are attributes on the request element rather than child elements.
        if ( applianceConnection.m_flowTableSettings.m_watchlistMetadata ) 
            flowTableCsvRequest.setAttribute( "watchlistMetadata", "true" );

        if ( applianceConnection.m_flowTableSettings.m_showMeasurementPoints )
            flowTableCsvRequest.setAttribute( "showMeasurementPoints", "true" );
    }
    private static Logger m_logger =  LogManager.getLogger();
}
