package com.minevo.connectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.protobuf.DescriptorProtos.FileDescriptorProto;
import com.google.protobuf.Descriptors.FileDescriptor;
import com.google.protobuf.DynamicMessage;
import com.google.protobuf.TextFormat;
import com.minevo.connectors.element.StreamElement;

import java.nio.ByteBuffer;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class ParserTest
{
    private static FileDescriptorProto schema(String text) throws Exception
    {
        FileDescriptorProto.Builder schema = FileDescriptorProto.newBuilder();
        TextFormat.merge(text, schema);
        return schema.build();
    }

    @Test
    void refusesASchemaLackingAHeaderField() throws Exception
    {
        Appliance appliance = Fixture.appliance();
        String text = Files.readString(Fixture.SCHEMA).replace("field { name: \"messageOffset\" number: 8 label: LABEL_OPTIONAL type: TYPE_INT64 }", "");
        Exception ex = assertThrows(Exception.class, () -> appliance.parser().initialise(ByteBuffer.wrap(schema(text).toByteArray()), appliance));
        assertEquals("minevo.EventHeader.messageOffset field not defined", ex.getMessage());
    }

    @Test
    void makesOneElementForEachKindOfEvent() throws Exception
    {
        Appliance appliance = Fixture.appliance("event-types=HttpRequest");
        FileDescriptorProto schema = schema(Files.readString(Fixture.SCHEMA));
        assertEquals(0, appliance.parser().initialise(ByteBuffer.wrap(schema.toByteArray()), appliance));

        FileDescriptor file = FileDescriptor.buildFrom(schema, new FileDescriptor[0]);
        java.util.function.Function<String, StreamElement> parse = text -> {
            try
            {
                DynamicMessage.Builder event = DynamicMessage.newBuilder(file.findMessageTypeByName("Event"));
                TextFormat.merge(text, event);
                return appliance.parser().parse(ByteBuffer.wrap(event.build().toByteArray()), false);
            }
            catch (Exception ex)
            {
                throw new RuntimeException(ex);
            }
        };

        StreamElement event = parse.apply("header { eventID: 1 eventName: \"HttpRequest\" } httpRequest { url: \"/\" }");
        assertEquals(StreamElement.Type.TypeEvent, event.type());
        assertEquals(1, event.id());
        assertEquals("HttpRequest", event.getEvent().getDescriptorForType().getName());
        assertEquals(StreamElement.Type.TypeSummaryTable, parse.apply("header { eventID: 4 eventName: \"Summary Table\" } summaryTableRow { bytes: 1 }").type());
        assertEquals(StreamElement.Type.TypeHeartbeat, parse.apply("header { eventID: 3 eventName: \"Heartbeat\" }").type());
        assertTrue(parse.apply("header { eventName: \"HistoricalStatus\" }").complete());
        assertFalse(parse.apply("header { eventName: \"HistoricalStatus\" warnIncompleteHistory: false }").complete());
        assertNull(parse.apply("header { eventID: 9 eventName: \"Other\" }"));
        assertNull(parse.apply("header { eventID: 2 eventName: \"DnsQuery\" } dnsQuery { query: \"example.org\" }"));
        assertEquals("minevo.Event.header field not present",
                assertThrows(RuntimeException.class, () -> parse.apply("httpRequest { url: \"/\" }")).getCause().getMessage());
    }

    @Test
    void parsesWhileAReconnectionInitialisesTheSchemaAgain() throws Exception
    {
        Appliance appliance = Fixture.appliance();
        FileDescriptorProto schema = schema(Files.readString(Fixture.SCHEMA));
        appliance.parser().initialise(ByteBuffer.wrap(schema.toByteArray()), appliance);
        DynamicMessage.Builder event = DynamicMessage.newBuilder(FileDescriptor.buildFrom(schema, new FileDescriptor[0]).findMessageTypeByName("Event"));
        TextFormat.merge("header { eventID: 1 eventName: \"HttpRequest\" } httpRequest { url: \"/\" }", event);
        byte[] bytes = event.build().toByteArray();
        Thread reconnections = new Thread(() -> {
            for (int i = 0; i < 1000; ++i)
            {
                try
                {
                    appliance.parser().initialise(ByteBuffer.wrap(schema.toByteArray()), appliance);
                }
                catch (Exception ex)
                {
                    throw new RuntimeException(ex);
                }
            }
        });
        reconnections.start();
        while (reconnections.isAlive())
        {
            assertEquals("HttpRequest", appliance.parser().parse(ByteBuffer.wrap(bytes), false).getEvent().getDescriptorForType().getName());
        }
    }
}
