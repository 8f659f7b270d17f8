/*
 * Marks the end of a stream; processing publishes this element itself, and a replay stops reading
 * its queue on one.
 */
package com.minevo.connectors.element;

import com.minevo.connectors.Appliance;

public class TerminatorElement extends StreamElement {
  @Override
  public String name() {
    return "TerminatorElement";
  }

  @Override
  public boolean process(Appliance appliance) throws Exception {
    return appliance.publish(this);
  }

  @Override
  public Type type() {
    return Type.TypeTerminator;
  }
}
