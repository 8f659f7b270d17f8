/*
 * Turns CSV text into protobuf events for the appliance's connector. initialise takes the first
 * buffer as a header row and builds a dynamic message type with one string field per column plus a
 * trailing int64 eventID. It registers that type with the connector and keeps the returned key as
 * a resume point. process then parses each later buffer as one row, fills the matching fields,
 * derives eventID from the "First" column and pushes an EventElement onto the queue. process needs
 * initialise to have run first, since eventDescriptor and eventID stay null until then.
 */
package com.minevo.connectors;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.minevo.connectors.Connector.Event;
import com.minevo.connectors.element.EventElement;
import com.google.protobuf.DescriptorProtos.DescriptorProto;
import com.google.protobuf.DescriptorProtos.FieldDescriptorProto;
import com.google.protobuf.DescriptorProtos.FileDescriptorProto;
import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Descriptors.FileDescriptor;
import com.google.protobuf.DynamicMessage;
import com.univocity.parsers.csv.CsvParser;
import com.univocity.parsers.csv.CsvParserSettings;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

class CsvReceiver extends Receiver {

    public CsvReceiver(Appliance appliance, Queue queue) {
        super(appliance, queue);
        this.appliance = appliance;
        this.parser = new CsvParser(new CsvParserSettings());
    }

    /**
     * Null until initialise has run; afterwards it holds the connector's last key in milliseconds.
     */
    public Long getResumePoint() {
        return resumePoint;
    }

    private final Appliance appliance;
    private final CsvParser parser;
    private Descriptor eventDescriptor;
    private Long resumePoint = null;
    private FieldDescriptor eventID = null;
    /**
     * seqNum and lastPeriod persist across process calls, so rows that share a "First" value get
     * consecutive ids.
     */
    private long seqNum = 0;
    private long lastPeriod = 0;

    @Override
    public void initialise(ByteBuffer buffer) throws Exception {

        // Only the first call builds the descriptor; later calls return at once and leave their
        // buffer unread.
        if (eventDescriptor != null)
            return;

        String[] headers = parser.parseLine(UTF_8.decode(buffer).toString());

        final String messageName = "FlowTableEntry";
        final DescriptorProto.Builder desBuilder = DescriptorProto.newBuilder();
        desBuilder.setName(messageName);
        for (int i = 0; i < headers.length; i++) {
            // Each header becomes a field name with every character outside letters, digits and
            // underscore replaced by "_", so "Src IP" becomes "Src_IP"; field numbers follow
            // column order from 1.
            final FieldDescriptorProto.Builder fieldBuilder = FieldDescriptorProto.newBuilder()
                    .setName(headers[i].trim().replaceAll("[^a-zA-Z0-9_]", "_")).setNumber(i + 1)
                    .setType(FieldDescriptorProto.Type.TYPE_STRING);
            desBuilder.addField(fieldBuilder.build());
        }

        // eventID is numbered after the headers, e.g. 5 headers give fields 1..5 and eventID 6.
        // The lookup of eventID below relies on it being the last field.
        final FieldDescriptorProto.Builder fieldBuilder = FieldDescriptorProto.newBuilder().setName(EVENT_ID)
                .setNumber(desBuilder.getFieldCount() + 1).setType(FieldDescriptorProto.Type.TYPE_INT64);
        desBuilder.addField(fieldBuilder.build());

        final DescriptorProto dsc = desBuilder.build();

        final FileDescriptorProto fileDescP = FileDescriptorProto.newBuilder().addMessageType(dsc).build();
        final FileDescriptor dynamicDescriptor = FileDescriptor.buildFrom(fileDescP, new FileDescriptor[0]);

        this.eventDescriptor = dynamicDescriptor.findMessageTypeByName(messageName);
        this.eventID = eventDescriptor.getFields().get(eventDescriptor.getFields().size() - 1);

        final List<Event> eventDefinitions = new ArrayList<Event>();
        final Event eventDefinition = new Connector.Event(eventDescriptor);
        eventDefinitions.add(eventDefinition);
        // The definition lists fields in number order, so the columns come first and eventID last.
        for (int i = 0; i < dsc.getFieldCount(); i++) {
            final FieldDescriptor fieldDesc = eventDescriptor.findFieldByNumber(i + 1);
            eventDefinition.fields.add(fieldDesc);
        }

        long lastkey = appliance.connector().initialise(Collections.emptyList(), eventDefinitions,
                Collections.emptyList(), appliance);

        // The key arrives in nanoseconds, so 1_500_000_000 becomes 1500 ms.
        this.resumePoint = TimeUnit.NANOSECONDS.toMillis(lastkey);

    }

    private static final String EVENT_ID = "eventID";

    @Override
    public void process(ByteBuffer buffer) throws Exception {
        // Blank or whitespace-only rows push nothing.
        final String line = UTF_8.decode(buffer).toString().trim();
        if (line.length() > 0) {
            final String[] fields = parser.parseLine(line);

            final DynamicMessage.Builder dmBuilder = DynamicMessage.newBuilder(eventDescriptor);
            // Column j maps to field j+1; null cells leave the field unset, and cells past the
            // header's columns are left out.
            for (int j = 0; j < fields.length && j + 1 < eventID.getNumber(); j++) {
                if (fields[j] != null)
                    dmBuilder.setField(eventDescriptor.findFieldByNumber(j + 1), fields[j]);
            }

            // A row gets no eventID where the header has no "First" or the row's cell is empty.
            FieldDescriptor first = eventDescriptor.findFieldByName("First");
            Object firstField = null != first && dmBuilder.hasField(first) ? dmBuilder.getField(first) : null;
            if (firstField != null) {
                // Seconds become nanoseconds, and the row's sequence within that second is added.
                // Two rows with First "10" get 10_000_000_000 and 10_000_000_001, and a following
                // row with "11" resets the count to give 11_000_000_000. A non-numeric value
                // throws NumberFormatException out of process.
                long id = TimeUnit.SECONDS.toNanos(Long.valueOf(firstField.toString()));

                if (id != lastPeriod) {
                    lastPeriod = id;
                    seqNum = 0;
                }

                id += seqNum++;

                dmBuilder.setField(eventID, id);
            }

            m_queue.push(new EventElement(0, null, dmBuilder.build(), false));
        }
    }
}
