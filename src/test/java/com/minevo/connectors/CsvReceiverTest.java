package com.minevo.connectors;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.protobuf.Message;
import com.google.protobuf.TextFormat;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class CsvReceiverTest
{
    /**
     * The event queued for each row, in protobuf's text format, for the header and rows given.
     */
    private static List<String> events(String header, String... rows) throws Exception
    {
        Queue queue = new Queue("flowTable", 10, Queue.Type.Live);
        queue.start();
        CsvReceiver receiver = new CsvReceiver(Fixture.appliance("flowTable=true"), queue);
        receiver.initialise(ByteBuffer.wrap(header.getBytes(UTF_8)));
        List<String> events = new ArrayList<>();
        for (String row : rows)
        {
            receiver.process(ByteBuffer.wrap(row.getBytes(UTF_8)));
            Message event = queue.pop().getEvent();
            events.add(TextFormat.shortDebugString(event));
        }
        queue.stop();
        return events;
    }

    @Test
    void givesRowsSharingFirstConsecutiveIds() throws Exception
    {
        assertEquals(List.of("First: \"10\" Bytes: \"1\" eventID: 10000000000", "First: \"10\" Bytes: \"2\" eventID: 10000000001",
                "First: \"30\" Bytes: \"3\" eventID: 30000000000", "First: \"10\" Bytes: \"4\" eventID: 10000000000"),
                events("First,Bytes", "10,1", "10,2", "30,3", "10,4"));
    }

    @Test
    void queuesRowsWithNoFirstWithoutAnId() throws Exception
    {
        assertEquals(List.of("Bytes: \"1\""), events("Bytes", "1"));
        assertEquals(List.of("Bytes: \"1\""), events("First,Bytes", ",1"));
    }
}
