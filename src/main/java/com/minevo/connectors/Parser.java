/*
 * Loads a protobuf schema sent as a serialized FileDescriptorProto, resolves the descriptors of
 * the Event message, its header and its drop record, and hands the header, event and summary field
 * lists to the Connector. Each Event field becomes enabled, disabled, or the summary or overflow
 * row. parse then decodes each event against those descriptors. It reports feed drops to the
 * consumer listener, logs header warning flags at a limited rate, and builds a StreamElement.
 * Links builds URLs from header fields. initialise and parse are synchronized and share the
 * descriptor fields, which stay null until the first initialise.
 */
package com.minevo.connectors;

import com.minevo.connectors.element.EventElement;
import com.minevo.connectors.element.HeartbeatElement;
import com.minevo.connectors.element.StatusElement;
import com.minevo.connectors.element.StreamElement;
import com.minevo.connectors.element.SummaryTableElement;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.DescriptorProtos;
import com.google.protobuf.Descriptors;
import com.google.protobuf.DynamicMessage;
import com.google.protobuf.Message;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Parser {
	/**
	 * The allowed event types and suppressed field names come from the primary appliance's
	 * settings. All lists start empty and are filled by initialise.
	 */
	public Parser(Connector connector, boolean allowSchemaUpdates) {
		m_connector = connector;
		m_allowSchemaUpdates = allowSchemaUpdates;
		m_eventTypes = connector.m_settings.m_primary.m_cneSettings.m_eventTypes;
		m_suppressedFields = connector.m_settings.m_primary.m_cneSettings.m_suppressedFields;
		m_eventsDisabled = new ArrayList<>();
		m_eventsEnabled = new ArrayList<>();
		m_warnings = new ArrayList<>();
		m_headerFields = new ArrayList<>();
		m_eventsFields = new ArrayList<>();
		m_summaryFields = new ArrayList<>();
	}

	/**
	 * Returns whatever Connector.initialise returns. The schema is built with no dependencies, so
	 * a descriptor that imports other proto files fails to build. Every required type and field is
	 * looked up by name, and a missing one throws before any list reaches the connector.
	 */
	public synchronized long initialise(ByteBuffer buffer, Appliance appliance) throws Exception {
		DescriptorProtos.FileDescriptorProto descriptorProto = DescriptorProtos.FileDescriptorProto
				.parseFrom(CodedInputStream.newInstance(buffer));
		Descriptors.FileDescriptor schema = Descriptors.FileDescriptor.buildFrom(descriptorProto,
				new Descriptors.FileDescriptor[0]);

		// m_schema is null only before the first successful initialise, so this branch handles
		// each later appliance or reconnect.
		if (null != m_schema) {
			if (!m_allowSchemaUpdates) {
				// When updates are not allowed, only the file's full name is compared. A matching
				// name is accepted even if the new schema's contents differ.
				if ((m_schema.getFullName() != null) && (!m_schema.getFullName().equals(schema.getFullName())))
					throw new Exception(
							"Schema mismatch between appliances: " + m_schema.getFullName() + " != " + schema.getFullName());
				// Passes the connector the lists built by the earlier call; the new schema is not
				// stored.
				return m_connector.initialise(m_headerFields, m_eventsFields, m_summaryFields, appliance);
			}

			// The lists and descriptors are rebuilt from scratch below; without clearing, a schema
			// update would append duplicate fields or keep those that the new schema lacks.
			m_eventsDisabled.clear();
			m_eventsEnabled.clear();
			m_warnings.clear();
			m_headerFields.clear();
			m_eventsFields.clear();
			m_summaryFields.clear();
			// Cleared so that a summary or overflow row, or a header field, that the new schema
			// lacks does not keep pointing at the old descriptor.
			m_summaries = m_overflow = null;
			m_eventId = m_eventName = m_warnIncompleteHistory = m_channelId = m_channelDir = m_classId = m_timestamp = m_packetId = m_messageOffset = null;
		}
		m_schema = schema;

		// Looks up a top-level message of this file by its simple name.
		m_event = m_schema.findMessageTypeByName("Event");
		if (null == m_event)
			throw new Exception("minevo.Event message type not defined");
		m_header = m_event.findFieldByName("header");
		if (null == m_header)
			throw new Exception("minevo.Event.header field not defined");
		m_drop = m_event.findFieldByName("drop");
		if (null == m_drop)
			throw new Exception("minevo.Event.drop field not defined");
		// The drop field's message type must carry the three counters read by parse.
		m_dropEventsCountField = m_drop.getMessageType().findFieldByName("droppedEventCount");
		if (null == m_dropEventsCountField)
			throw new Exception("minevo.Event.FeedDrop.droppedEventCount field not defined");
		m_firstDroppedEventId = m_drop.getMessageType().findFieldByName("firstDroppedEventId");
		if (null == m_firstDroppedEventId)
			throw new Exception("minevo.Event.FeedDrop.firstDroppedEventId field not defined");
		m_lastDroppedEventId = m_drop.getMessageType().findFieldByName("lastDroppedEventId");
		if (null == m_lastDroppedEventId)
			throw new Exception("minevo.Event.FeedDrop.lastDroppedEventId field not defined");

		// Every Event field must be a message. A field whose type is minevo.EventHeader is
		// skipped. The two summary row fields are kept aside, and any other field, including drop,
		// is enabled when m_eventTypes is empty or names its message type's simple name. For
		// example, with m_eventTypes {"X"}, a field of type X is enabled and one of type Y is
		// disabled.
		for (Descriptors.FieldDescriptor field : m_event.getFields()) {
			// Event fields
			if (field.getType() != Descriptors.FieldDescriptor.Type.MESSAGE)
				throw new Exception(field.getFullName() + ": invalid event field");

			if (field.getMessageType().getFullName().equals("minevo.EventHeader"))
				continue;
			else if (field.getFullName().equals("minevo.Event.summaryTableRow"))
				m_summaries = field;
			else if (field.getFullName().equals("minevo.Event.summaryTableOverflowRow"))
				m_overflow = field;
			else if (m_eventTypes.isEmpty() || m_eventTypes.contains(field.getMessageType().getName()))
				m_eventsEnabled.add(field);
			else
				m_eventsDisabled.add(field);
		}

		// Each known header field is kept by name. Any other name starting with "warn" must be a
		// bool and joins m_warnings; warnIncompleteHistory matches first, so it never becomes a
		// logged warning. Fields that match nothing still fall through to the header list.
		for (Descriptors.FieldDescriptor field : m_header.getMessageType().getFields()) {
			if (field.getName().equals("eventID"))
				m_eventId = field;
			else if (field.getName().equals("eventName"))
				m_eventName = field;
			else if (field.getName().equals("warnIncompleteHistory"))
				m_warnIncompleteHistory = field;
			else if (field.getName().equals("channelID"))
				m_channelId = field;
			else if (field.getName().equals("channelDir"))
				m_channelDir = field;
			else if (field.getName().equals("classID"))
				m_classId = field;
			else if (field.getName().equals("timestamp"))
				m_timestamp = field;
			else if (field.getName().equals("packetID"))
				m_packetId = field;
			else if (field.getName().equals("messageOffset"))
				m_messageOffset = field;
			else if (field.getName().startsWith("warn"))
				if (field.getType() == Descriptors.FieldDescriptor.Type.BOOL)
					m_warnings.add(field);
				else
					throw new Exception(field.getFullName() + ": unexpected type");

			// Suppression only removes a field from the list given to the connector. The
			// descriptors kept above stay set, so parse and Links can still read a suppressed
			// field.
			if ((null != m_suppressedFields && m_suppressedFields.contains(field.getName()))
					|| field.getName().equals(MAX_CLOCK_ADJUSTMENTS))
				continue;

			m_headerFields.add(field);
		}

		// These checks run after the loop, so the header fields may appear in any order.
		if (null == m_eventId)
			throw new Exception("minevo.EventHeader.eventID field not defined");
		if (null == m_eventName)
			throw new Exception("minevo.EventHeader.eventName field not defined");
		if (null == m_warnIncompleteHistory)
			throw new Exception("minevo.EventHeader.warnIncompleteHistory field not defined");
		if (null == m_channelId)
			throw new Exception("minevo.EventHeader.channelID field not defined");
		if (null == m_channelDir)
			throw new Exception("minevo.EventHeader.channelDir field not defined");
		if (null == m_classId)
			throw new Exception("minevo.EventHeader.classID field not defined");
		if (null == m_timestamp)
			throw new Exception("minevo.EventHeader.timestamp field not defined");
		if (null == m_packetId)
			throw new Exception("minevo.EventHeader.packetID field not defined");
		if (null == m_messageOffset)
			throw new Exception("minevo.EventHeader.messageOffset field not defined");

		// One Connector.Event per enabled field, in the schema's field order.
		for (Descriptors.FieldDescriptor eventsEnabled : m_eventsEnabled)
			m_eventsFields.add(new Connector.Event(eventsEnabled.getMessageType()));

		// The same suppressed names filter each event type's own fields.
		for (Connector.Event e : m_eventsFields)
			for (Descriptors.FieldDescriptor field : e.descriptor.getFields())
				if (m_suppressedFields == null || !m_suppressedFields.contains(field.getName()))
					e.fields.add(field);

		// Summary row fields are passed on without suppression filtering.
		if (m_summaries != null)
			for (Descriptors.FieldDescriptor field : m_summaries.getMessageType().getFields())
				m_summaryFields.add(field);

		return m_connector.initialise(m_headerFields, m_eventsFields, m_summaryFields, appliance);
	}

	/**
	 * Synchronized with initialise, whose descriptors it reads, and with the other appliance's
	 * parse; it must not run before the first initialise. A message without a header throws
	 * IllegalArgumentException.
	 */
	public synchronized StreamElement parse(ByteBuffer buffer, boolean isHistorical) throws IOException {
		// Malformed bytes make the protobuf parser throw an IOException subtype.
		Message event = DynamicMessage.parseFrom(m_event, CodedInputStream.newInstance(buffer));
		if (!event.hasField(m_header))
			throw new IllegalArgumentException("minevo.Event.header field not present");

		// A drop is reported and logged, and then the same message is still turned into an
		// element.
		if (event.hasField(m_drop)) {
			Message drop = (Message) event.getField(m_drop);
			// getField returns the default for an unset scalar, so these casts get a number even
			// when the counter is missing.
			Number droppedEventCount  = (Number)drop.getField(m_dropEventsCountField);
			Number firstDroppedEventId  = (Number)drop.getField(m_firstDroppedEventId);
			Number lastDroppedEventId  = (Number)drop.getField(m_lastDroppedEventId);

			Listeners.FeedDrop feedDrop = new Listeners.FeedDrop(droppedEventCount.longValue(),
					firstDroppedEventId.longValue(), lastDroppedEventId.longValue());
			m_connector.getListeners().getConsumerListener().eventsDropped(feedDrop);

			if (m_logger.isWarnEnabled()) {
				m_logger.warn("Events dropped: " + droppedEventCount);
			}
		}

		// Header
		Message header = (Message) event.getField(m_header);

		// Warnings
		parseWarnings(header);

		// Event fields
		Message fields = null;
		// The first enabled event field present wins, and fields of type minevo.FullMessage are
		// skipped. A message that carries only a disabled type leaves fields null.
		for (Descriptors.FieldDescriptor eventsEnabled : m_eventsEnabled) {
			// fields stays null when no enabled type is present, and streamElement then falls back
			// to the event name.
			if (event.hasField(eventsEnabled) && !eventsEnabled.getMessageType().getFullName().equals(FULL_MESSAGE_NAME)) {
				fields = (Message) event.getField(eventsEnabled);
				break;
			}
		}

		// Create element
		return streamElement(event, header, fields, isHistorical);
	}

	/**
	 * Each call builds a new Links from the appliance's current settings. The header descriptors
	 * it reads are the parser's fields at call time.
	 */
	public Connector.Links links(Appliance appliance) {
		return new Links(appliance);
	}

	/**
	 * Returns at once when warn logging is off, so the tracker is only touched when a message
	 * could be logged. The set flags are joined in schema order. For example, warnX and warnY both
	 * true give "warnX warnY".
	 */
	protected void parseWarnings(Message header) {
		if (!m_logger.isWarnEnabled()) {
			return;
		}

		final StringBuilder measurementWarnings = new StringBuilder();
		final String SEPARATOR = " ";
		for (Descriptors.FieldDescriptor warning : m_warnings) {
			if (header.hasField(warning)) {
				// A flag that is present but false is not reported.
				if ((boolean) header.getField(warning)) {
					measurementWarnings.append(warning.getName());
					measurementWarnings.append(SEPARATOR);
				}
			}
		}

		// remove the last space
		if (measurementWarnings.length() > 0) {
			// Drops the separator that followed the last name.
			measurementWarnings.deleteCharAt(measurementWarnings.length() - 1);
			String msg = Log.Message("measurement warnings reported: ", measurementWarnings.toString());
			// only log the warning if the warningTracker doesn't contains (aka a new informs has been received) or
			// the last logging time is greater than WARN PERIOD (to avoid logging many times the same message)
			if (!m_warningTracker.containsKey(msg) ||
					(m_warningTracker.get(msg) + WARN_PERIOD_MS) < System.currentTimeMillis()) {
				// The timestamp is updated only when the message is logged, so identical text is
				// logged at most once per WARN_PERIOD_MS (300000 ms by default).
				m_logger.warn(msg);
				m_warningTracker.put(msg, System.currentTimeMillis());
			}
		}

		// remove elements in case the warning size > 20
		if (m_warningTracker.size() > 20) {
			// Pruning starts only above 20 entries and removes only expired ones, so the map can
			// stay above 20 while all its entries are recent.
			Iterator<Map.Entry<String,Long>> iter = m_warningTracker.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String,Long> entry = iter.next();

				// remove the item once its warn period has expired
				if ((entry.getValue() + WARN_PERIOD_MS) < System.currentTimeMillis()) {
					// The iterator's remove is required here; removing through the map while
					// iterating would throw ConcurrentModificationException.
					iter.remove();
				}
			}
		}
	}

	/**
	 * The chosen event fields take precedence. Otherwise the header's eventName selects a summary
	 * table, heartbeat or historical status element, and any other name returns null. The eventID
	 * field must be a 64-bit integer type, because protobuf hands those back as Long.
	 */
	StreamElement streamElement(Message event, Message header, Message fields, boolean isHistorical) {
		long eventId = (Long) header.getField(m_eventId);
		String eventName = header.getField(m_eventName).toString();

		if (fields != null) {
			return new EventElement(eventId, header, fields, isHistorical);
		} else if (eventName.equals("Summary Table")) {
			// summaryTableRow is read as a repeated field, giving a List of row messages that may
			// be empty.
			@SuppressWarnings("unchecked") List<Message> summaries = (List<Message>) event.getField(m_summaries);
			Message overflow = null;
			if (event.hasField(m_overflow))
				overflow = (Message) event.getField(m_overflow);

			return new SummaryTableElement(header, summaries, overflow);
		} else if (eventName.equals("Heartbeat"))
			return new HeartbeatElement(eventId, header);
		else if (eventName.equals("HistoricalStatus")) {
			// A HistoricalStatus without the flag is treated as incomplete history.
			boolean warnIncompleteHistory = true;
			if (header.hasField(m_warnIncompleteHistory))
				warnIncompleteHistory = (boolean) header.getField(m_warnIncompleteHistory);

			return new StatusElement(warnIncompleteHistory);
		}

		return null;
	}

	/**
	 * Captures host, stream name and scheme once per appliance. The header field descriptors it
	 * uses come from the enclosing parser.
	 */
	private class Links extends Connector.Links {
		Links(Appliance appliance) {
			m_host = appliance.settings().m_host;
			m_streamName = appliance.settings().m_cneSettings.m_streamName;
			// The encryption setting alone decides between https and http.
			if (appliance.settings().m_encryption)
				m_authMode = "https://";
			else
				m_authMode = "http://";
		}

		@Override
		public String event(Message header) throws Exception {
			if (!header.hasField(m_eventId) || !header.hasField(m_timestamp))
				return "";

			StringBuilder builder = new StringBuilder();
			builder.append(m_authMode);
			builder.append(URLEncoder.encode(m_host, "UTF-8"));
			builder.append("/fi?f=");
			builder.append(URLEncoder.encode(m_streamName, "UTF-8"));
			builder.append("&e=");
			builder.append(header.getField(m_eventId));
			builder.append("&t=");
			builder.append(header.getField(m_timestamp));

			return builder.toString();
		}

		@Override
		public String message(Message header) throws Exception {
			// All six fields are needed, and the result is an empty string if any is unset.
			if (!header.hasField(m_channelId) || !header.hasField(m_channelDir) || !header.hasField(m_classId)
					|| !header.hasField(m_timestamp) || !header.hasField(m_packetId) || !header.hasField(m_messageOffset))
				return "";

			StringBuilder builder = new StringBuilder();
			builder.append(m_authMode);
			builder.append(URLEncoder.encode(m_host, "UTF-8"));
			builder.append("/fi?f=");
			builder.append(URLEncoder.encode(m_streamName, "UTF-8"));
			builder.append("&ch=");
			// channelID and classID are cast to String, so the schema must declare them as
			// strings.
			builder.append(URLEncoder.encode((String) header.getField(m_channelId), "UTF-8"));
			builder.append("&cl=");
			builder.append(URLEncoder.encode((String) header.getField(m_classId), "UTF-8"));
			builder.append("&d=");
			// Only a Boolean true maps to "primary"; false maps to "secondary".
			builder.append(header.getField(m_channelDir).equals(true) ? "primary" : "secondary");
			builder.append("&t=");
			builder.append(header.getField(m_timestamp));
			builder.append("&p=");
			builder.append(header.getField(m_packetId));
			builder.append("&m=");
			builder.append(header.getField(m_messageOffset));

			return builder.toString();
		}

		private final String m_host;
		private final String m_streamName;
		private final String m_authMode;
	}

	private final Connector m_connector;
	private final boolean m_allowSchemaUpdates;
	/**
	 * An empty set enables every event type.
	 */
	private final Set<String> m_eventTypes;
	private final Set<String> m_suppressedFields;
	/**
	 * Bool header flags whose names start with "warn", other than warnIncompleteHistory.
	 */
	private final List<Descriptors.FieldDescriptor> m_warnings;
	private final List<Descriptors.FieldDescriptor> m_eventsEnabled;
	private final List<Descriptors.FieldDescriptor> m_eventsDisabled;
	private final List<Descriptors.FieldDescriptor> m_headerFields;
	/**
	 * One entry per enabled event type, holding its descriptor and its unsuppressed fields.
	 */
	private final List<Connector.Event> m_eventsFields;
	private final List<Descriptors.FieldDescriptor> m_summaryFields;

	/**
	 * Null until the first initialise; later calls compare against or replace it.
	 */
	private Descriptors.FileDescriptor m_schema;
	private Descriptors.Descriptor m_event;
	private Descriptors.FieldDescriptor m_header;
	private Descriptors.FieldDescriptor m_drop;
	private Descriptors.FieldDescriptor m_dropEventsCountField;
	private Descriptors.FieldDescriptor m_firstDroppedEventId;
	private Descriptors.FieldDescriptor m_lastDroppedEventId;
	private Descriptors.FieldDescriptor m_summaries;
	private Descriptors.FieldDescriptor m_overflow;

	private Descriptors.FieldDescriptor m_eventName;
	private Descriptors.FieldDescriptor m_warnIncompleteHistory;
	private Descriptors.FieldDescriptor m_eventId;
	private Descriptors.FieldDescriptor m_channelId;
	private Descriptors.FieldDescriptor m_channelDir;
	private Descriptors.FieldDescriptor m_classId;
	private Descriptors.FieldDescriptor m_timestamp;
	private Descriptors.FieldDescriptor m_packetId;
	private Descriptors.FieldDescriptor m_messageOffset;

	/**
	 * Header field never passed to the connector, whatever the suppression settings.
	 */
	private static final String MAX_CLOCK_ADJUSTMENTS = "maximumClockAdjustments";

	/**
	 * Event types with this full name are never chosen as an event's fields in parse.
	 */
	private static final String FULL_MESSAGE_NAME = "minevo.FullMessage";

	/**
	 * Keyed by the full warning text; only parse uses it.
	 */
	private Map<String,Long> m_warningTracker = new HashMap<String, Long>();
	/**
	 * Read once when the class loads. A non-numeric MSG_WARN_INTERVAL_SECS makes Long.parseLong
	 * throw, so the class fails to initialise.
	 */
	private static final long WARN_PERIOD_MS = TimeUnit.SECONDS.toMillis(
			Long.parseLong(System.getProperty("MSG_WARN_INTERVAL_SECS", "300")));

	private static Logger m_logger = LogManager.getLogger();
}
