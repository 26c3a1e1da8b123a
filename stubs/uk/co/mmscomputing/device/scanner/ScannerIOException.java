/*
 * Stand-in for the mmscomputing TWAIN library and its scanner, which can't be had here: a plain
 * replacement with only what Digitalizar calls. See Scanner for how it "scans".
 */
package uk.co.mmscomputing.device.scanner;

import java.io.IOException;

public class ScannerIOException extends IOException {

	public ScannerIOException(String mensaje) {
		super(mensaje);
	}
}
