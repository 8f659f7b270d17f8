package com.minevo.connectors;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.protobuf.Message;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class CsvReceiverTest
{
    @Test
    void givesRowsSharingFirstConsecutiveIds() throws Exception
    {
        Queue queue = new Queue("flowTable", 10, Queue.Type.Live);
        queue.start();
        CsvReceiver receiver = new CsvReceiver(Fixture.appliance("flowTable=true"), queue);
        receiver.initialise(ByteBuffer.wrap("First,Bytes".getBytes(UTF_8)));
        List<Object> ids = new ArrayList<>();
        for (String row : new String[] { "10,1", "10,2", "30,3", "10,4" })
        {
            receiver.process(ByteBuffer.wrap(row.getBytes(UTF_8)));
            Message event = queue.pop().getEvent();
            ids.add(event.getField(event.getDescriptorForType().findFieldByName("eventID")));
        }
        queue.stop();
        assertEquals(List.of(10000000000L, 10000000001L, 30000000000L, 10000000000L), ids);
    }
}
