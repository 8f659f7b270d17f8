package com.minevo.connectors;

import static com.minevo.connectors.Fixture.settings;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class ConnectorLoadTest
{
    private static void assertRefused(String message, String... settings)
    {
        assertEquals(message, assertThrows(Exception.class, () -> new SyslogConnector(settings(settings))).getMessage());
    }

    @Test
    void refusesMistakenSettings()
    {
        int cores = Runtime.getRuntime().availableProcessors();
        assertRefused("property not defined: host", "host=");
        assertRefused("thread-pool-size: 0 is out of range [1 - " + cores + "]", "thread-pool-size=0");
        assertRefused("thread-pool-size: " + (cores + 1) + " is out of range [1 - " + cores + "]", "thread-pool-size=" + (cores + 1));
        assertRefused("secondary host is improperly configured", "secondary-host=localhost", "secondary-user=admin", "secondary-password=secret");
        assertRefused("The connector must either retrieve Flow Table data or the stream-name has to be specified", "stream-name=");
        assertRefused("invalid facility: LOCAL9", "facility=LOCAL9");
        assertRefused("invalid severity: LOUD", "severity=LOUD");
    }

    @Test
    void flowTableNeedsNoStreamName() throws Exception
    {
        SyslogConnector connector = new SyslogConnector(settings("stream-name=", "flowTable=true", "flowTableAggregations=talkers, ports,planets"));
        assertEquals("flowTable", connector.m_settings.m_primary.m_cneSettings.m_streamName);
        assertEquals(java.util.Set.of("talkers", "ports"), connector.m_settings.m_primary.m_flowTableSettings.m_aggregationTypes);
    }
}
