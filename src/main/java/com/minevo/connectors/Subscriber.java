/*
 * Sends one request built by ApplianceConnection and feeds the response status, content type and
 * body chunks to a Receiver, which throws on a bad status or type before any body is read. The
 * client is closed in every case.
 */
package com.minevo.connectors;

import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.zookeeper.common.IOUtils;

public class Subscriber {
    private final ApplianceConnection applianceConnection;

  Subscriber(ApplianceConnection applianceConnection, Receiver receiver) throws Exception {
    this.applianceConnection = applianceConnection;
    m_receiver = receiver;
  }

  public void post(final String xml) throws Exception {
    HttpPost post = applianceConnection.buildMTOMPost(xml);
    CloseableHttpClient client = applianceConnection.buildHttpClient();

    try {
      HttpResponse response = client.execute(post);
      m_receiver.processHeader(response.getStatusLine());
      m_receiver.processHeader(ContentType.get(response.getEntity()));
      InputStream stream = response.getEntity().getContent();
      byte[] buffer = new byte[4096];
      int length = stream.read(buffer);
      // read returns -1 at the end of the stream; stop is seen only between reads, so a read
      // blocked on the network still finishes first.
      while (!m_closed && length > 0) {
        m_receiver.processBody(buffer, length);
        length = stream.read(buffer);
      }
    } finally {
      IOUtils.closeStream(client);
    }
  }

  public void stop() {
    m_closed = true;
  }

  private volatile boolean m_closed = false;
  private final Receiver m_receiver;
}
