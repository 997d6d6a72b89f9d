package com.ibm.pvc.internal.webcontainer.webapp;

/**
 * A &lt;taglib&gt; entry of web.xml: the tag library URI and the location of its TLD.
 */
public class TagLibConfiguration {

	private String id;
	private String taglibURI;
	private String taglibLocation;

	public TagLibConfiguration(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public String getTaglibURI() {
		return taglibURI;
	}

	public void setTaglibURI(String taglibURI) {
		this.taglibURI = taglibURI;
	}

	public String getTaglibLocation() {
		return taglibLocation;
	}

	public void setTaglibLocation(String taglibLocation) {
		this.taglibLocation = taglibLocation;
	}
}
