package com.minevo.connectors;

import com.minevo.connectors.element.StreamElement;

/**
 * Holds one consumer listener and one replay listener. Both start as no-op defaults and the
 * setters reject null, so the getters never return null.
 */
public class Listeners {

    //========================================= Public interface =================================================

    public static class FeedDrop {
        /**
         * Immutable; all three values are fixed at construction.
         */
        private final long droppedEventCount;
        private final long firstDroppedEventId;
        private final long lastDroppedEventId;

        public FeedDrop(final long droppedEventCount, final long firstDroppedEventId, final long lastDroppedEventId) {
            this.droppedEventCount = droppedEventCount;
            this.firstDroppedEventId = firstDroppedEventId;
            this.lastDroppedEventId = lastDroppedEventId;
        }

        public long getDroppedEventCount() {
            return droppedEventCount;
        }

        public long getFirstDroppedEventId() {
            return firstDroppedEventId;
        }

        public long getLastDroppedEventId() {
            return lastDroppedEventId;
        }

    }

    /**
     * Interface for notification on historical messages.
     */
    public interface ReplayListener {
        /**
         * Called when a sequences of replayed (historical) messages have been processed by the connector.
         * @param begin If the connector has assumed that the first received message ends a sequences of started at this identifier
         * @param end The last identifier of the replayed (historical) sequences which has been consumed.
         * @param messages The number of messages actually received (which corresponds to the interval begin<=id<=end
         * @param last Indicator if this has provided up to the current moment in time.
         */
        public void messagesReplayed(long begin, long end, long messages, boolean last);

        /**
         * Called when a gap has been found between historical replay messages.
         * @param lastReceived For the previous set of historical messages, the last message identifier received.
         * @param firstReceived The first of the next sequence of historical messages currently available on the device.
         */
        public void historicalReplayGap(long lastReceived, long firstReceived);
    }

    /**
     * Interface for notification on messages are being processed and handed off to the Connector.
     */
    public interface ConsumerListener {
        /***
         * Called before the StreamElement is about to be processed.
         * @param element The element to be consumed.
         * @return Indication of whether processing should continue; the element is processed only if this returns true.
         */
        boolean beforeConsume(StreamElement element);

        /**
         * Called after processing has completed.
         * @param success Indication of user processing of the element.
         * @param element The element to be consumes.
         */
        void afterConsume(boolean success, StreamElement element);

        /**
         * Called after the as the processing is about to continue. This represents a potentially significant gap in the incoming
         * events between the ids passed in.
         * @param feedDrop encoded details of the dropped events
         */
        void eventsDropped(FeedDrop feedDrop);
    }

    //========================================= Accessors =================================================

    public ConsumerListener getConsumerListener() {
        return m_consumerListener;
    }

    /**
     * Consumer reads the listener in its constructor, so a listener set later does not reach
     * consumers that already exist.
     */
    public void setConsumerListener(ConsumerListener listener) {
        // Consumer calls the listener without a null check, so null is refused here.
        if (null==listener) {
            throw new IllegalArgumentException("Cannot have a null listener");
        }
        m_consumerListener = listener;
    }

    public ReplayListener getReplayListener() {
        return m_replayListener;
    }

    public void setReplayListener(ReplayListener listener) {
        if (null==listener) {
            throw new IllegalArgumentException("Cannot have a null listener");
        }
        m_replayListener = listener;
    }

    //=========================================  Private data =================================================
    private ConsumerListener m_consumerListener =  new ConsumerListener() {
        @Override
        public boolean beforeConsume(StreamElement element) {
            return true;
        }

        public void afterConsume(boolean success, StreamElement element) {
                   // do nothing
        }

        @Override
        public void eventsDropped(final FeedDrop feedDrop) {
            // do nothing
        }
    };

    /**
     * The default ignores all replay and gap notifications.
     */
    private ReplayListener m_replayListener =  new ReplayListener() {
        @Override
        public void messagesReplayed(long begin, long end, long messages, boolean last) {
            // do nothing
        }

        public void historicalReplayGap(long lastReceived, long firstReceived) {
                   // do nothing
        }
    };
}
