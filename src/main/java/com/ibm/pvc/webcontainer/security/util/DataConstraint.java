package com.ibm.pvc.webcontainer.security.util;

/**
 * A &lt;user-data-constraint&gt;: the transport guarantee NONE, INTEGRAL or CONFIDENTIAL. It is
 * "NONE" until set, and never null.
 */
public class DataConstraint {

	public static final String NONE = "NONE";

	private String transportGuarantee = NONE;

	public DataConstraint(String id) {
	}

	public void setDescription(String description) {
	}

	public String getTransportGuarantee() {
		return transportGuarantee;
	}

	/** null stands for "NONE". */
	public void setTransportGuarantee(String transportGuarantee) {
		this.transportGuarantee = transportGuarantee == null ? NONE : transportGuarantee;
	}
}
