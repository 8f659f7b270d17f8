package com.minevo.connectors;

import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;

import org.productivity.java.syslog4j.Syslog;

/**
 * The connector's start: publishes every event from the appliances as one syslog line through
 * Client.
 */
public class SyslogConnector extends Connector
{
    public static void main(String[] args) throws Exception
    {
        Properties properties = new Properties();
        try (FileInputStream stream = new FileInputStream(args[0]))
        {
            properties.load(stream);
        }
        Log.initialise(properties);
        new SyslogConnector(properties).run();
        // Ends syslog4j's writer threads, so that the program ends with the connector.
        Syslog.shutdown();
    }

    public SyslogConnector(Properties argProperties) throws Exception
    {
        load(argProperties, "syslog");
        m_client = new Client(argProperties);
    }

    @Override
    public long initialise(List<Descriptors.FieldDescriptor> argHeaderFields, List<Event> argEvents, List<Descriptors.FieldDescriptor> argSummaryFields, Appliance argAppliance)
    {
        m_headerFields = argHeaderFields;
        m_events = argEvents;
        m_summaryFields = argSummaryFields;
        return m_lastIds.getOrDefault(argAppliance, 0L);
    }

    @Override
    public boolean publish(Message argHeader, Links argLinks, Message argMessage, Appliance argAppliance, boolean argHistorical) throws Exception
    {
        StringJoiner line = new StringJoiner(" ");
        if (null != argHeader)
        {
            append(line, argHeader, m_headerFields);
        }
        if (null != argMessage)
        {
            for (Event event : m_events)
            {
                if (event.descriptor == argMessage.getDescriptorForType())
                {
                    append(line, argMessage, event.fields);
                }
            }
        }
        if (null != argHeader)
        {
            String link = argLinks.event(argHeader);
            if (!link.isEmpty())
            {
                line.add("eventLink=" + link);
            }
            link = argLinks.message(argHeader);
            if (!link.isEmpty())
            {
                line.add("messageLink=" + link);
            }
            m_lastIds.put(argAppliance, (Long) argHeader.getField(argHeader.getDescriptorForType().findFieldByName("eventID")));
        }
        m_client.publish(line.toString());
        return true;
    }

    @Override
    public boolean publish(Message argHeader, List<Message> argSummaries, Message argOverFlow, Appliance argAppliance) throws Exception
    {
        for (Message row : argSummaries)
        {
            m_client.publish(row(argHeader, row, m_summaryFields));
        }
        if (null != argOverFlow)
        {
            m_client.publish(row(argHeader, argOverFlow, argOverFlow.getDescriptorForType().getFields()));
        }
        return true;
    }

    @Override
    public boolean flush()
    {
        return true;
    }

    private String row(Message argHeader, Message argRow, List<Descriptors.FieldDescriptor> argFields)
    {
        StringJoiner line = new StringJoiner(" ");
        append(line, argHeader, m_headerFields);
        append(line, argRow, argFields);
        return line.toString();
    }

    /**
     * Adds name=value for each of the fields that the message holds.
     */
    private static void append(StringJoiner argLine, Message argMessage, List<Descriptors.FieldDescriptor> argFields)
    {
        for (Descriptors.FieldDescriptor field : argFields)
        {
            if (field.isRepeated() ? 0 < argMessage.getRepeatedFieldCount(field) : argMessage.hasField(field))
            {
                argLine.add(field.getName() + "=" + argMessage.getField(field));
            }
        }
    }

    private final Client m_client;
    private List<Descriptors.FieldDescriptor> m_headerFields = new ArrayList<>();
    private List<Event> m_events = new ArrayList<>();
    private List<Descriptors.FieldDescriptor> m_summaryFields = new ArrayList<>();
    private final Map<Appliance, Long> m_lastIds = new ConcurrentHashMap<>();
}
