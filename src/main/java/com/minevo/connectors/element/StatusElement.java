/*
 * Carries a completion flag for a historical request; complete() returns it, and processing does
 * nothing but return true.
 */
package com.minevo.connectors.element;

import com.minevo.connectors.Appliance;

public class StatusElement extends StreamElement {
  public StatusElement(Boolean complete) {
    // Unboxing into the primitive field throws NullPointerException for a null argument.
    m_complete = complete;
  }

  @Override
  public String name() {
    return "StatusElement";
  }

  @Override
  public long id() {
    return m_id;
  }

  @Override
  public boolean complete() {
    return m_complete;
  }

  @Override
  public boolean process(Appliance appliance) throws Exception {
    return true;
  }

  @Override
  public Type type() {
    return Type.TypeStatus;
  }

}
