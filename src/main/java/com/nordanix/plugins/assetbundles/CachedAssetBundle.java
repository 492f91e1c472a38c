/*
 * Immutable record of a cache entry: a file name, its source URI and a version. The manager hashes
 * the file name and version to locate the entry's directory under Shared.
 */
package com.nordanix.plugins.assetbundles;

import java.net.URI;

public class CachedAssetBundle
{
	private final String _name;
    private final URI _uri;
    private final int _version;
    
    public CachedAssetBundle(String name, URI uri, int version) {
    	this._name = name;
    	this._uri = uri;
    	this._version = version;
    }
    
    public String name() {
		return _name;
	}

	public URI uri() {
		return _uri;
	}

	public int version() {
		return _version;
	}
}
