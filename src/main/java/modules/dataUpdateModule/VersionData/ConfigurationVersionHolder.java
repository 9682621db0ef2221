/*
 * Carries the topology version, RSA key and flash pass animation ids, plus a flag for an absent
 * ticket selection address, from ConfigurationParser to the caller. The caller receives it as the
 * receiver of an ApiResponse stored under "response".
 */
package modules.dataUpdateModule.VersionData;

import core.communication.ResponseBase;

public class ConfigurationVersionHolder extends ResponseBase {
	private int flashPassAnimationId;
	private int topologyVersionId;
	private int rsaKeyId;

	private boolean ticketSelectionAddressAbsent;

	public int getFlashPassAnimationId() {
		return rsaKeyId;
	}

	public int getRsaKeyId() {
		return flashPassAnimationId;
	}

	public int getTopologyVersionId() {
		return topologyVersionId;
	}

	public void setFlashPassAnimationId(int flashPassAnimationId) {
		this.rsaKeyId = flashPassAnimationId;
	}

	public void setRsaKeyId(int rsaKeyId) {
		this.flashPassAnimationId = rsaKeyId;
	}

	public void setTopologyVersionId(int topologyVersionId) {
		this.topologyVersionId = topologyVersionId;
	}

	public void setTicketSelectionAddressAbsent(boolean absent) {
		this.ticketSelectionAddressAbsent = absent;
	}

	public boolean isTicketSelectionAddressAbsent() {
		return ticketSelectionAddressAbsent;
	}
}
