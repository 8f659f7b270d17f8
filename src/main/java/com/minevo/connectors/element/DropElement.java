/*
 * Wraps a dropped header and event as a stream element that publishes nothing; processing only
 * reports success.
 */
package com.minevo.connectors.element;

import com.minevo.connectors.Appliance;
import com.google.protobuf.Message;

public class DropElement extends StreamElement {
  public DropElement(Message header, Message event) {
    m_header = header;
    m_event = event;
  }

  @Override
  public String name() {
    return "DropElement";
  }
  @Override
  public boolean process(Appliance appliance) throws Exception {
    // Returning true lets a caller keep going as though the element had been handled.
    return true;
  }

  @Override
  public Type type() {
    return Type.TypeDrop;
  }
}
