package com.ibm.pvc.webcontainer.service.provider;

import java.util.Properties;

/**
 * A channel framework that can carry the web container's traffic. An implementation is
 * contributed through the extension point com.ibm.rcp.channelframework.provider (element
 * "provider", attribute "class"). Chains are named by an acceptor id; the web container uses
 * "com.ibm.pvc.webcontainer".
 */
public interface IChannelFrameworkProvider {

	/** Sets the framework up from the configuration (which includes the SSL settings). */
	void initChannelFramework(Properties config) throws Exception;

	void startChainsByAcceptorID(String acceptorId) throws Exception;

	void stopChainsByAcceptorID(String acceptorId) throws Exception;

	/** The secure ports of the acceptor's chains; may be null or empty. */
	Integer[] getSecurePorts(String acceptorId);
}
