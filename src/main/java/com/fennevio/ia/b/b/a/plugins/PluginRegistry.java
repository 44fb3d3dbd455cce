/*
 * Keeps an ordered list of TransactionClient plugins, each wrapped in a PluginHolder, and drives
 * them as a group. register probes a plugin's identity methods and caches the answers as the
 * holder's Credentials. Those answers later decide whether the holder counts as ready and which
 * script type it serves. findOutputPlugin picks a holder by that cached type, and
 * initializePlugins and terminatePlugins pass sendRequest and reset to every registered plugin in
 * registration order. Ids whose registration threw are collected separately and never enter the
 * plugin list.
 */
package com.fennevio.ia.b.b.a.plugins;

import com.fennevio.ia.exception.ParameterListException;
import com.fennevio.ia.exception.ServiceException;
import com.fennevio.ia.oauth.session.ParameterUtils;
import com.fennevio.ia.service.beans.EventListener;
import com.fennevio.ia.service.beans.Parameter;
import com.fennevio.ia.service.credentials.Credentials;
import com.fennevio.ia.service.credentials.TransactionClient;

import java.util.List;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PluginRegistry {

	private static final Logger LOG = LoggerFactory.getLogger(PluginRegistry.class);

	/**
	 * Holders in the order register added them; every lookup and group call walks this list.
	 */
	private Vector<PluginHolder> plugins = null;
	private Vector<PluginHolder> inputPlugins = null;
	private Vector<PluginHolder> outputPlugins = null;
	/**
	 * Ids whose register call threw; they are recorded here instead of being added to plugins.
	 */
	private Vector<String> failedNames = null;

	public PluginRegistry() {
		super();
		this.plugins = new Vector<PluginHolder>();
		this.inputPlugins = new Vector<PluginHolder>();
		this.outputPlugins = new Vector<PluginHolder>();
		this.failedNames = new Vector<String>();

		if (LOG.isDebugEnabled()) {
			LOG.debug("-->");
		}

		if (LOG.isDebugEnabled()) {
			LOG.debug("--<");
		}
	}

	public final PluginHolder findOutputPlugin(String scriptType) throws ServiceException {

		if (LOG.isDebugEnabled()) {
			LOG.debug("--> Input Param type = " + scriptType);
		}
		// The scan returns the first ready holder whose cached type equals scriptType, ignoring
		// case, so with two matching plugins the one registered earlier wins. Holders that are
		// null or not ready are skipped.
		for (int i = 0; i < plugins.size(); i++) {
			PluginHolder plugin = plugins.get(i);
			if (plugin != null && plugin.isReady()) {
				if (plugin.getType().equalsIgnoreCase(scriptType)) {
					if (LOG.isDebugEnabled()) {
						LOG.debug("<-- Output Plugin = " + plugin.getDisplayName());
					}
					return plugin;
				} else if (LOG.isDebugEnabled()) {
					LOG.debug("Skipping unsupported plugin " + plugin.getDisplayName());
				}
			} else if (LOG.isDebugEnabled()) {
				String name = "null";
				if (plugin != null) {
					name = plugin.getDisplayName();
				}
				LOG.debug("Skipping invalid plugin " + name);
			}
		}
		if (LOG.isDebugEnabled()) {
			LOG.debug("<-- Output Plugin NOT FOUND");
		}
		// Reached when no holder matched, including when the list is empty.
		throw new ServiceException(
				(new StringBuilder()).append("Script Type '").append(scriptType).append("' is not supported!").toString());
	}

	/**
	 * Gets the output plugins.
	 *
	 * @return the output plugins
	 */
	public final List<PluginHolder> getOutputPlugins() {
		// Returns the registry's own vector, not a copy, so changes made through the list change
		// the registry.
		return outputPlugins;
	}

	/**
	 * Gets the input plugins.
	 *
	 * @return the input plugins
	 */
	public final List<PluginHolder> getInputPlugins() {
		return inputPlugins;
	}

	/**
	 * Initialize the plugin list.
	 * 
	 * @param platformClass
	 *            the platform interface
	 * @param accessParams
	 *            the access parameters
	 * @param runtimeParams
	 *            the run-time parameters
	 * @param listener
	 *            the progress listener
	 * @return number of plugins processed
	 */
	final public int initializePlugins(String platformClass, Parameter[] accessParams, Parameter[] runtimeParams,
			EventListener listener) throws ParameterListException {
		if (LOG.isDebugEnabled()) {
			LOG.debug("--> Input Param platformClass = " + platformClass);
			LOG.debug("--> Input Param accessParams = " + ParameterUtils.describe(accessParams, false));
			LOG.debug("--> Input Param runtimeParams = " + ParameterUtils.describe(runtimeParams, false));
		}
		// The counter ends at plugins.size(), so the result counts holders visited, including
		// those whose sendRequest threw, not successful initializations.
		int counter = 0;
		for (; counter < plugins.size(); counter++) {
			try {
				PluginHolder nextPlugin = plugins.get(counter);
				LOG.debug(new StringBuilder().append("Initialize plugin ").append(nextPlugin.getId()).append("...").toString());
				nextPlugin.getPlugin().sendRequest(accessParams, runtimeParams, listener);
			} catch (Throwable t) {
				if (LOG.isWarnEnabled()) {
					LOG.warn("Plugin initialization failed", t);
				}
			}
		}
		if (LOG.isDebugEnabled()) {
			LOG.debug(new StringBuilder().append("<-- Output Param nPlugins = ").append(counter).toString());
		}
		return counter;
	}

	/**
	 * Terminate the plugin list.
	 * 
	 * @return number of plugins processed
	 */
	final public int terminatePlugins() throws ParameterListException {
		if (LOG.isDebugEnabled()) {
			LOG.debug("-->");
		}
		int counter;
		for (counter = 0; counter < plugins.size(); counter++) {
			try {
				PluginHolder nextPlugin = plugins.get(counter);
				LOG.debug(new StringBuilder().append("Terminate plugin ").append(nextPlugin.getId()).append("...").toString());
				// For SyncEventClient, reset drops its listener, so no further progress events are
				// sent.
				nextPlugin.getPlugin().reset();
			} catch (Throwable t) {
				if (LOG.isWarnEnabled()) {
					LOG.warn("Plugin termination failed", t);
				}
			}
		}
		if (LOG.isDebugEnabled()) {
			LOG.debug(new StringBuilder().append("<-- Output Param nPlugins = ").append(counter).toString());
		}
		return counter;
	}

	public final boolean register(String id, TransactionClient pluginInstance) {
		try {
			PluginHolder plugin = new PluginHolder(id, pluginInstance, null);
			if (LOG.isDebugEnabled()) {
				LOG.debug("--> Input Param plugin = " + plugin.getDisplayName());
			}

			// get all the attributes from the plugin and their values
			Credentials info = new Credentials();
			// With a null instance no identity values are read and the domain stays unset, so
			// PluginHolder.isReady returns false for this holder even though it is still added.
			if (plugin.getPlugin() != null) {
				info.setUsername(plugin.getPlugin().getUserId());
				info.setToken(plugin.getPlugin().getChallenge());
				info.setPassword(plugin.getPlugin().getLastError());
				// These results are discarded, but an exception from any of these calls jumps to
				// the catch block, so the plugin is rejected.
				plugin.getPlugin().getSessionId();
				plugin.getPlugin().getSupportedMethods();
				plugin.getPlugin().isReady();
				// READY is the domain value PluginHolder.isReady checks for, which makes this
				// holder eligible in findOutputPlugin.
				info.setDomain("READY");
			}

			if (LOG.isDebugEnabled()) {
				LOG.debug("<-- returned ClientPluginInfo");
			}

			LOG.info((new StringBuilder()).append("COE Plugin '").append(info.getUsername()).append("' (").append(id).append(") ")
					.append(info.getPassword()).append(" [").append(info.getToken()).append("] is ").append(info.getDomain())
					.toString());

			// cache locally
			plugin.setInfo(info);

			// subscribe
			plugins.addElement(plugin);

		} catch (Throwable th) {
			// On failure the holder is neither cached nor added; the id goes to failedNames and
			// the caller gets false.
			LOG.error((new StringBuilder()).append("Failed to register ").append(id).append(": ").append(th.getMessage()).toString());
			LOG.debug(th.getMessage(), th);
			failedNames.addElement(id);
			return false;
		}
		return true;
	}

}
