package com.minevo.connectors;

import static com.minevo.connectors.Fixture.connector;
import static com.minevo.connectors.Fixture.properties;
import static com.minevo.connectors.Fixture.run;
import static com.minevo.connectors.Fixture.stub;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import appliance.ApplianceStub;
import com.minevo.connectors.Fixture.Syslog;
import com.minevo.connectors.element.StreamElement;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * One test a job of the connector, run as SyslogConnector joins it: against the stand-in appliance
 * of stubs/, with a UDP socket as the syslog server.
 */
class SyslogConnectorTest
{
    private static final String LINK = "eventLink=http://localhost/fi?f=web&e=1&t=1767225600000000000"
            + " messageLink=http://localhost/fi?f=web&ch=eth0&cl=web&d=primary&t=1767225600000000000&p=101&m=0";

    @TempDir
    Path dir;

    private ApplianceStub stub;
    private Syslog syslog;

    @BeforeEach
    void start() throws Exception
    {
        stub = stub(Fixture.SCHEMA, Fixture.EVENTS);
        syslog = new Syslog();
    }

    @AfterEach
    void stop()
    {
        stub.stop();
        syslog.close();
    }

    /**
     * Events that end in a live answer that stays open.
     */
    private Path oneEvent() throws Exception
    {
        Path events = dir.resolve("one.txtpb");
        Files.writeString(events, "header { eventID: 101 eventName: \"DnsQuery\" } dnsQuery { query: \"example.com\" }\n");
        return events;
    }

    private static List<Long> ids(List<String> events)
    {
        List<Long> ids = new ArrayList<>();
        for (String event : events)
        {
            ids.add(Long.valueOf(event.substring("eventID=".length(), event.indexOf(' '))));
        }
        return ids;
    }

    @Test
    void startsFromThePropertiesFileAndStopsWhenTheApplianceCloses() throws Exception
    {
        Path file = dir.resolve("connector.properties");
        try (FileOutputStream out = new FileOutputStream(file.toFile()))
        {
            properties(stub, syslog, "log=stderr").store(out, null);
        }
        Fixture.STDERR.reset();
        try
        {
            SyslogConnector.main(new String[] { file.toString() });
        }
        finally
        {
            org.productivity.java.syslog4j.Syslog.initialize();
        }
        String log = Fixture.STDERR.toString();
        assertTrue(log.contains(" (info) version 1.2.3 build 270549 started\n"), log);
        assertTrue(log.contains(" (info) version 1.2.3 build 270549 stopped\n"), log);
        syslog.await("eventID=5 ");
    }

    @Test
    void logsToStderrSyslogOrBoth() throws Exception
    {
        Fixture.STDERR.reset();
        Fixture.STDOUT.reset();
        run(connector(properties(stub, syslog, "log=stderr,syslog"))).join(20000);

        String log = Fixture.STDERR.toString();
        assertTrue(Pattern.compile("(?m)^\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d \\(info\\) version 1.2.3 build 270549 started$").matcher(log).find(), log);
        syslog.await("version 1.2.3 build 270549 started");
        assertFalse(Fixture.STDOUT.toString().contains("version 1.2.3 build 270549"), Fixture.STDOUT.toString());
        Exception ex = assertThrows(Exception.class, () -> Log.initialise(properties(stub, syslog, "log=stderr,file")));
        assertEquals("unrecognised log type: file", ex.getMessage());
    }

    @Test
    void publishesTheLiveStreamToSyslog() throws Exception
    {
        run(connector(properties(stub, syslog, "suppressed-fields=classID,answer"))).join(20000);
        syslog.await("stopped");
        assertEquals(List.of(
                "eventID=1 eventName=HttpRequest timestamp=1767225600000000000 channelID=eth0 channelDir=true packetID=101 messageOffset=0 url=/index.html status=200 " + LINK,
                "eventID=2 eventName=DnsQuery timestamp=1767225601000000000 channelID=eth0 channelDir=false packetID=102 messageOffset=14 warnClockSkew=true query=example.org"
                        + " eventLink=http://localhost/fi?f=web&e=2&t=1767225601000000000 messageLink=http://localhost/fi?f=web&ch=eth0&cl=dns&d=secondary&t=1767225601000000000&p=102&m=14",
                "eventID=4 eventName=Summary Table timestamp=1767225603000000000 application=http bytes=5120",
                "eventID=4 eventName=Summary Table timestamp=1767225603000000000 application=dns bytes=640",
                "eventID=4 eventName=Summary Table timestamp=1767225603000000000 application=other bytes=99"),
                syslog.events().subList(0, 5));
        assertEquals(List.of(1L, 2L, 4L, 4L, 4L, 5L), ids(syslog.events()));
        syslog.await("measurement warnings reported: warnClockSkew");
        syslog.await("Events dropped: 3");

        stop();
        start();
        run(connector(properties(stub, syslog, "event-types=HttpRequest", "heartbeats=true"))).join(20000);
        syslog.await("stopped");
        assertEquals(List.of(1L, 3L, 4L, 4L, 4L, 5L), ids(syslog.events()));
        assertEquals("eventID=3 eventName=Heartbeat timestamp=1767225602000000000 eventLink=http://localhost/fi?f=web&e=3&t=1767225602000000000",
                syslog.events().get(1));
    }

    @Test
    void reportsApplianceErrors() throws Exception
    {
        run(connector(properties(stub, syslog, "password=wrong"))).join(20000);
        syslog.await("unexpected HTTP status: 401 Unauthorized");
        syslog.await("version 1.2.3 build 270549 stopped");

        run(connector(properties(stub, syslog, "stream-name=voice"))).join(20000);
        syslog.await("unknown stream: voice");

        SyslogConnector connector = connector(properties(stub, syslog, "port=1", "resilient=true"));
        Thread thread = run(connector);
        syslog.await("Connect to localhost:1 ");
        syslog.await("localhost: restarting now");
        syslog.await("localhost: restarting in 2 seconds");
        connector.stop();
        thread.join(20000);
        assertTrue(syslog.events().isEmpty());
    }

    @Test
    void reconnectsAndReplaysTheMissedEvents() throws Exception
    {
        SyslogConnector connector = connector(properties(stub, syslog, "resilient=true"));
        List<String> replays = new ArrayList<>();
        connector.getListeners().setReplayListener(new Listeners.ReplayListener()
        {
            public void messagesReplayed(long begin, long end, long messages, boolean last)
            {
                replays.add(begin + " " + end + " " + messages + " " + last);
            }

            public void historicalReplayGap(long lastReceived, long firstReceived)
            {
                replays.add("gap");
            }
        });
        Thread thread = run(connector);
        syslog.await("eventID=8 ");
        connector.stop();
        thread.join(20000);
        assertEquals(List.of(1L, 2L, 4L, 4L, 4L, 5L, 6L, 7L, 8L), ids(syslog.events()));
        assertEquals(List.of("5 8 2 true"), replays);
    }

    @Test
    void pollsFlowTableWindows() throws Exception
    {
        // Rows of the day that holds the present less the lag of 15 minutes, and one of long ago.
        long first = System.currentTimeMillis() / 1000 - 900;
        Path csv = dir.resolve("flows.csv");
        Files.writeString(csv, Files.readString(Fixture.CSV).replace("\n10,11,", "\n" + first + "," + first + ",").replace("\n30,31,", "\n" + first + ",0,"));
        stub.stop();
        stub = new ApplianceStub(0, "admin", "secret", "web", Fixture.SCHEMA, Fixture.EVENTS, csv);
        SyslogConnector connector = connector(properties(stub, syslog, "flowTable=true", "flowTableIntervalSecs=86400", "flowTableAggregations=talkers,planets"));
        Thread thread = run(connector);
        syslog.await("Invalid FlowTable aggregation type configured: 'planets'");
        assertTrue(syslog.await("Src_IP=192.0.2.11").endsWith(" First=" + first + " Last=" + first + " Src_IP=192.0.2.11 Dst_IP=198.51.100.2 Bytes=640 eventID=" + first + "000000000"));
        assertTrue(syslog.await("Src_IP=192.0.2.12").endsWith(" eventID=" + first + "000000001"));
        connector.stop();
        thread.join(20000);
        assertFalse(String.join("\n", syslog.lines).contains("First=10 "), String.join("\n", syslog.lines));
    }

    @Test
    void mergesTwoAppliancesThroughOneParser() throws Exception
    {
        Path other = dir.resolve("other.txtpb");
        Files.writeString(other, Files.readString(Fixture.SCHEMA).replace("minevo.proto", "other.proto"));
        // Both live answers drop, so each appliance replays from the last id that it published.
        Path events = dir.resolve("secondary.txtpb");
        String event = Files.readString(oneEvent());
        Files.writeString(events, event + "-- 1\n" + event.replace("101", "102") + event.replace("101", "103"));
        ApplianceStub secondary = stub(Fixture.SCHEMA, events);
        ApplianceStub mismatch = stub(other, oneEvent());
        try
        {
            SyslogConnector connector = connector(properties(stub, syslog, "secondary-host=localhost", "secondary-port=" + secondary.port(),
                    "secondary-user=admin", "secondary-password=secret", "resilient=true"));
            Thread thread = run(connector);
            syslog.await("eventID=101 eventName=DnsQuery query=example.com");
            syslog.await("eventID=8 ");
            syslog.await("eventID=103 ");
            connector.stop();
            thread.join(20000);
            List<Long> ids = ids(syslog.events());
            ids.sort(null);
            assertEquals(List.of(1L, 2L, 4L, 4L, 4L, 5L, 6L, 7L, 8L, 101L, 102L, 103L), ids);

            connector = connector(properties(stub, syslog, "secondary-host=localhost", "secondary-port=" + mismatch.port(),
                    "secondary-user=admin", "secondary-password=secret"));
            run(connector).join(20000);
            syslog.await("Schema mismatch between appliances: ");
        }
        finally
        {
            secondary.stop();
            mismatch.stop();
        }
    }

    @Test
    void speaksHttpsToTheApiPathWhenEncrypted() throws Exception
    {
        SyslogConnector connector = new SyslogConnector(Fixture.settings("host=appliance", "encryption=true"));
        assertEquals("https://admin:secret@appliance:/api/ws/statsMTOM-v2", connector.m_settings.m_primary.url());
    }

    @Test
    void listenersHearEachElement() throws Exception
    {
        SyslogConnector connector = connector(properties(stub, syslog));
        List<String> heard = new ArrayList<>();
        List<String> dropped = new ArrayList<>();
        connector.getListeners().setConsumerListener(new Listeners.ConsumerListener()
        {
            public boolean beforeConsume(StreamElement element)
            {
                heard.add("before " + element.name());
                return element.type() != StreamElement.Type.TypeSummaryTable;
            }

            public void afterConsume(boolean success, StreamElement element)
            {
                heard.add("after " + element.name() + " " + success);
            }

            public void eventsDropped(Listeners.FeedDrop drop)
            {
                dropped.add(drop.getDroppedEventCount() + " " + drop.getFirstDroppedEventId() + " " + drop.getLastDroppedEventId());
            }
        });
        assertThrows(IllegalArgumentException.class, () -> connector.getListeners().setConsumerListener(null));
        assertThrows(IllegalArgumentException.class, () -> connector.getListeners().setReplayListener(null));
        run(connector).join(20000);
        syslog.await("stopped");

        assertEquals(List.of("before EventElement", "after EventElement true", "before EventElement", "after EventElement true",
                "before HeartbeatElement", "after HeartbeatElement true", "before SummaryTable",
                "before EventElement", "after EventElement true"), heard.subList(0, 9));
        assertEquals(List.of("3 90 92"), dropped);
        assertEquals(List.of(1L, 2L, 5L), ids(syslog.events()));
    }

    @Test
    void stopEndsTheRun() throws Exception
    {
        stub.stop();
        stub = stub(Fixture.SCHEMA, oneEvent());
        SyslogConnector connector = connector(properties(stub, syslog, "resilient=true"));
        Thread thread = run(connector);
        syslog.await("eventID=101 ");
        connector.stop();
        thread.join(20000);
        assertFalse(thread.isAlive());
        syslog.await("localhost: the loop has ended because stop() has been called");
        syslog.await("version 1.2.3 build 270549 stopped");
    }
}
