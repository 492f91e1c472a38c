/*
 * Immutable value holding a bundle name, its URI and the local path of its unpacked files.
 * AssetBundlesDatabaseImpl stores it as a row of the fixups table and rebuilds it on lookup.
 */
package com.nordanix.plugins.assetbundles;

import java.io.File;
import java.net.URI;

/**
 * AssetBundle file fixup that can be used to overwrite an AssetBundle from being loaded/accessed
 * from the internal cache.
 */
public class AssetBundleFixup {

    private final String _name;
    
    private final URI _uri;
    
    private final File _path;

    /**
     * Construct an asset bundle fixup.
     * 
     * @param name AssetBundle name it can be used to overwrite
     * @param uri AssetBundle URL
     * @param path AssetBundle storage path where unpacked bundle can be found
     */
    public AssetBundleFixup(String name, URI uri, File path)
    {
        // All three values are checked here, so the accessors never return null and the database
        // code can call toString on them directly.
        if (name == null) throw new ArgumentNullException("name");
        if (uri == null) throw new ArgumentNullException("uri");
        if (path == null) throw new ArgumentNullException("path");

        _name = name;
        _uri = uri;
        _path = path;
    }

    public String name()
    {
        return _name;
    }
    
    public URI uri()
    {
        return _uri;
    }
    
    public File path()
    {
        return _path;
    }
}
