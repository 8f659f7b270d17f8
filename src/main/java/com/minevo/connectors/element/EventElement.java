/*
 * Carries one event with its id, header, event message and historical flag; processing hands all
 * four to the appliance and returns whatever publish reports.
 */
package com.minevo.connectors.element;

import com.minevo.connectors.Appliance;
import com.google.protobuf.Message;

public class EventElement extends StreamElement {
  public EventElement(long id, Message header, Message event, boolean isHistorical) {
    m_id = id;
    m_header = header;
    m_event = event;
    m_historical = isHistorical;
  }

  @Override
  public String name() {
    return "EventElement";
  }

  /**
   * A single event spans one id, so begin and end both return it.
   */
  @Override
  public long begin() {
    return m_id;
  }

  @Override
  public long end() {
    return m_id;
  }

  @Override
  public long id() {
    return m_id;
  }

  @Override
  public boolean process(Appliance appliance) throws Exception {
    return appliance.publish(m_id, m_header, m_event, m_historical);
  }

  @Override
  public Type type() {
    return Type.TypeEvent;
  }
}
