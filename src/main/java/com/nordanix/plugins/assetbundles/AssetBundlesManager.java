/*
 * Keeps an on-disk cache of unpacked bundles under a cache root, with a database that holds the
 * stored version and build tag, the cached entries and pending fixup records. unpack streams a
 * bundle into cachePath/_fixups/<name>, where the name is the URL's last path segment, and records
 * it. fixup later moves that directory to cachePath/Shared/<hash>, or deletes it if that target
 * already exists. validateFixup decides whether a pending fixup can still be used, and
 * validateCache wipes stale content when the version or build tag changes. Unpacker progress
 * events are passed on to this manager's own listeners, with the manager as sender.
 */
package com.nordanix.plugins.assetbundles;

import android.content.Context;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.logging.Logger;

/**
 * Closing releases only the database; cached and fixup directories stay on disk.
 */
public class AssetBundlesManager implements Closeable
{
	private final Logger log;
	/**
	 * Holds the version and build tag, the cache entries and the fixup records, all keyed by file
	 * name.
	 */
	private final AssetBundlesDatabase db;
	private final File cachePath;
	private final AssetBundleUnpacker unpacker;
	private final List<UnpackerProgressListener> listeners;

	public AssetBundlesManager(Context context, File cachePath) {
		if (context == null) {
			throw new ArgumentNullException("context");
		}
		if (cachePath == null) {
			throw new ArgumentNullException("cachePath");
		}
		log = Logger.getLogger(getClass().getName());
		log.finest(String.format("AssetBundlesManager(context, %s)", cachePath.getAbsolutePath()));
		this.db = new AssetBundlesDatabaseImpl(context);
		this.cachePath = cachePath;
		this.unpacker = new AssetBundleUnpacker();
		this.listeners = new ArrayList<UnpackerProgressListener>();
		// Relays unpacker events so that subscribers of this manager receive them with the manager
		// as sender.
		unpacker.addProgressListener(new UnpackerProgressListener() {
			
			@Override
			public void onAssetBundleUnpacked(Object sender) {
				notifyListenersUnpacked();
			}
			
			@Override
			public void onAssetBundleProgressUpdate(Object sender, float progress) {
				notifyListenersProgressUpdate(progress);
			}
		});
	}
	
	@Override
	public void close() throws IOException {
		db.close();
	}

	public void dumpDB() {
		db.dump();
	}
	
	/**
	 * Deletes the whole cache when the version changed, or only the fixups
	 * when just the build tag changed, then stores the new version and build tag.
	 */
	public void validateCache(String version, String buildTag) {
		log.fine(String.format(
			"validateCache(version=%s, buildTag=%s)",
			version, buildTag));
		
		if (version == null) {
			throw new ArgumentNullException("version");
		}
		if (buildTag == null) {
			throw new ArgumentNullException("buildTag");
		}
		final String storedVersion = db.version();
		final String storedBuildTag = db.buildTag();
		// String.equals returns false for null, so a null stored version or build tag also sets
		// the matching flag.
		final boolean invalidateCache = !version.equals(storedVersion);
		final boolean invalidateFixups = !buildTag.equals(storedBuildTag);
		if (invalidateCache || invalidateFixups) {
			// Fixup records are cleared in both cases; on a version change the _fixups directory
			// goes with the whole cache root, so only the build-tag branch deletes it separately.
			db.clearFixups();
			if (invalidateCache) {
				log.finest("Invalidate cache");
				log.finest(String.format("Delete %s", cachePath));
				deleteRecursively(cachePath);
				db.clearVersions();
			}
			else {
				log.finest("Invalidate fixups");
				final File dir = fixupDirectory();
				log.finest(String.format("Delete %s", dir));
				deleteRecursively(dir);
			}
			// Written only after the deletions; when both values already match, nothing is
			// touched.
			db.setVersion(version, buildTag);
		}
	}
	
	/**
	 * Returns true when the bundle already sits in the cache, or when a fixup exists whose URI
	 * matches after normalize and whose directory exists. A cached bundle makes any leftover fixup
	 * redundant, so it is deleted; a fixup that fails the check is removed from both the database
	 * and disk.
	 */
	public boolean validateFixup(URI url) throws BadDatabaseDataException {
		if (url == null) {
			throw new ArgumentNullException("uri");
		}
		// Records are keyed only by file name, so two URLs ending in the same segment share one
		// record; the URI comparison below rejects a record left by a different URL.
		final String name = fileNameFromURL(url);
		final AssetBundleFixup fixup = db.getFixup(name);
		boolean isValid;
		if (isCached(name)) {
			log.finest("Cached");
			isValid = true;
			if (fixup != null) {
				db.deleteFixup(name);
				deleteRecursively(fixup.path());
			}
		}
		else {
			isValid =
					fixup != null
					&& compareURIs(url, fixup.uri()) == 0
					&& fixup.path().isDirectory()
					;
			if (isValid) {
				log.finest("Fixup is valid");
			} else {
				if (fixup != null) {
					log.finest("Fixup is invalid - deleting");
					db.deleteFixup(name);
					deleteRecursively(fixup.path());
				}
			}
		}
		return isValid;
	}
	
	public void unpack(File path)
			throws IOException, BadDataException, BadDatabaseDataException {
		if (path == null) {
			throw new ArgumentNullException("path");
		}
		// The file's own URI is passed on, so the fixup record stores a file: URI for it.
		InputStream input = new FileInputStream(path);
		try {
			unpack(path.toURI(), input);
		} finally {
			try {
				input.close();
			} catch (IOException e) {
				// A failure to close is only logged, so it cannot replace an exception thrown by
				// the unpacking itself.
				log.throwing(getClass().getName(), "unpack", e);
			}
		}
	}
	
	public void unpack(URI url, InputStream input)
			throws IOException, BadDataException, BadDatabaseDataException {
		if (url == null) {
			throw new ArgumentNullException("uri");
		}
		if (input == null) {
			throw new ArgumentNullException("stream");
		}
		log.fine(String.format("unpack(%s, stream)", url));
		final String name = fileNameFromURL(url);
		// Any older record for this name is dropped first, so a failed unpack leaves no record
		// pointing at the directory.
		db.deleteFixup(name);
		final File fixupPath = fixupDirectory(name);
		fixupPath.mkdirs();
		try {
			unpacker.unpack(input, fixupPath);
			db.addFixup(new AssetBundleFixup(name, url, fixupPath.getAbsoluteFile()));
		} catch (NotSupportedException e) {
			final String message = String.format(
					"Can't unpack asset bundle %s: %s", url, e.getMessage());
			log.warning(message);
		}
		notifyListenersUnpacked();
	}
	
	/**
	 * Records the bundle in the cache table, then moves any pending fixup into Shared under
	 * urlToPath. For example, ".../b.bundle" with version 5 hashes "b.bundle@5", while version 0
	 * hashes just "b.bundle".
	 */
	public void fixup(URI url, int version) throws BadDatabaseDataException {
		if (url == null) {
			throw new ArgumentNullException("uri");
		}
		final String name = fileNameFromURL(url);
		db.updateCache(new CachedAssetBundle(name, url, version));
		final AssetBundleFixup fixup = db.getFixup(name);
		if (fixup != null) {
			final File cacheFile;
			try {
				cacheFile = new File(cacheDirectory(), urlToPath(url, version));
			} catch (UnsupportedEncodingException e) {
				log.throwing(getClass().getName(), "fixup", e);
				return; // Give up - should never happen
			} catch (NoSuchAlgorithmException e) {
				log.throwing(getClass().getName(), "fixup", e);
				return; // Give up - should never happen
			}
			// The record is removed on either branch, so a fixup is consumed at most once.
			db.deleteFixup(name);
			if (!cacheFile.exists()) {
				log.fine(String.format("fixup: %s -> %s", fixup.path(), cacheFile));
				cacheFile.getParentFile().mkdirs(); // Shared may be missing, as after the cache was invalidated
				fixup.path().renameTo(cacheFile);
			} else {
				deleteRecursively(fixup.path()); // (already cached)
			}
		}
	}
    
	public void addProgressListener(UnpackerProgressListener l) {
		if (l == null) {
			throw new ArgumentNullException("listener");
		}
		if (!listeners.contains(l)) {
			listeners.add(l);
		}
    }

    public void removeProgressListener(UnpackerProgressListener l) {
    	if (l == null) {
    		throw new ArgumentNullException("listener");
    	}
    	listeners.remove(l);
    }

    /**
     * Deletes depth first so that each directory is empty before its own delete; the result of
     * delete is ignored.
     */
    private static void deleteRecursively(File dir) {
    	if (dir.isDirectory()) {
    		File[] children = dir.listFiles();
    		for (File child : children) {
				deleteRecursively(child);
			}
    	}
    	// The file may already have been removed by another process.
    	dir.delete();
    }
    
    private static String fileNameFromURL(URI url) {
    	final String text = url.toString();
    	int end = text.indexOf('?');
    	if (end < 0) {
    		end = text.length();
    	}
    	int begin = text.lastIndexOf('/', end - 1);
    	if (begin < 0) {
    		begin = 0;
    	} else {
    		begin += 1; // skip '/'
    	}
    	return text.substring(begin, end);
    }
    
    private static String urlToPath(URI url, int version) throws UnsupportedEncodingException, NoSuchAlgorithmException {
    	final String fileName = fileNameFromURL(url);
    	final String uriName = version != 0
    			? fileName + String.format("@%d", version)
    			: fileName;
    	final byte[] hash = sha1Sum(uriName.getBytes("UTF-8"));
    	final Formatter formatter = new Formatter();
    	try {
    		for (byte b : hash) {
                // For a byte argument, %x treats negative values as unsigned, so each byte yields
                // exactly two digits.
                formatter.format("%02x", b);
    		}
    		return formatter.toString();
    	} finally {
    		formatter.close();
    	}
    }
    
    private static byte[] sha1Sum(byte[] data) throws NoSuchAlgorithmException {
    	return MessageDigest.getInstance("SHA-1").digest(data);
    }
    
	private File fixupDirectory() {
    	return new File(cachePath, "_fixups");
    }
    
    private File fixupDirectory(String fileName) {
    	return new File(fixupDirectory(), fileName);
    }
    
	private File cacheDirectory() {
    	return new File(cachePath, "Shared");
    }
	
    /**
     * Checks every cache entry stored for the name and returns true at the first whose hashed
     * directory exists in Shared. A hashing failure returns false.
     */
    private boolean isCached(String fileName) throws BadDatabaseDataException {
    	log.finest(String.format("isCached(%s)", fileName));
		for (CachedAssetBundle cache : db.getCache(fileName)) {
			final String localPathName;
			try {
				localPathName = urlToPath(cache.uri(), cache.version());
			} catch (UnsupportedEncodingException e) {
				log.throwing(getClass().getName(), "isCached", e);
				return false;
			} catch (NoSuchAlgorithmException e) {
				log.throwing(getClass().getName(), "isCached", e);
				return false;
			}
			final File localPath = new File(cacheDirectory(), localPathName);
			final boolean exists = localPath.isDirectory();
			log.finest(String.format(
					"Check %s at %s -> exists=%s",
					cache.uri(), localPath, exists));
			if (exists) {
				return true;
			}
		}
		return false;
	}
    
    /**
     * Listeners are called on the caller's thread, in registration order.
     */
    private void notifyListenersProgressUpdate(float progress) {
        for (UnpackerProgressListener l : listeners) {
        	l.onAssetBundleProgressUpdate(this, progress);
        }
    }

    private void notifyListenersUnpacked() {
        for (UnpackerProgressListener l : listeners) {
        	l.onAssetBundleUnpacked(this);
        }
    }
    
    private int compareURIs(URI url1, URI url2) {
    	return normalize(url1).compareTo(normalize(url2));
    }
    
    private URI normalize(URI url) {
    	final String text = url.toString();
    	URI uri = url;
    	try {
			uri = new URI(text.replace("///", "/"));
		} catch (URISyntaxException e) {
			log.throwing(getClass().getName(), "normalize", e);
		}
    	return uri;
    }
}
