/*
 * Parses a bundle stream header field by field through StreamReader: a NUL-terminated magic
 * string, a stream version, two version strings, several sizes and counts, and a level table that
 * is skipped. Newer stream versions add further size fields. Afterwards it skips forward to
 * headerSize, so the caller's stream is left at the first byte past the header. Only read sets the
 * fields, and it either returns a complete instance or throws.
 */
package com.nordanix.plugins.assetbundles;

import java.io.IOException;
import java.io.InputStream;

public final class StreamHeader
{
	private String magic;
	private int streamVersion;
	private String unityVersion;
	private String unityRevision;
	private int minimumStreamedBytes;
	private int headerSize;
	private int numberOfLevelsToDownloadBeforeStreaming;
	private int levelCount;
	private int completeFileSize;
	/**
	 * Stays -1 when streamVersion is below 3, marking the field as absent.
	 */
	private int fileInfoHeaderSize = -1;
	
	private StreamHeader() {
	}
	
	public static StreamHeader read(InputStream input) throws IOException, BadDataException {
		StreamHeader header = new StreamHeader();
		header.readImpl(input);
		return header;
	}
	
	public String getMagic() {
		return magic;
	}

	/**
	 * Only an exact match of the compressed magic string counts; any other magic gives false.
	 */
	public boolean isCompressed() {
		return magic.equals("UnityWeb");
	}

	public int getStreamVersion() {
		return streamVersion;
	}
	
	public String getUnityVersion() {
		return unityVersion;
	}
	
	public String getUnityRevision() {
		return unityRevision;
	}

	public int getMinimumStreamedBytes() {
		return minimumStreamedBytes;
	}

	public int getHeaderSize() {
		return headerSize;
	}

	public int getNumberOfLevelsToDownloadBeforeStreaming() {
		return numberOfLevelsToDownloadBeforeStreaming;
	}

	public int getLevelCount() {
		return levelCount;
	}

	public int getCompleteFileSize() {
		return completeFileSize;
	}
	
	public int getFileInfoHeaderSize() {
		return fileInfoHeaderSize;
	}
	
	private void readImpl(InputStream input) throws IOException, BadDataException {
		final StreamReader reader = new StreamReader(input);
		
		magic = reader.readString();
		streamVersion = reader.readInt();
		unityVersion = reader.readString();
		unityRevision = reader.readString();
		minimumStreamedBytes = reader.readInt();
		headerSize = reader.readInt();
		numberOfLevelsToDownloadBeforeStreaming = reader.readInt();
		levelCount = reader.readInt();
		// Each level entry is two 4-byte ints, so 3 levels skip 24 bytes.
		reader.skip(levelCount * 4 * 2);
		
		// Version 1 has neither field, version 2 adds the complete size, and version 3 and above
		// add the info header size as well.
		if (streamVersion >= 2) {
			completeFileSize = reader.readInt();
			if (streamVersion >= 3) {
				fileInfoHeaderSize = reader.readInt();
			}
		}
		
		// headerSize counts from where this reader began, so read must be called with the stream
		// at the start of the header.
		reader.skip(headerSize - reader.getPosition());
	}
}
