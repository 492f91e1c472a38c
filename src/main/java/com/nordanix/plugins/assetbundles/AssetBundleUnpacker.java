/*
 * Extracts the files of an uncompressed asset bundle stream into a directory and reports progress
 * to registered listeners. unpack reads a stream header and then a directory header. It copies
 * each listed file by skipping forward to that file's start offset, and finally writes an __info
 * file listing the extracted names.
 */
package com.nordanix.plugins.assetbundles;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Unpacker for AssetBundle files.
 */
public class AssetBundleUnpacker {

    /**
     * Copy progress is scaled to end at 0.95 rather than 1, and this class never reports a higher
     * value.
     */
    private static final float UNPACK_PROGRESS_TOTAL = .95F;

    private final List<UnpackerProgressListener> listeners = new ArrayList<UnpackerProgressListener>();

    /**
     * Add listener for progress notifications.
     * <p/>
     * If the given listener is already registered, this call has no effect.
     *
     * @param listener the listener
     */
    public void addProgressListener(UnpackerProgressListener listener) {
        if (listener == null) {
            throw new ArgumentNullException("listener");
        }

        // Duplicates are skipped so that a listener is called once per progress update.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Remove a registered listener.
     *
     * @param listener the listener
     */
    public void removeProgressListener(UnpackerProgressListener listener) {
        if (listener == null) {
            throw new ArgumentNullException("listener");
        }

        listeners.remove(listener);
    }

    /**
     * Unpack the given input stream to a file directory.
     *
     * @param input      the input stream to read from
     * @param outputPath the output path (must exist and it must be writable)
     * @throws IOException
     * @throws BadDataException
     * @throws NotSupportedException
     */
    public void unpack(InputStream input, File outputPath) throws IOException, BadDataException, NotSupportedException {
        StreamHeader streamHeader;
        DirectoryHeader directoryHeader;
        byte[] buffer;
        int filesCount;
        int baseOffset;
        int position;
        int size;
        int bytesLeft;
        int totalSize;
        int bytesRead;
        int bytesReadFile;
        File filePath;
        FileOutputStream fos;

        streamHeader = StreamHeader.read(input);
        if (streamHeader.isCompressed()) {
            throw new NotSupportedException("Compressed asset bundles are not supported");
        }
        directoryHeader = DirectoryHeader.read(input);
        // Each read fills at most 512000 bytes, so progress is reported at most once per that many
        // bytes.
        buffer = new byte[512000];
        filesCount = directoryHeader.getFileCount();
        baseOffset = 0;
        // Directory offsets are absolute, but the stream already sits past the headers, so
        // baseOffset tracks the absolute offset the stream is at, starting at the first file's
        // start.
        if (filesCount > 0) {
            baseOffset = directoryHeader.getStart(0);
        }
        totalSize = 0;
        for (int i = 0; i < filesCount; i++) {
            totalSize += directoryHeader.getSize(i);
        }
        bytesRead = 0;
        for (int i = 0; i < filesCount; i++) {
            position = directoryHeader.getStart(i);
            // Entries are consumed in directory order. For example, a first file at 100 of size 40
            // leaves baseOffset at 140, so a second file at 150 skips 10 bytes.
            new StreamReader(input).skip(position - baseOffset);
            filePath = new File(outputPath, directoryHeader.getFileName(i));
            // Names that resolve outside outputPath, such as ones containing "..", are rejected.
            // The trailing separator in the comparison keeps a sibling directory like out2 from
            // matching out.
            if (!filePath.getCanonicalPath().startsWith(outputPath.getCanonicalPath() + File.separator)) {
                throw new BadDataException(String.format(
                        "File name outside the output path: %s", directoryHeader.getFileName(i)));
            }
            fos = new FileOutputStream(filePath);
            try {
                size = directoryHeader.getSize(i);
                bytesLeft = size;
                while (bytesLeft > 0) {
                    // Reading no more than bytesLeft leaves the stream at the end of this file; a
                    // -1 before size bytes have arrived means the stream ended early.
                    bytesReadFile = input.read(buffer, 0, Math.min(buffer.length, bytesLeft));
                    if (bytesReadFile < 0) {
                        throw new BadDataException(String.format(
                                "Incomplete file: %s", directoryHeader.getFileName(i)));
                    }
                    fos.write(buffer, 0, bytesReadFile);
                    bytesLeft -= bytesReadFile;
                    bytesRead += bytesReadFile;
                    // With 200 of 1000 total bytes read, the progress is 0.95 * 200 / 1000 = 0.19.
                    // Zero-size files never enter this loop, so no notification is sent for them.
                    notifyListenersProgressUpdate(UNPACK_PROGRESS_TOTAL * bytesRead / totalSize);
                }
                baseOffset += size;
            } finally {
                fos.close();
            }
        }
        // write the __info file listing the unpacked files
        fos = new FileOutputStream(new File(outputPath, "__info"));
        try {
            // The __info file is written only after every file has been copied without an
            // exception.
            createInfo(directoryHeader, fos);
        } finally {
            fos.close();
        }
    }

    /**
     * Writes -1, the current time in milliseconds, the file count and then one file name per line,
     * in directory order.
     */
    private void createInfo(DirectoryHeader directoryHeader, OutputStream output) throws IOException {
        PrintStream ps = new PrintStream(output);
        ps.println(-1);
        ps.println(System.currentTimeMillis());
        int filesCount = directoryHeader.getFileCount();
        ps.println(filesCount);
        for (int i = 0; i < filesCount; i++) {
            ps.println(directoryHeader.getFileName(i));
        }
    }

    /**
     * Listeners run synchronously on the thread calling unpack, in the order they were added.
     */
    private void notifyListenersProgressUpdate(float progress) {
        for (UnpackerProgressListener listener : listeners) {
            listener.onAssetBundleProgressUpdate(this, progress);
        }
    }
}
