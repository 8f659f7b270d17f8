package com.minevo.connectors;

import static com.minevo.connectors.Fixture.settings;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ApplianceConnectionTest
{
    private static ApplianceConnection connection(String... settings) throws Exception
    {
        return new SyslogConnector(settings(settings)).m_settings.m_primary;
    }

    @Test
    void asksForLiveHistoricalOrFilteredEvents() throws Exception
    {
        String live = connection().analyticsStreamXML(0, 0);
        assertTrue(live.contains("<ns0:liveAnalyticsStreamDataRequest dataType=\"all\"><streamName>web</streamName></ns0:liveAnalyticsStreamDataRequest>"), live);

        String historical = connection("data-type=metadata").analyticsStreamXML(5, 8);
        assertTrue(historical.contains("<ns0:historicalAnalyticsStreamDataRequest dataType=\"metadata\"><streamName>web</streamName>"
                + "<idRange fromId=\"5\" toId=\"8\"/></ns0:historicalAnalyticsStreamDataRequest>"), historical);

        String filtered = connection("event-types=Heartbeat,HttpRequest", "only-in-violation=true").analyticsStreamXML(0, 0);
        assertTrue(filtered.contains("<filters onlyInViolation=\"true\"><eventType name=\"HttpRequest\"/></filters>"), filtered);
        assertFalse(filtered.contains("Heartbeat"), filtered);
    }
}
