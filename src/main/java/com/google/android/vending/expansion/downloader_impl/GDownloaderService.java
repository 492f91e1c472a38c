package com.google.android.vending.expansion.downloader_impl;

import com.google.android.vending.expansion.downloader.DownloaderService;

/**
 * The app's expansion-file download service, declared in the manifest; DownloaderActivity starts
 * it and connects to it.
 */
public class GDownloaderService extends DownloaderService {
}
