/*
 * Exposes one key string, computed once at class load from a fixed label.
 */
package modules.topologyManagerModule.topologyData;

import app.secure.CryptoUtils;

public class TopologyConstants {

	public static final String LATEST_TOPOLOGY_VERSION_KEY = CryptoUtils.sha1Hex("latest_topology_version");
}
