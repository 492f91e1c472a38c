/*
 * Reads a directory table: a count, then for each entry a NUL-terminated name, a start offset and
 * a size, all as big-endian ints. The entries are kept in three parallel lists addressed by the
 * same index. read builds and fills the instance in one step, so callers only ever see a fully
 * read table, and it leaves the stream at the earliest data offset.
 */
package com.nordanix.plugins.assetbundles;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class DirectoryHeader
{
	private final List<String> names;
	private final List<Integer> starts;
	private final List<Integer> sizes;
	
	private DirectoryHeader() {
		names = new ArrayList<String>();
		starts = new ArrayList<Integer>();
		sizes = new ArrayList<Integer>();
	}
	
	public static DirectoryHeader read(InputStream input) throws IOException, BadDataException {
		DirectoryHeader header = new DirectoryHeader();
		header.readImpl(input);
		return header;
	}
	
	public int getFileCount() {
		return names.size();
	}
	
	public String getFileName(int index) {
		return names.get(index);
	}
	
	public int getStart(int index) {
		return starts.get(index);
	}
	
	public int getSize(int index) {
		return sizes.get(index);
	}
	
    private void readImpl(InputStream input) throws IOException, BadDataException {
    	final StreamReader reader = new StreamReader(input);
	    // A count of zero or less reads no entries and skips nothing.
	    final int fileCount = reader.readInt();
	    int minStart = Integer.MAX_VALUE;
	    for (int i = 0; i < fileCount; ++i) {
	        final String name = reader.readString();
	        final int start = reader.readInt();
	        final int size = reader.readInt();
	        // The data blocks may be stored in any order, so the smallest start is tracked rather
	        // than the first one.
	        if (start < minStart) {
	            minStart = start;
	        }
	        names.add(name);
	        starts.add(start);
	        sizes.add(size);
	    }
	    // Skips forward to the smallest start offset, so the stream is left at the first entry's
	    // data. Offsets count from where this reader began. With no entries nothing is skipped.
	    if (fileCount > 0) {
	        reader.skip(minStart - reader.getPosition());
	    }
	}
}
