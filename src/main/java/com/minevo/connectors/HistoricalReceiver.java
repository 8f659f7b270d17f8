/*
 * Parses each incoming buffer into a stream element, flagged by whether the queue is historical,
 * and pushes it onto the queue; initialise ignores its buffer.
 */
package com.minevo.connectors;

import com.minevo.connectors.element.StreamElement;

import java.nio.ByteBuffer;

/*
 * Class which handles standard processing and hands off to the queue
 */
class HistoricalReceiver extends Receiver {

    //========================================= Constructors ====================================================
    public HistoricalReceiver(Appliance appliance, Queue queue) {
        super(appliance, queue);
    }

    //============================ Public interface overridden methods ============================================
    @Override
    public void initialise(ByteBuffer buffer) throws Exception {
    }

    @Override
    public void process(ByteBuffer buffer) throws Exception  {
        // A null result means the buffer yielded nothing to queue.
        StreamElement element = m_parser.parse(buffer, m_queue.isHistorical());

        if (null!=element) {
            // A refused push stops this receiver.
            if (!m_queue.push(element)) {
                stop();
            }
        }
    }
}
