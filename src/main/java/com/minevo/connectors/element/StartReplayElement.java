/*
 * Marks a replay start; processing publishes this element itself through the appliance and returns
 * the publish result.
 */
package com.minevo.connectors.element;

import com.minevo.connectors.Appliance;

public class StartReplayElement extends StreamElement {
  @Override
  public String name() {
    return "StartReply";
  }

  @Override
  public boolean process(Appliance appliance) throws Exception {
    return appliance.publish(this);
  }

  @Override
  public Type type() {
    return Type.TypeStartReplay;
  }

}
