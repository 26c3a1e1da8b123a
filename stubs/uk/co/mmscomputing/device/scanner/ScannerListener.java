/*
 * Stand-in for the mmscomputing TWAIN library and its scanner, which can't be had here: a plain
 * replacement with only what Digitalizar calls. See Scanner for how it "scans".
 */
package uk.co.mmscomputing.device.scanner;

public interface ScannerListener {

	void update(ScannerIOMetadata.Type type, ScannerIOMetadata metadata);
}
