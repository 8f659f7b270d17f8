package com.minevo.connectors;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.appender.ConsoleAppender;
import org.apache.logging.log4j.core.config.AbstractConfiguration;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilderFactory;
import org.apache.logging.log4j.core.config.builder.impl.BuiltConfiguration;
import org.apache.logging.log4j.core.config.composite.CompositeConfiguration;

public class Log {

    /**
     * Initialise logging to stderr.
     * Builds a Log4j2 configuration with a console appender.
     */
    public static void initialise() {
        ConfigurationBuilder<BuiltConfiguration> builder = ConfigurationBuilderFactory.newConfigurationBuilder();

        // The stderr and syslog setups name their appenders "stderr" and "syslog", so that once
        // merged, the logger refers to both.
        builder.add(builder.newAppender("stderr", "CONSOLE")
                            .addAttribute("target", ConsoleAppender.Target.SYSTEM_ERR)
                            .add(builder.newLayout("PatternLayout")
                                         .addAttribute("pattern", "%d{yyyy-MM-dd HH:mm:ss} (%p{lowercase=true}) %m%n")));

        // The logger covers the whole connector package at Level.ALL.
        builder.add(builder.newLogger(Connector.class.getPackage().getName(), Level.ALL)
                            .add(builder.newAppenderRef("stderr"))
                            .addAttribute("additivity", m_additivity));
        apply(builder);

        // Only the first initialisation uses additivity false; every later one uses true.
        m_additivity = true;
    }

    /**
     * Initialise the syslog.
     * Builds a Log4j2 configuration logging to the syslog host and port provided.
     * @param protocol Target syslog device protocol.
     * @param host Target syslog device host name.
     * @param port Target syslog device host port.
     */
    public static void initialise(String protocol, String host, int port) {
        ConfigurationBuilder<BuiltConfiguration> builder = ConfigurationBuilderFactory.newConfigurationBuilder();

        builder.add(builder.newAppender("syslog", "SYSLOG")
                            .addAttribute("protocol", protocol)
                            .addAttribute("host", host)
                            .addAttribute("port", port));

        builder.add(builder.newLogger(Connector.class.getPackage().getName(), Level.ALL)
                            .add(builder.newAppenderRef("syslog"))
                            .addAttribute("additivity", m_additivity));

        apply(builder);

        m_additivity = true;
    }

    /**
     * log4j has already started with its default configuration by the time the connector's classes
     * log, so the context is reconfigured: with the setups of every initialisation so far merged,
     * so that "stderr,syslog" logs to both. Each declares the root logger, with no appender, so
     * that log4j adds no console of its own on stdout for the later, additive loggers.
     */
    private static void apply(ConfigurationBuilder<BuiltConfiguration> builder) {
        builder.add(builder.newRootLogger());
        m_builders.add(builder);
        List<AbstractConfiguration> configurations = new ArrayList<>();
        for (ConfigurationBuilder<BuiltConfiguration> item : m_builders) {
            configurations.add(item.build(false));
        }
        Configurator.reconfigure(new CompositeConfiguration(configurations));
    }

    private static final List<ConfigurationBuilder<BuiltConfiguration>> m_builders = new ArrayList<>();

    /**
     * Initialise the logging based on values in Properties object
     * @param properties Properties object to retrieve the logging values.
     * @throws Exception If an unrecognised log type is configured.
     */
    public static void initialise(Properties properties) throws Exception {

        String types = Connector.getProperty(properties, "log", "stderr");
        // The value is a comma-separated list, e.g. "stderr,syslog" sets up both. Parts are not
        // trimmed, so "stderr, syslog" fails on " syslog".
        for (String type : types.split(",")) {
            if (type.equals("stderr")) {
                Log.initialise();
            } else if (type.equals("syslog")) {

                String protocol = Connector.getProperty(properties, "syslog-protocol", "udp");
                String host = Connector.getProperty(properties, "syslog-host");
                // Integer.valueOf throws NumberFormatException if syslog-port is not numeric.
                int port = Integer.valueOf(Connector.getProperty(properties, "syslog-port"));

                Log.initialise(protocol, host, port);
            } else {
                // Types earlier in the list stay configured when a later one is rejected.
                throw new Exception("unrecognised log type: " + type);
            }
        }
    }

    /**
     * Read and then set to true by each initialise overload.
     */
    public static boolean m_additivity = false;

    /**
     * Combined the provided values into a message string.
     * @param args The string values to concatenate together. These are appended together with no separator.
     * @return The concatenated string.
     */
    public static String Message(String... args) {
        // Parts are joined with no separator, e.g. ("q", ": queue empty") gives "q: queue empty".
        StringBuilder sb = new StringBuilder();
        for (String s : args) {
            sb.append(s);
        }
        return sb.toString();
    }
}
