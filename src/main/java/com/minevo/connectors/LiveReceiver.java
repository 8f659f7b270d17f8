/*
 * Parses buffers like the historical path, but initialise first takes an id from the parser, and
 * the first element parsed after that is preceded by a ReplayElement spanning that id to the
 * element's own id.
 */
package com.minevo.connectors;

import com.minevo.connectors.element.ReplayElement;
import com.minevo.connectors.element.StreamElement;

import java.nio.ByteBuffer;

class LiveReceiver extends Receiver {

    public LiveReceiver(Appliance appliance, Queue queue) {
        super(appliance,queue);
    }

    @Override
    public void initialise(ByteBuffer buffer) throws Exception {
        m_id = m_parser.initialise(buffer,m_appliance);
    }

    @Override
    public void process(ByteBuffer buffer) throws Exception  {
        StreamElement element = m_parser.parse(buffer, m_queue.isHistorical());
        if (null!=element) {
            if (0L!=m_id) {
                if (!m_queue.push(new ReplayElement(m_id, element.id()))) {
                    stop();
                }
                // Cleared even if the push failed, so the replay element goes out at most once; a
                // zero id sends none.
                m_id = 0;
            }

            if (!m_queue.push(element)) {
                stop();
            }
        }
    }

    private long m_id;
}
