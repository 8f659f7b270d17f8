/*
 * Carries a header, a list of summary messages and an overflow message; processing passes all
 * three to the appliance's matching publish overload and returns its result. The list reference is
 * stored as given, not copied.
 */
package com.minevo.connectors.element;

import com.minevo.connectors.Appliance;
import com.google.protobuf.Message;

import java.util.List;

public class SummaryTableElement extends StreamElement {
  public SummaryTableElement(Message header, List<Message> summaries, Message overflow) {
    m_header = header;
    m_summaries = summaries;
    m_overflow = overflow;
  }

  @Override
  public String name() {
    return "SummaryTable";
  }

  @Override
  public boolean process(Appliance appliance) throws Exception {
    return appliance.publish(m_header, m_summaries, m_overflow);
  }

  @Override
  public Type type() {
    return Type.TypeSummaryTable;
  }

  private List<Message> m_summaries;
  private Message m_overflow;
}
