/*
 * A stand-in for the Minevo analytics appliance, a device that cannot be had here. It answers the
 * connector's SOAP requests over HTTP from the files it is given: a schema, events and a FlowTable
 * CSV. Run: java -cp target/connectors-1.2.3.jar stubs/appliance/ApplianceStub.java
 *           PORT USER PASSWORD STREAM SCHEMA EVENTS CSV
 */
package appliance;

import com.google.protobuf.DescriptorProtos.FileDescriptorProto;
import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Descriptors.FileDescriptor;
import com.google.protobuf.DynamicMessage;
import com.google.protobuf.Message;
import com.google.protobuf.TextFormat;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.univocity.parsers.csv.CsvParser;
import com.univocity.parsers.csv.CsvParserSettings;

import java.io.DataOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

public class ApplianceStub
{
    public static void main(String[] args) throws Exception
    {
        ApplianceStub stub = new ApplianceStub(Integer.parseInt(args[0]), args[1], args[2], args[3], Path.of(args[4]), Path.of(args[5]), Path.of(args[6]));
        System.out.println("appliance stand-in listening on port " + stub.port());
    }

    /**
     * Port 0 picks a free port, which port() reports.
     */
    public ApplianceStub(int port, String user, String password, String stream, Path schema, Path events, Path csv) throws Exception
    {
        m_authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        m_stream = stream;
        FileDescriptorProto.Builder proto = FileDescriptorProto.newBuilder();
        TextFormat.merge(Files.readString(schema), proto);
        m_schema = proto.build();
        m_event = FileDescriptor.buildFrom(m_schema, new FileDescriptor[0]).findMessageTypeByName("Event");
        m_header = m_event.findFieldByName("header");
        m_eventId = m_header.getMessageType().findFieldByName("eventID");

        // A line "-- N" ends the live answer before the event that follows it. A historical
        // answer holds events only: it leaves out those named "Heartbeat" or "Summary Table".
        for (String line : Files.readAllLines(events))
        {
            line = line.trim();
            if (line.startsWith("--"))
            {
                m_breaks.put(m_events.size(), Integer.parseInt(line.substring(2).trim()));
            }
            else if (!line.isEmpty() && !line.startsWith("#"))
            {
                DynamicMessage.Builder event = DynamicMessage.newBuilder(m_event);
                TextFormat.merge(line, event);
                m_events.add(event.build());
            }
        }
        m_csv = Files.readAllLines(csv);

        m_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        m_server.setExecutor(m_executor);
        m_server.createContext("/ws/statsMTOM-v2", this::handle);
        m_server.createContext("/api/ws/statsMTOM-v2", this::handle);
        m_server.start();
    }

    public int port()
    {
        return m_server.getAddress().getPort();
    }

    /**
     * Ends the live answers that are still open.
     */
    public void stop()
    {
        m_stopped.countDown();
        m_server.stop(0);
        m_executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws java.io.IOException
    {
        try (exchange)
        {
            if (!m_authorization.equals(exchange.getRequestHeaders().getFirst("Authorization")))
            {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"appliance\"");
                exchange.sendResponseHeaders(401, -1);
                return;
            }
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Element body = (Element) factory.newDocumentBuilder().parse(exchange.getRequestBody())
                    .getDocumentElement().getElementsByTagNameNS("*", "Body").item(0);
            Element request = (Element) body.getElementsByTagNameNS("*", "*").item(0);
            String name = request.getLocalName();

            exchange.getResponseHeaders().add("Content-Type", "multipart/related; boundary=" + BOUNDARY + "; type=\"application/xop+xml\"");
            if (!name.equals("flowTableCsvRequest"))
            {
                String stream = request.getElementsByTagName("streamName").item(0).getTextContent();
                if (!m_stream.equals(stream))
                {
                    exchange.sendResponseHeaders(500, 0);
                    OutputStream out = exchange.getResponseBody();
                    out.write(soap("<S:Fault><faultcode>S:Client</faultcode><faultstring>unknown stream: " + stream + "</faultstring></S:Fault>"));
                    out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));
                    return;
                }
            }
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            out.write(soap(""));
            if (name.equals("flowTableCsvRequest"))
            {
                Element range = (Element) request.getElementsByTagName("timeRange").item(0);
                flowTable(out, Long.parseLong(range.getAttribute("fromNs")), Long.parseLong(range.getAttribute("toNs")));
                return;
            }
            out.write(("\r\n--" + BOUNDARY + "\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            DataOutputStream data = new DataOutputStream(out);
            write(data, m_schema);
            if (name.equals("historicalAnalyticsStreamDataRequest"))
            {
                Element range = (Element) request.getElementsByTagName("idRange").item(0);
                historical(data, Long.parseLong(range.getAttribute("fromId")), Long.parseLong(range.getAttribute("toId")));
            }
            else
            {
                live(data);
            }
        }
        catch (Exception ex)
        {
            if (0 < m_stopped.getCount())
            {
                ex.printStackTrace();
            }
        }
    }

    private void live(DataOutputStream data) throws Exception
    {
        int i;
        synchronized (this)
        {
            for (i = m_cursor; i < m_events.size() && !m_breaks.containsKey(i); ++i)
            {
                write(data, m_events.get(i));
            }
            // The events after a break arrive while the connector is away: the next live answer
            // goes on after them.
            m_cursor = m_breaks.containsKey(i) ? i + m_breaks.remove(i) : i;
        }
        data.flush();
        if (i == m_events.size())
        {
            m_stopped.await();
        }
    }

    private void historical(DataOutputStream data, long fromId, long toId) throws Exception
    {
        FieldDescriptor warnIncompleteHistory = m_header.getMessageType().findFieldByName("warnIncompleteHistory");
        FieldDescriptor eventName = m_header.getMessageType().findFieldByName("eventName");
        Message header = DynamicMessage.newBuilder(m_header.getMessageType())
                .setField(eventName, "HistoricalStatus")
                .setField(warnIncompleteHistory, false).build();
        write(data, DynamicMessage.newBuilder(m_event).setField(m_header, header).build());
        for (Message event : m_events)
        {
            Message eventHeader = (Message) event.getField(m_header);
            long id = (Long) eventHeader.getField(m_eventId);
            Object name = eventHeader.getField(eventName);
            if (fromId <= id && id <= toId && !name.equals("Heartbeat") && !name.equals("Summary Table"))
            {
                write(data, event);
            }
        }
    }

    private void flowTable(OutputStream out, long fromNs, long toNs) throws Exception
    {
        out.write(("\r\n--" + BOUNDARY + "\r\nContent-Type: text/csv\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        CsvParser parser = new CsvParser(new CsvParserSettings());
        int first = Arrays.asList(parser.parseLine(m_csv.get(0))).indexOf("First");
        out.write((m_csv.get(0) + "\n").getBytes(StandardCharsets.UTF_8));
        for (String row : m_csv.subList(1, m_csv.size()))
        {
            long ns = Long.parseLong(parser.parseLine(row)[first]) * 1000000000L;
            if (fromNs <= ns && ns < toNs)
            {
                out.write((row + "\n").getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    private static void write(DataOutputStream data, Message message) throws Exception
    {
        byte[] bytes = message.toByteArray();
        data.writeInt(bytes.length);
        data.write(bytes);
    }

    private static byte[] soap(String body)
    {
        return ("--" + BOUNDARY + "\r\nContent-Type: application/xop+xml; type=\"text/xml\"\r\n\r\n"
                + "<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body>" + body + "</S:Body></S:Envelope>")
                .getBytes(StandardCharsets.UTF_8);
    }

    private static final String BOUNDARY = "appliance-part";
    private final String m_authorization;
    private final String m_stream;
    private final FileDescriptorProto m_schema;
    private final Descriptor m_event;
    private final FieldDescriptor m_header;
    private final FieldDescriptor m_eventId;
    private final List<Message> m_events = new ArrayList<>();
    private final Map<Integer, Integer> m_breaks = new HashMap<>();
    private final List<String> m_csv;
    private int m_cursor = 0;
    private final CountDownLatch m_stopped = new CountDownLatch(1);
    private final ExecutorService m_executor = Executors.newCachedThreadPool();
    private final HttpServer m_server;
}
