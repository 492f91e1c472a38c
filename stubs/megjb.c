/* Stand-in for the China Mobile billing SDK's native library (libmegjb), built by the build: empty. */
