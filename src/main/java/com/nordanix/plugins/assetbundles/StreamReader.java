/*
 * Wraps an InputStream in a DataInputStream and counts the bytes consumed, so parsers can compute
 * skips to absolute offsets. Ints are read as 4-byte big-endian values, and strings as single
 * bytes up to a NUL. An early end of stream becomes a BadDataException that carries the offset.
 * The count starts at the given initial position, 0 by default, and is kept separately from the
 * wrapped stream.
 */
package com.nordanix.plugins.assetbundles;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public final class StreamReader
{
	private final DataInputStream dis;
	private final StringBuilder sb;
	
	private int position;
	
	public StreamReader(InputStream input) {
		this(input, 0);
	}
	
	public StreamReader(InputStream input, int initialPosition) {
		this.dis = new DataInputStream(input);
		this.sb = new StringBuilder();
		this.position = initialPosition;
	}
	
	public int getPosition() {
		return position;
	}
	
	/**
	 * Each byte becomes one char, so multi-byte encodings are not decoded; the NUL is consumed and
	 * counted but not returned. For example, bytes 'a','b',0 return "ab" and advance the position
	 * by 3.
	 */
	public String readString() throws IOException, BadDataException {
		sb.delete(0, sb.length());
		final int start = position;
	    while (true) {
	    	final int c = dis.read();
	        if (c < 0) {
	        	final String message = String.format(
	        			"Incomplete string: [%s] at %d",
	        			sb.toString(), start);
	            throw new BadDataException(message);
            }
	    	++position;
	        if (c == '\0') {
	        	break;
	        }
	        sb.append((char)c);
	    }
	    return sb.toString();
	}
	
	/**
	 * On a short read, the position stays where the int began, even though up to 3 bytes may
	 * already have been consumed.
	 */
	public int readInt() throws IOException, BadDataException {
		try {
			int tmp = dis.readInt();
			position += 4;
			return tmp;
		} catch(EOFException e) {
			final String message = String.format(
					"Incomplete integer at %d", getPosition());
			throw new BadDataException(message);
		}
	}
	
	public void skip(int n) throws IOException, BadDataException {
		try {
			// skip may stop short of n, so it is repeated; a byte is read when it skips nothing.
			for (long left = n; left > 0; ) {
				final long skipped = dis.skip(left);
				if (skipped > 0) {
					left -= skipped;
				} else if (dis.read() < 0) {
					throw new EOFException();
				} else {
					--left;
				}
			}
		} catch (EOFException e) {
			String message = String.format(
					"Failed to skip %d bytes at %d", n, getPosition());
			throw new BadDataException(message);
		}
		// The position advances by n only after the whole skip succeeds; an n of zero or less
		// skips no bytes.
		position += n;
	}
}
