package com.ixvirio.resourcecontentprovider;

/**
 * One row of the resource provider: a name, the resource id it stands for (0 for a setting from
 * assets/config) and its value as text.
 */
public class DSResource {
	public final int id;
	public final String name;
	public final String value;

	public DSResource(String name, int id, String value) {
		this.name = name;
		this.id = id;
		this.value = value;
	}
}
