package com.minevo.connectors.config;

import com.minevo.connectors.ApplianceConnection;

public class Settings {
    // configuration of the appliance we want to talk to
    public ApplianceConnection m_primary;

    // used if we provide redundancy settings
    public ApplianceConnection m_secondary;

    /**
     * Both connections exist from construction, even when no redundancy is configured.
     */
    public Settings () {
        m_primary = new ApplianceConnection();
        m_secondary = new ApplianceConnection();
    }
}
