package com.ibm.ws.http;

/**
 * The configuration of one virtual host: its name, the host aliases it answers and its MIME
 * table. The MIME array may be null or hold null slots.
 */
public class VirtualHost {

	private String name;
	private Alias[] aliases;
	private MimeEntry[] mimeEntries;

	public VirtualHost(String name, Alias[] aliases, MimeEntry[] mimeEntries) {
		this.name = name;
		this.aliases = aliases;
		this.mimeEntries = mimeEntries;
	}

	public String getName() {
		return name;
	}

	public Alias[] getAliases() {
		return aliases;
	}

	public MimeEntry[] getMimeEntries() {
		return mimeEntries;
	}
}
