/*
 * Parses a multipart/related HTTP response bit by bit as byte chunks arrive: the first part is XML
 * checked for a SOAP fault, and the second is either a stream of length-prefixed binary messages
 * or CSV lines. processHeader must be called for the status line and for the content type before
 * processBody, which throws if no boundary is set. processBuffer walks a state machine over the
 * bytes and returns how far it got, and processBody keeps the unconsumed tail in m_buffer for the
 * next chunk. Each extracted message goes to the subclass: the first to initialise and the rest to
 * process, until reset starts over.
 */
package com.minevo.connectors;

import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.entity.ContentType;
import org.apache.http.util.ByteArrayBuffer;
import org.dom4j.Document;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

public abstract class Receiver {    

    // Parsing state
    private enum State { Initial, XmlHeaders, XmlBody, BinaryHeaders, BinaryBody, CSVHeader, CSVBody };

    protected final Queue m_queue;
    protected final Parser m_parser;
    protected final Appliance m_appliance;
    /**
     * The state survives between processBody calls, so a delimiter split across chunks resumes in
     * the right state.
     */
    protected State m_state;

    /**
     * Holds bytes that have been received but not yet consumed, starting where processBuffer last
     * stopped.
     */
    private ByteArrayBuffer m_buffer;
    private byte[] m_blank;
    private byte[] m_boundary;
    private boolean m_initialised;
    private volatile boolean m_running;

    Receiver(Appliance appliance, Queue queue) {
        m_appliance = appliance;
        m_queue = queue;
        m_parser = appliance.parser();
        m_state = State.Initial;
        m_buffer = new ByteArrayBuffer(4096);
        m_initialised = false;
        m_running = true;
    }

    public boolean running() {
        return m_running;
    }

    public void reset() {
        m_initialised = false;
        m_state = State.Initial;
    }

    protected abstract void initialise(ByteBuffer buffer) throws Exception;

    protected abstract void process(ByteBuffer buffer) throws Exception;

    public void processHeader(StatusLine line) throws Exception {
        int status = line.getStatusCode();
        // A 500 is let through so its body is still parsed; processXml then turns a SOAP fault in
        // it into an exception.
        if (status != HttpStatus.SC_OK && status != HttpStatus.SC_INTERNAL_SERVER_ERROR) {
            throw new Exception("unexpected HTTP status: " + status + " " + line.getReasonPhrase());
        }
    }

    public void processHeader(ContentType type) throws Exception {
        String ENTITY_SEPARATOR = "\r\n\r\n";
        String MULTIPART_SEPARATOR = "--";
        if (!type.getMimeType().equals("multipart/related")) {
            throw new Exception("unexpected content type: " + type.getMimeType());
        }
        String boundary = type.getParameter("boundary");
        if (boundary == null) {
            throw new Exception("multipart boundary not defined");
        }
        // Retrieve required delimiters
        m_blank = ENTITY_SEPARATOR.getBytes("UTF-8");
        // A boundary "abc" gives the delimiter "--abc", and the closing "--abc--" also matches it.
        m_boundary = (MULTIPART_SEPARATOR + boundary).getBytes("UTF-8");
    }  

    public void processBody(byte[] data, int size) throws Exception {
        if (m_boundary == null) {
            throw new Exception("content type not defined");
        }
        // With nothing buffered, the caller's array is parsed directly and only the unconsumed
        // tail is copied, which is needed because Subscriber reuses its read array.
        if (m_buffer.isEmpty()) {
            int offset = processBuffer(data, size);
            m_buffer.append(data, offset, size - offset);
        }
        else {
            m_buffer.append(data, 0, size);
            // Otherwise the new chunk is appended and the whole buffer parsed, then the rest moves
            // to the front: a length of 10 with 6 consumed leaves 4 bytes at index 0.
            int offset = processBuffer(m_buffer.buffer(), m_buffer.length());
            System.arraycopy(m_buffer.buffer(), offset, m_buffer.buffer(), 0, m_buffer.length() - offset);
            m_buffer.setLength(m_buffer.length() - offset);
        }
    }

    protected void stop() {
        m_running = false;
    }

    /**
     * Returns the index of the first byte not yet consumed; each state returns as soon as its
     * delimiter or frame is not fully present, leaving i at the start of that incomplete piece.
     */
    private int processBuffer(byte[] data, int size) throws Exception {
        int i = 0;
        byte[] newLine = "\n".getBytes();
        while (true) {
            switch(m_state) {
            
                case Initial:
                    {
                        int j = search(data, i, size, m_boundary); 
                        if (j == -1) {
                            return i;
                        }
                        // Everything up to and including the first boundary is skipped, such as a
                        // preamble.
                        i = j + m_boundary.length;
                        m_state = State.XmlHeaders;
                    }
                    break;
                    
                case XmlHeaders:
                    {
                        int j = search(data, i, size, m_blank);
                        if (j == -1) {
                            return i;
                        }
                        i = j + m_blank.length;
                        m_state = State.XmlBody;
                    }
                    break;

                case XmlBody:
                    {
                        int j = search(data, i, size, m_boundary);
                        if (j == -1) {
                            return i;
                        }
                        // The XML part runs from after its headers up to the next boundary.
                        processXml(data, i, j-i);
                        i = j + m_boundary.length;
                        m_state = State.BinaryHeaders;
                    }
                    break;

                case BinaryHeaders:
                    {
                        int j = search(data, i, size, m_blank);
                        if (j == -1) {
                            return i;
                        }
                        String rawHeaders = new String(Arrays.copyOfRange(data, i, j), StandardCharsets.US_ASCII);
                        Map<String, String> headers = new HashMap<String, String>();
                        // Keys are lowercased and values trimmed, which drops the \r of CRLF line
                        // ends; lines with no colon, such as the rest of the boundary line, are
                        // ignored.
                        for (String header : rawHeaders.split("\n")) {
                            int idx = header.indexOf(":");
                            if (idx != -1) {
                                headers.put(header.substring(0, idx).toLowerCase(), header.substring(idx + 1, header.length()).trim());
                            }
                        }
                        // Only an exact text/csv value, in any case and with no parameters,
                        // selects CSV; anything else is read as binary frames.
                        boolean isCsv = "text/csv".equalsIgnoreCase(headers.get("content-type"));
                        i = j + m_blank.length;
                        m_state = isCsv ? State.CSVHeader : State.BinaryBody;
                    }
                    break;

                case BinaryBody:
                    {
                        if (i + 4 > size) {
                            return i;
                        }
                        // Each frame is a 4-byte big-endian length followed by that many bytes: 00
                        // 00 00 05 plus five bytes moves i on by 9. A frame that has only partly
                        // arrived is left for the next chunk.
                        int k = ByteBuffer.wrap(data, i, 4).getInt();
                        if (i + 4 + k > size) {
                            return i;
                        }
                        i += 4;
                        processMessage(data, i, k);
                        i += k;
                    }
                    break;
                    
                case CSVHeader:
                    {
                        int j = search(data, i, size, newLine);
                        if (j == -1) {
                            return i;
                        }
                        // Lines starting with # are skipped; the first other line is passed on as
                        // the first message and switches to CSVBody.
                        if (data[i] != '#') {
                            processMessage(data, i, j-i);
                            m_state = State.CSVBody;
                        }
                        i = j + newLine.length;
                    }
                    break;

                case CSVBody:
                    {
                        int j = search(data, i, size, newLine);
                        if (j == -1) {
                            return i;
                        }
                        // Empty lines are skipped.
                        if (j > i) {
                            processMessage(data, i, j-i);
                        }
                        i = j + newLine.length;
                    }
                    break;
            }
        }
    }

    private void processXml(byte[] data, int offset, int length) throws Exception {
        String xml = new String(data, offset, length, "UTF-8");
        // Reject DTDs so that no external entities are resolved
        SAXReader reader = new SAXReader();
        reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document document = reader.read(new StringReader(xml));
        // A faultstring in the envelope stops the stream, with its text as the exception message.
        Node node = document.selectSingleNode("/S:Envelope/S:Body/S:Fault/faultstring");
        if (node != null) {
            throw new Exception(node.getText());
        }
    }

    private void processMessage(byte[] data, int offset, int length) throws Exception {
        if (m_initialised) {
            // wrap shares data without copying, so subclasses must not keep the buffer after the
            // call: its bytes are overwritten by later reads or by the shift in processBody.
            process(ByteBuffer.wrap(data, offset, length));
        }
        else {
            initialise(ByteBuffer.wrap(data, offset, length));
            // The flag is set only after initialise returns, so if initialise throws, the next
            // message is tried as the first again.
            m_initialised = true;
        }
    }

    private int search(byte[] data, int offset, int size, byte[] pattern) {
        // Only start positions where the whole pattern fits are checked, so a delimiter cut off at
        // size gives -1 and its bytes are kept for the next chunk.
        for (int i = offset; i + pattern.length <= size; ++i) {
            boolean matches = true;
            for (int j = 0; matches && j < pattern.length; ++j) {
                matches = data[i + j] == pattern[j];
            }
            if (matches) {
                return i;
            }
        }
        return -1;
    }
}
