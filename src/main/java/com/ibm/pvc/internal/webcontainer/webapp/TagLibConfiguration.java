package com.ibm.pvc.internal.webcontainer.webapp;

/**
 * A &lt;taglib&gt; entry of web.xml: the location of its TLD (the tag library URI is not kept).
 */
public class TagLibConfiguration {

	private String taglibLocation;

	public TagLibConfiguration(String id) {
	}

	public void setTaglibURI(String taglibURI) {
	}

	public String getTaglibLocation() {
		return taglibLocation;
	}

	public void setTaglibLocation(String taglibLocation) {
		this.taglibLocation = taglibLocation;
	}
}
