/*
 * Defines the common shape of stream elements: each subclass names itself, reports its Type and
 * processes itself against an appliance, where returning false ends a replay's processing loop.
 * Subclass constructors fill the shared fields; the id and status accessors throw unless a
 * subclass overrides them.
 */
package com.minevo.connectors.element;

import com.minevo.connectors.Appliance;
import com.google.protobuf.Message;

public abstract class StreamElement {

  public enum Type {
    TypeHeartbeat,
    TypeDrop,
    TypeEvent,
    TypeReplay,
    TypeStartReplay,
    TypeStatus,
    TypeTerminator,
    TypeException,
    TypeSummaryTable
  }

  public abstract String name();
  public abstract boolean process(Appliance appliance) throws Exception;
  public abstract Type type();

  /**
   * Subclasses without begin, end, id or completion data inherit these defaults, which throw
   * UnsupportedOperationException naming the element.
   */
  public long begin() {
    throw new UnsupportedOperationException(name() + ": begin id not present");
  }

  public long end() {
    throw new UnsupportedOperationException(name() + ": end id not present");
  }

  public long id() {
    throw new UnsupportedOperationException(name() + ": id not present");
  }

  public boolean complete() {
    throw new UnsupportedOperationException(name() + ": historical status message not present");
  }

  public Message getHeader() {
    return m_header;
  }

  public Message getEvent() {
    return m_event;
  }

  public boolean isHistorical() {return m_historical;}

  protected long m_id;
  protected long m_begin;
  protected long m_end;
  protected boolean m_complete;
  protected Message m_header;
  protected Message m_event;
  protected boolean m_historical = false;
}
