/*
 * Carries a heartbeat id and header, leaving m_event null and m_historical false from the base
 * defaults; processing publishes them only when heartbeats are enabled in the appliance settings.
 */
package com.minevo.connectors.element;

import com.minevo.connectors.Appliance;
import com.google.protobuf.Message;

public class HeartbeatElement extends StreamElement {
  public HeartbeatElement(long id, Message header) {
    m_id = id;
    m_header = header;
  }

  @Override
  public String name() {
    return "HeartbeatElement";
  }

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
    // With heartbeats disabled the element counts as handled, returning true without publishing.
    if (false == appliance.settings().m_cneSettings.m_heartbeats) return true;
    return appliance.publish(m_id, m_header, m_event, m_historical);
  }

  @Override
  public Type type() {
    return Type.TypeHeartbeat;
  }
}
