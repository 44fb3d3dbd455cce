package com.fennevio.ia.b.b.a.plugins;

import com.fennevio.ia.service.credentials.Credentials;
import com.fennevio.ia.service.credentials.TransactionClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds a plugin instance and caches its plugin information.
 */
public class PluginHolder {

    /**
     * info stays null until setInfo. Until then the type is "UNKNOWN", the holder is not ready,
     * and the display name is "id=<id>".
     */
    private final static Logger logger = LoggerFactory.getLogger(PluginHolder.class);
    /**
     * The Plugin service IDN.
     */
    private String id = null;
    /**
     * The Plugin Information.
     */
    private Credentials info = null;
    /**
     * The Plugin instance.
     */
    private TransactionClient plugin = null;

    /**
     * Instantiates a new client plugin.
     * 
     * @param id
     *            The Plugin service IDN.
     * @param plug
     *            The Plugin instance.
     * @param thisinterface
     *            The Plugin Interface.
     */
    public PluginHolder(String id,
            TransactionClient plug,
            Class<Object> thisinterface) {
        // Only id and plug are kept from the arguments.
        this.id = id;
        plugin = plug;
    }

    /**
     * Gets the type.
     * 
     * @return the type
     */
    public final String getType() {
        if (info != null) {
            // PluginRegistry.register stores the plugin's getChallenge() result in the token
            // field.
            return info.getToken();
        }
        return "UNKNOWN";
    }

    /**
     * Checks if is ready.
     * 
     * @return true, if is ready
     */
    public final boolean isReady() {
        if (info == null
                || plugin == null) {
            return false;
        }
        // Once info and plugin are set, the domain must be non-null. register sets it to "READY"
        // for every non-null plugin.
        return (info.getDomain().equalsIgnoreCase("READY"));
    }

    /**
     * Gets the plugin.
     * 
     * @return the plugin
     */
    public final TransactionClient getPlugin() {
        return plugin;
    }

    /**
     * Gets the display name.
     * 
     * @return the display name
     */
    public final String getDisplayName() {
        if (info != null) {
            // register fills username from the plugin's getUserId().
            return info.getUsername();
        }
        // For example, id "p1" gives "id=p1".
        return new StringBuilder().append("id=").append(id).toString();
    }

    /**
     * Sets the information.
     * 
     * @param info
     *            the new information
     */
    public final void setInfo(Credentials info) {
        this.info = info;
    }

    /**
     * Gets the identifier.
     * 
     * @return the identifier
     */
    public final String getId() {
        return id;
    }
}
