/*
 * Holds one appliance's connection and stream settings, as filled in by Connector.load, and turns
 * them into the HTTP pieces needed to pull stream data. analyticsStreamXML builds the SOAP request
 * body naming the stream and an optional id range. buildMTOMPost wraps a body in a POST aimed at
 * url(). buildHttpClient returns a client from a builder that is configured once and cached.
 */
package com.minevo.connectors;

import com.minevo.connectors.config.CneSettings;
import com.minevo.connectors.config.FlowTableSettings;

import java.io.StringWriter;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.SocketConfig;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustSelfSignedStrategy;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContextBuilder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ApplianceConnection
{
    /**
     * Primary marks the main host, Secondary marks a fully configured second host, and None marks
     * an unused secondary slot.
     */
    public enum Feed { Primary, Secondary, None };
    
    public String m_host = "";
    public int m_port = 0;
    public String m_user = "";
    public String m_password = "";
    public boolean m_compression = false;
    public boolean m_encryption = false;
    public boolean m_blockSelfSignedCertificates = false;
    public Feed m_feed = Feed.None;
    public CneSettings m_cneSettings;
    /**
     * Read by Appliance.run to decide whether a failed pipeline is rebuilt.
     */
    public boolean m_resilient = true;

    public FlowTableSettings m_flowTableSettings;

    // Soap- over HTTP constructs
    private HttpClientBuilder httpClientBuilder = null;

    /**
     * The builder is created once under the object lock. Compression and certificate settings are
     * therefore read only on the first call, and later changes to them have no effect. Each call
     * still builds a new client.
     */
    public synchronized CloseableHttpClient buildHttpClient() throws GeneralSecurityException
    {
        if (httpClientBuilder == null)
        {
            httpClientBuilder = HttpClients.custom();
            // TCP keep-alive is enabled on every socket from this builder.
            httpClientBuilder.setDefaultSocketConfig(SocketConfig.custom().setSoKeepAlive(true).build());
            if (!m_compression)
            {
                httpClientBuilder.disableContentCompression();
            }
            // When blocking is off, TrustSelfSignedStrategy accepts self-signed certificate
            // chains, and NoopHostnameVerifier skips matching the certificate to the host name.
            if (!m_blockSelfSignedCertificates) {
                SSLContext sslContext = new SSLContextBuilder().loadTrustMaterial(new TrustSelfSignedStrategy()).build();
                httpClientBuilder.setSSLSocketFactory(new SSLConnectionSocketFactory(sslContext, NoopHostnameVerifier.INSTANCE));
            }
        }
        return httpClientBuilder.build();
    }

    public HttpPost buildMTOMPost(final String argAnalyticsStreamRequest) throws Exception
    {
        HttpPost post = new HttpPost(url());
        post.addHeader("Content-Type", "text/xml");
        post.addHeader("Accept", "application/xop+xml");
        post.setEntity(new StringEntity(argAnalyticsStreamRequest));
        // A socket timeout of 0 means HttpClient waits indefinitely for response data. Connecting
        // is limited to 10000 ms (10 seconds).
        post.setConfig(RequestConfig.custom().setSocketTimeout(0).setConnectTimeout(10000).build());

        return post;
    }
    
    public String url() throws Exception
    {
        StringBuilder builder = new StringBuilder();
        
        builder.append(m_encryption ? "https://" : "http://");
        // URLEncoder escapes characters such as '@' and ':' in the user and password, so they
        // cannot split the authority part. Spaces become '+'.
        builder.append(URLEncoder.encode(m_user, "UTF-8") + ":");
        builder.append(URLEncoder.encode(m_password, "UTF-8") + "@");
        builder.append(m_host + ":");
        
        if (m_encryption)
        {
            builder.append("/api");
        }
        else
        {
            builder.append(m_port);
        }

        builder.append("/ws/statsMTOM-v2");
        return builder.toString();
    }

    public String analyticsStreamXML(long argSequenceNbrStart, long argSequenceNbrEnd) throws Exception
    {
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
        Document doc = docBuilder.newDocument();

        Element envelope  = doc.createElement("SOAP-ENV:Envelope");
        doc.appendChild(envelope);
        envelope.setAttribute("xmlns:SOAP-ENV", "http://schemas.xmlsoap.org/soap/envelope/");
        envelope.setAttribute("xmlns:ns0", "http://www.minevo.com/ws/stats/types");

        Element body  = doc.createElement("SOAP-ENV:Body");
        envelope.appendChild(body);

        // A request is historical only when both ids are non-zero. (100, 200) gives a historical
        // request with an idRange; (0, 200) or (100, 0) gives a live request.
        boolean historical = 0 != argSequenceNbrStart && 0 != argSequenceNbrEnd;

        Element node  = doc.createElement(historical ? "ns0:historicalAnalyticsStreamDataRequest" : "ns0:liveAnalyticsStreamDataRequest");
        body.appendChild(node);

        Element subnode = doc.createElement("streamName");
        node.appendChild(subnode);
        subnode.appendChild(doc.createTextNode(m_cneSettings.m_streamName));
        // dataType comes from the data-type property, which defaults to "all" in Connector.load.
        node.setAttribute("dataType", m_cneSettings.m_dataType);

        if (historical)
        {
            subnode = doc.createElement("idRange");
            node.appendChild(subnode);
            subnode.setAttribute("fromId", Long.toString(argSequenceNbrStart));
            subnode.setAttribute("toId", Long.toString(argSequenceNbrEnd));
        }

        // A filters element is added when event types are listed or onlyInViolation is true;
        // otherwise the request carries no filter.
        if (!m_cneSettings.m_eventTypes.isEmpty() || m_cneSettings.m_onlyInViolation == true)
        {
            subnode = doc.createElement("filters");
            node.appendChild(subnode);

            subnode.setAttribute("onlyInViolation", Boolean.toString(m_cneSettings.m_onlyInViolation));

            for(String item: m_cneSettings.m_eventTypes)
            {
                // Heartbeat entries are left out of the filter. A set containing only "Heartbeat"
                // still produces an empty filters element.
                if (item.equals("Heartbeat"))
                {
                    continue;
                }
                
                Element subsubnode = doc.createElement("eventType");
                subnode.appendChild(subsubnode);
                subsubnode.setAttribute("name", item);
            }
        }
        StringWriter writer = new StringWriter();
        TransformerFactory tf = TransformerFactory
                .newInstance();
        // A default Transformer serialises the DOM as it stands into the returned string.
        Transformer transformer = tf.newTransformer();
        transformer.transform(new DOMSource(doc),new StreamResult(writer));

        return writer.toString();
    }
}
