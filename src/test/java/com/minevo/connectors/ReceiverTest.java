package com.minevo.connectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import appliance.ApplianceStub;
import com.minevo.connectors.element.StreamElement;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicStatusLine;
import org.apache.http.util.EntityUtils;
import org.junit.jupiter.api.Test;

class ReceiverTest
{
    /**
     * Feeds the answer to a live receiver in chunks of the given size; returns the elements.
     */
    private static List<String> feed(Appliance appliance, ContentType type, byte[] answer, int chunk) throws Exception
    {
        Queue queue = new Queue("live", 100, Queue.Type.Live);
        queue.start();
        LiveReceiver receiver = new LiveReceiver(appliance, queue);
        receiver.processHeader(type);
        for (int i = 0; i < answer.length; i += chunk)
        {
            byte[] data = java.util.Arrays.copyOfRange(answer, i, Math.min(answer.length, i + chunk));
            receiver.processBody(data, data.length);
        }
        List<String> elements = new ArrayList<>();
        while (!queue.empty())
        {
            StreamElement element = queue.pop();
            elements.add(element.type() == StreamElement.Type.TypeEvent ? "event " + element.id() : element.name());
        }
        queue.stop();
        return elements;
    }

    @Test
    void parsesAnAnswerTheSameWholeAndInSmallChunks() throws Exception
    {
        ApplianceStub stub = Fixture.stub(Fixture.SCHEMA, Fixture.EVENTS);
        try
        {
            Appliance appliance = Fixture.appliance("port=" + stub.port());
            ApplianceConnection settings = appliance.settings();
            ContentType type;
            byte[] answer;
            try (CloseableHttpClient client = settings.buildHttpClient())
            {
                HttpResponse response = client.execute(settings.buildMTOMPost(settings.analyticsStreamXML(1, 8)));
                type = ContentType.get(response.getEntity());
                answer = EntityUtils.toByteArray(response.getEntity());
            }
            List<String> whole = feed(appliance, type, answer, answer.length);
            assertEquals(List.of("StatusElement", "event 1", "event 2", "event 5", "event 6", "event 7", "event 8"), whole);
            assertEquals(whole, feed(appliance, type, answer, 3));
        }
        finally
        {
            stub.stop();
        }
    }

    @Test
    void refusesWhatIsNotAMultipartAnswer() throws Exception
    {
        Receiver receiver = new LiveReceiver(Fixture.appliance(), new Queue("live", 1, Queue.Type.Live));
        assertEquals("unexpected HTTP status: 404 Not Found", assertThrows(Exception.class,
                () -> receiver.processHeader(new BasicStatusLine(HttpVersion.HTTP_1_1, 404, "Not Found"))).getMessage());
        receiver.processHeader(new BasicStatusLine(HttpVersion.HTTP_1_1, 500, "Internal Server Error"));
        assertEquals("content type not defined", assertThrows(Exception.class, () -> receiver.processBody(new byte[1], 1)).getMessage());
        assertEquals("unexpected content type: text/xml", assertThrows(Exception.class,
                () -> receiver.processHeader(ContentType.create("text/xml"))).getMessage());
        assertEquals("multipart boundary not defined", assertThrows(Exception.class,
                () -> receiver.processHeader(ContentType.parse("multipart/related"))).getMessage());
    }
}
