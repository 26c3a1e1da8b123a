/*
 * Stand-in for the mmscomputing TWAIN library and its scanner, which can't be had here: a plain
 * replacement with only what Digitalizar calls. See Scanner for how it "scans".
 */
package uk.co.mmscomputing.device.twain;

import uk.co.mmscomputing.device.scanner.ScannerDevice;
import uk.co.mmscomputing.device.scanner.ScannerIOMetadata;

public class TwainIOMetadata extends ScannerIOMetadata {

	private final TwainSource source;

	public TwainIOMetadata(ScannerDevice device, TwainSource source) {
		super(device);
		this.source = source;
	}

	public TwainSource getSource() {
		return source;
	}
}
