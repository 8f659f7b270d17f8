package com.minevo.connectors;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.minevo.connectors.element.TerminatorElement;

import org.junit.jupiter.api.Test;

class QueueTest
{
    @Test
    void refusesAnElementWhenInterruptedOnAFullQueue() throws Exception
    {
        Queue queue = new Queue("live", 1, Queue.Type.Live);
        queue.start();
        assertTrue(queue.push(new TerminatorElement()));
        Thread.currentThread().interrupt();
        assertFalse(queue.push(new TerminatorElement()));
        assertTrue(Thread.interrupted());
        queue.stop();
    }
}
