package com.minevo.connectors;

import static org.junit.jupiter.api.Assertions.fail;

import appliance.ApplianceStub;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The stand-in appliance of stubs/ with its sample data, a UDP socket as the syslog server, and
 * the settings that join them.
 */
class Fixture
{
    static final Path SCHEMA = Path.of("stubs/appliance/schema.txtpb");
    static final Path EVENTS = Path.of("stubs/appliance/events.txtpb");
    static final Path CSV = Path.of("stubs/appliance/flows.csv");

    /**
     * What is written on stderr and stdout from the first test on: log4j's console appender keeps
     * the stream that it found first.
     */
    static final ByteArrayOutputStream STDERR = new ByteArrayOutputStream();
    static final ByteArrayOutputStream STDOUT = new ByteArrayOutputStream();

    static
    {
        System.setErr(copy(System.err, STDERR));
        System.setOut(copy(System.out, STDOUT));
    }

    private static PrintStream copy(PrintStream stream, ByteArrayOutputStream copy)
    {
        return new PrintStream(new OutputStream()
        {
            @Override
            public void write(int b)
            {
                stream.write(b);
                copy.write(b);
            }
        }, true);
    }

    static ApplianceStub stub(Path schema, Path events) throws Exception
    {
        return new ApplianceStub(0, "admin", "secret", "web", schema, events, CSV);
    }

    /**
     * Settings for the stand-in and the syslog socket, the connector's own log included.
     */
    static Properties properties(ApplianceStub stub, Syslog syslog, String... settings)
    {
        Properties properties = settings("port=" + stub.port(), "log=syslog", "syslog-port=" + syslog.port());
        return set(properties, settings);
    }

    /**
     * The plainest settings that load, with the given ones over them.
     */
    static Properties settings(String... settings)
    {
        Properties properties = new Properties();
        set(properties, "host=localhost", "port=1", "user=admin", "password=secret", "stream-name=web", "resilient=false",
                "protocol=udp", "syslog-host=localhost");
        return set(properties, settings);
    }

    private static Properties set(Properties properties, String... settings)
    {
        for (String setting : settings)
        {
            properties.setProperty(setting.substring(0, setting.indexOf('=')), setting.substring(setting.indexOf('=') + 1));
        }
        return properties;
    }

    /**
     * An appliance of a connector made from settings(...), with a parser of its own.
     */
    static Appliance appliance(String... settings) throws Exception
    {
        SyslogConnector connector = new SyslogConnector(settings(settings));
        return new Appliance(connector, new Merger(connector), new Parser(connector, true), connector.m_settings.m_primary);
    }

    /**
     * Sets up logging and runs the connector as main does, on a thread of its own.
     */
    static Thread run(SyslogConnector connector)
    {
        Thread thread = new Thread(() -> {
            try
            {
                connector.run();
            }
            catch (Exception ex)
            {
                throw new RuntimeException(ex);
            }
        });
        thread.start();
        return thread;
    }

    static SyslogConnector connector(Properties properties) throws Exception
    {
        Log.initialise(properties);
        return new SyslogConnector(properties);
    }

    /**
     * The syslog server: keeps every line it receives.
     */
    static class Syslog implements AutoCloseable
    {
        final List<String> lines = new ArrayList<>();
        private final DatagramSocket m_socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());

        Syslog() throws Exception
        {
        }

        int port()
        {
            return m_socket.getLocalPort();
        }

        /**
         * Receives lines until one holds the text, for 20 seconds at most.
         */
        String await(String text) throws Exception
        {
            for (String line : lines)
            {
                if (line.contains(text))
                {
                    return line;
                }
            }
            long deadline = System.currentTimeMillis() + 20000;
            byte[] buffer = new byte[65536];
            while (System.currentTimeMillis() < deadline)
            {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                m_socket.setSoTimeout((int) Math.max(1, deadline - System.currentTimeMillis()));
                try
                {
                    m_socket.receive(packet);
                }
                catch (java.net.SocketTimeoutException ex)
                {
                    break;
                }
                String line = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).trim();
                lines.add(line);
                if (line.contains(text))
                {
                    return line;
                }
            }
            return fail("no syslog line holds: " + text + "\n" + String.join("\n", lines));
        }

        /**
         * The event lines received so far, less their syslog prefix.
         */
        List<String> events()
        {
            List<String> events = new ArrayList<>();
            for (String line : lines)
            {
                if (line.contains(" eventID="))
                {
                    events.add(line.substring(line.indexOf("eventID=")));
                }
            }
            return events;
        }

        @Override
        public void close()
        {
            m_socket.close();
        }
    }
}
