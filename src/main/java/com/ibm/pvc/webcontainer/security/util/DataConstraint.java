package com.ibm.pvc.webcontainer.security.util;

/**
 * A &lt;user-data-constraint&gt;: the transport guarantee NONE, INTEGRAL or CONFIDENTIAL. It is
 * "NONE" until set, and never null.
 */
public class DataConstraint {

	public static final String NONE = "NONE";

	private String id;
	private String description;
	private String transportGuarantee = NONE;

	public DataConstraint(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getTransportGuarantee() {
		return transportGuarantee;
	}

	/** null stands for "NONE". */
	public void setTransportGuarantee(String transportGuarantee) {
		this.transportGuarantee = transportGuarantee == null ? NONE : transportGuarantee;
	}
}
