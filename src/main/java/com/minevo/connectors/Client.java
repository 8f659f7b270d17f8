/*
 * Sends text lines to a syslog server through syslog4j. The protocol, host, port, facility and
 * severity are taken from properties when the Client is constructed. The constructor configures
 * the syslog instance and maps facility and severity names to numeric codes, throwing on unknown
 * names. publish then logs each string at the single severity chosen.
 */
package com.minevo.connectors;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.productivity.java.syslog4j.Syslog;
import org.productivity.java.syslog4j.SyslogIF;

public class Client
{
    public Client(Properties argProperties) throws Exception
    {
        // The protocol defaults to "tcp", and the port defaults to 514. syslog-host is required
        // and throws when absent or empty.
        m_syslog = Syslog.getInstance(Connector.getProperty(argProperties, "protocol", "tcp"));
        m_syslog.getConfig().setHost(Connector.getProperty(argProperties, "syslog-host"));
        m_syslog.getConfig().setPort(Integer.valueOf(Connector.getProperty(argProperties, "syslog-port", "514")));
        
        // Facility codes are stored already shifted left three bits, as in syslog priority values.
        // For example, LOCAL0 is 16 << 3 = 128 and USER is 8.
        m_facilities.put("USER", 1 << 3);
        m_facilities.put("LOCAL0", 16 << 3);
        m_facilities.put("LOCAL1", 17 << 3);
        m_facilities.put("LOCAL2", 18 << 3);
        m_facilities.put("LOCAL3", 19 << 3);
        m_facilities.put("LOCAL4", 20 << 3);
        m_facilities.put("LOCAL5", 21 << 3);
        m_facilities.put("LOCAL6", 22 << 3);
        m_facilities.put("LOCAL7", 23 << 3);
        
        // Severities are kept unshifted, 0 to 7, and a lower value is more severe.
        m_severities.put("EMERG", 0);
        m_severities.put("ALERT", 1);
        m_severities.put("CRIT", 2);
        m_severities.put("ERR", 3);
        m_severities.put("WARNING", 4);
        m_severities.put("NOTICE", 5);
        m_severities.put("INFO", 6);
        m_severities.put("DEBUG", 7);
      
        // Both maps must be filled before these lookups. Names are matched exactly, so "local0" or
        // "info" throws UnsupportedOperationException.
        m_syslog.getConfig().setFacility(getFacility(Connector.getProperty(argProperties, "facility", "USER")));
        m_severity = getSeverity(Connector.getProperty(argProperties, "severity", "INFO"));
    }
    
    private int getFacility(String argItem) throws Exception
    {
        if (m_facilities.containsKey(argItem))
        {
            return m_facilities.get(argItem);
        }
        throw new UnsupportedOperationException("invalid facility: " + argItem);
    }

    private int getSeverity(String argItem) throws Exception
    {
        if (m_severities.containsKey(argItem))
        {
            return m_severities.get(argItem);
        }
        throw new UnsupportedOperationException("invalid severity: " + argItem);
    }

    public void publish(String argData) 
    {
        // Every message uses the severity fixed at construction.
        m_syslog.log(m_severity, argData);
    }
    
    private SyslogIF m_syslog;
    private int m_severity;
    private Map<String, Integer> m_facilities = new HashMap();
    private Map<String, Integer> m_severities = new HashMap();
}
