/*
 * Fixups and cached entries are looked up by name. getFixup and getCache declare the checked
 * BadDatabaseDataException, which callers must handle, and close ends use of the database.
 */
package com.nordanix.plugins.assetbundles;

import java.util.List;

/**
 * What AssetBundlesManager keeps: the app version and build tag the cache was made for, the
 * unpacked bundles waiting for Unity (fixups) and the bundle versions Unity has cached.
 */
public interface AssetBundlesDatabase {
	void dump();

	String version();

	String buildTag();

	void setVersion(String version, String tag);

	void clearVersions();

	void clearFixups();

	void addFixup(AssetBundleFixup assetBundleFixup);

	AssetBundleFixup getFixup(String name) throws BadDatabaseDataException;

	void deleteFixup(String name);

	List<CachedAssetBundle> getCache(String name) throws BadDatabaseDataException;

	void updateCache(CachedAssetBundle cache);

	void close();
}
