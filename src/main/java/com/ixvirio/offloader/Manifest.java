package com.ixvirio.offloader;

/** Permission names used by the application.
 */
public final class Manifest
{
	/**
	 * Callers reference this one constant rather than repeating the permission string.
	 */
	public final static class permission
	{	
		/** Permission needed to communicate with the hotspot service.
		*/
		public	static final String SERVICE = "com.ixvirio.hotspot.permission.SERVICE";
	}
}
