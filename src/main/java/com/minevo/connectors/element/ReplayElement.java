package com.minevo.connectors.element;

import com.minevo.connectors.Appliance;
import com.minevo.connectors.Listeners;
import com.minevo.connectors.Log;
import com.minevo.connectors.Producer;
import com.minevo.connectors.Queue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Replays ids m_begin to m_end by running Producer threads that fill a private historical queue,
 * then publishing each event popped from it.
 */
public class ReplayElement extends StreamElement {
  public ReplayElement(long begin, long end) {
    m_begin = begin;
    m_end = end;
  }

  @Override
  public String name() {
    return "ReplayElement";
  }

  @Override
  public long begin() {
    return m_begin;
  }

  @Override
  public long end() {
    return m_end;
  }

  /**
   * Producer thread failures are only logged; they do not stop the replay loop.
   */
  final Thread.UncaughtExceptionHandler handler = new Thread.UncaughtExceptionHandler() {
    @Override
    public void uncaughtException(Thread th, Throwable ex) {
      m_logger.error(ex.getMessage());
    }
  };

  @Override
  public boolean process(Appliance appliance) throws Exception {
    // A non-positive queue size disables replay entirely; not even the StartReplay element is
    // published.
    if (appliance.settings().m_cneSettings.m_historicalQueueSize <= 0) {
      m_logger.info("Skipping replay since the historical queue is disabled");
      return true;
    }
    Listeners.ReplayListener replayListener = appliance.connector().getListeners().getReplayListener();
    Queue queue = new Queue("historical " + appliance.settings().m_host, appliance.settings().m_cneSettings.m_historicalQueueSize, Queue.Type.Historical);
    long counter = 0;
    long timeout = 0;
    Producer p = null;
    Thread r = null;
    try {
      queue.start();
      long id = m_begin;
      long begin;
      boolean complete = false;
      boolean firstElement = true;
      StreamElement element;
      StreamElement start = new StartReplayElement();
      // Published before any producer starts, so consumers see the start before historical events.
      start.process(appliance);
      while (false == complete) {
        begin = id;
        if (null != p) {
          // A round that ended early leaves its producer running or its elements queued: the last
          // producer is stopped with its queue, so that none of them reach this round.
          r.interrupt();
          p.stop();
          queue = new Queue(queue.name(), appliance.settings().m_cneSettings.m_historicalQueueSize, Queue.Type.Historical);
          queue.start();
        }
        p = new Producer(appliance, queue, begin, m_end);
        // Start a producer requesting a replay from the given begin message to the given end message
        //
        r = new Thread(p);
        r.setUncaughtExceptionHandler(handler);
        r.start();
        // The first element of each round must be a status element; complete() on any other type
        // throws UnsupportedOperationException.
        complete = queue.pop().complete();
        if (complete) {
          m_logger.info(Log.Message(appliance.settings().m_host + ": replying events from " + m_begin + " to " + m_end));
        } else {
          m_logger.info(Log.Message(appliance.settings().m_host + ": requesting reply from " + m_begin + " to " + m_end));
        }
        boolean process = true;
        while (process) {
          element = null;
          try {
            element = queue.pop();
          } catch (InterruptedException e) {
            // Interrupted pops are retried rather than ending the round.
            continue;
          }
          
          switch (element.type()) {
          case TypeHeartbeat:
          case TypeDrop:
          case TypeReplay:
          case TypeStatus:
          case TypeStartReplay:
          case TypeSummaryTable:
            // Only events, terminators and exceptions are expected on the historical queue
            //
            throw new Exception("unexpected historical queue element type: " + element.name());

          case TypeTerminator:
            process = false;
            break;

          // Falls through to the process call below, which rethrows the wrapped exception.
          case TypeException:
            break;

          case TypeEvent:
            // If this is the first replay element and it not the requested begin id, then some events have fallen off of the historical queue
            //
            if (true == firstElement) {
              if (element.id() != m_begin) replayListener.historicalReplayGap(m_begin, element.id());
              firstElement = false;
            }
            // Replay elements skip events with matching begin and end ids
            //
            if (element.id() != begin && element.id() != m_end) {
              if (false == element.process(appliance)) {
                process = false;
              } else {
                ++counter;
              }
            }
            // Tracks the last event seen, published or not, as the next round's begin.
            id = element.id();
            continue;

          default:
            continue;
          }
          // Terminators and exceptions are processed here
          //
          if (false == element.process(appliance)) process = false;
        }

        // Set the time period for which we are willing to wait while historical events replay
        //
        if (id != begin) {
          // Only a round that advanced resets the deadline to now plus 300000 ms; timeout starts
          // at 0, so a first round with no events expires at once.
          timeout = System.currentTimeMillis() + 300000; // 5 mins
        }
        boolean expired = timeout <= System.currentTimeMillis();

        // If the replay is incomplete and has not timed out, send a replay request for the remaining events
        //
        if (false == complete && id < m_end && false == expired) {
          m_logger.info(Log.Message(appliance.settings().m_host + ": replying in progress"));
          Thread.sleep(10);
          continue;
        }

        // Every exit from the outer loop reports messagesReplayed, with whether the end id was reached.
        complete = true;
        m_logger.info(Log.Message(appliance.settings().m_host + ": replay complete: processed " + counter + " events"));
        replayListener.messagesReplayed(m_begin, m_end, counter, id >= m_end);
      }
      queue.stop();
      p.stop();
      // No event arrived at all, which is reported as a gap ending at 0.
      if (true == firstElement) {
        replayListener.historicalReplayGap(m_begin, 0);
      }
    } catch (Exception e) {
      // Publish a terminator before rethrowing
      //
      new TerminatorElement().process(appliance);
      queue.stop();
      if (null != p) p.stop();
      throw e;
    }
    return true;
  }

  @Override
  public Type type() {
    return Type.TypeReplay;
  }

  private static Logger m_logger = LogManager.getLogger();
}
