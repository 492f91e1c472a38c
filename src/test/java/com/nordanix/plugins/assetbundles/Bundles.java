/*
 * Builds the byte layouts the asset-bundle tests feed to the unpacker. bundle writes a stream
 * header and a file directory followed by the contents, and zip packs such bundles into an archive
 * the way an OBB holds them.
 */
package com.nordanix.plugins.assetbundles;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Small asset bundles and archives of them, made for the tests. */
public final class Bundles {
	private Bundles() {
	}

	/**
	 * A stream-version 3 bundle with one level, followed by a directory of the given files (name,
	 * content, name, content...). "UnityRaw" is uncompressed, "UnityWeb" compressed.
	 */
	public static byte[] bundle(String magic, String... files) throws IOException {
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		// DataOutputStream writes integers big-endian, and writeBytes keeps only the low byte of
		// each char, so names and contents must be ASCII for the lengths below to match.
		DataOutputStream out = new DataOutputStream(header);
		// "UnityWeb" changes only this magic; everything after it is still written uncompressed.
		out.writeBytes(magic + "\0");
		out.writeInt(3);
		out.writeBytes("3.5.7\0");
		out.writeBytes("3.5.7f6\0");
		out.writeInt(0); // minimum streamed bytes
		int headerSizeAt = out.size();
		out.writeInt(0); // header size, set below
		out.writeInt(1); // levels to download before streaming
		out.writeInt(1); // level count
		out.writeInt(0);
		out.writeInt(0);
		out.writeInt(0); // complete file size
		out.writeInt(0); // file info header size
		out.write(new byte[3]); // padding up to the header size
		byte[] head = header.toByteArray();
		// The header size is patched in once it is known: 62 bytes, written at offset 31.
		ByteBuffer.wrap(head).putInt(headerSizeAt, head.length);

		ByteArrayOutputStream directory = new ByteArrayOutputStream();
		out = new DataOutputStream(directory);
		out.writeInt(files.length / 2);
		// Offsets count from the directory's start: the 4-byte count, then for each file its name,
		// terminator and two integers. For CAB-a/alpha and b/xy that is 4 + 14 + 10 = 28, so CAB-a
		// starts at 28 and b at 33.
		int start = 4;
		for (int i = 0; i < files.length; i += 2) {
			start += files[i].length() + 1 + 8;
		}
		for (int i = 0; i < files.length; i += 2) {
			out.writeBytes(files[i] + "\0");
			out.writeInt(start);
			out.writeInt(files[i + 1].length());
			start += files[i + 1].length();
		}
		for (int i = 1; i < files.length; i += 2) {
			out.writeBytes(files[i]);
		}
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		all.write(head);
		all.write(directory.toByteArray());
		return all.toByteArray();
	}

	/** Writes a zip (an OBB or APK) of the given entries: name, content, name, content... */
	public static File zip(File file, Object... entries) throws IOException {
		file.getParentFile().mkdirs();
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
		for (int i = 0; i < entries.length; i += 2) {
			zip.putNextEntry(new ZipEntry((String) entries[i]));
			Object content = entries[i + 1];
			// Contents must be byte[] or String; any other type fails the cast.
			zip.write(content instanceof byte[] ? (byte[]) content : ((String) content).getBytes(StandardCharsets.UTF_8));
		}
		zip.close();
		return file;
	}
}
