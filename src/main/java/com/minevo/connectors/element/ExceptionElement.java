/*
 * Carries an exception through the stream; processing logs its message at warn level and then
 * rethrows it wrapped in a RuntimeException, so process never returns normally or publishes
 * anything.
 */
package com.minevo.connectors.element;

import com.minevo.connectors.Appliance;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ExceptionElement extends StreamElement {

  public ExceptionElement(Exception e) {
    m_exception = e;
  }

  @Override
  public String name() {
    return "TypeException";
  }

  @Override
  public boolean process(Appliance appliance) throws Exception {
    m_logger.warn(m_exception.getMessage());
    throw new RuntimeException(m_exception);
  }

  @Override
  public Type type() {
    return Type.TypeException;
  }

  private final Exception m_exception;
  private static Logger m_logger = LogManager.getLogger();
}
