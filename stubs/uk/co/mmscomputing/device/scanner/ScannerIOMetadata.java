/*
 * Stand-in for the mmscomputing TWAIN library and its scanner, which can't be had here: a plain
 * replacement with only what Digitalizar calls. See Scanner for how it "scans".
 */
package uk.co.mmscomputing.device.scanner;

import java.awt.image.BufferedImage;

/**
 * What one event carries. Only the fields of its type are set: the image for ACQUIRED, the state
 * for STATECHANGE, the exception for EXCEPTION.
 */
public class ScannerIOMetadata {

	public enum Type { ACQUIRED, NEGOTIATE, STATECHANGE, EXCEPTION }

	public static final Type ACQUIRED = Type.ACQUIRED;
	public static final Type NEGOTIATE = Type.NEGOTIATE;
	public static final Type STATECHANGE = Type.STATECHANGE;
	public static final Type EXCEPTION = Type.EXCEPTION;

	private final ScannerDevice device;
	private BufferedImage image;
	private String stateStr;
	private boolean finished;
	private Exception exception;

	protected ScannerIOMetadata(ScannerDevice device) {
		this.device = device;
	}

	public ScannerDevice getDevice() {
		return device;
	}

	public BufferedImage getImage() {
		return image;
	}

	void setImage(BufferedImage image) {
		this.image = image;
	}

	public String getStateStr() {
		return stateStr;
	}

	public boolean isFinished() {
		return finished;
	}

	void setState(String stateStr, boolean finished) {
		this.stateStr = stateStr;
		this.finished = finished;
	}

	public Exception getException() {
		return exception;
	}

	void setException(Exception exception) {
		this.exception = exception;
	}
}
