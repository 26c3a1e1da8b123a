/*
 * Stand-in for the mmscomputing TWAIN library and its scanner, which can't be had here: a plain
 * replacement with only what Digitalizar calls. See Scanner for how it "scans".
 */
package uk.co.mmscomputing.device.twain;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import uk.co.mmscomputing.device.scanner.ScannerIOException;

/**
 * The sources are the subfolders of the folder named by the system property scanner.dir, and the
 * image files in a source's folder are its pages.
 */
public class TwainSource {

	/** Capability codes as the applet sends them. */
	private static final int ICAP_PIXELTYPE = 257;
	private static final int CAP_DUPLEXENABLED = 4115;

	private String productName = "";
	private int pixelType;
	private boolean duplex;
	private double resolution;
	private boolean showUserInterface;
	private boolean cancel;

	public static String[] getProductNames() {
		String carpeta = System.getProperty("scanner.dir");
		File[] fuentes = carpeta == null ? null : new File(carpeta).listFiles(File::isDirectory);
		if(fuentes == null)
			return new String[0];
		return Arrays.stream(fuentes).map(File::getName).sorted().toArray(String[]::new);
	}

	public String getProductName() {
		return productName;
	}

	public void select(String productName) throws ScannerIOException {
		this.productName = productName;
	}

	public File getFolder() {
		return new File(System.getProperty("scanner.dir"), productName);
	}

	public void setCapability(int capability, int valor) throws ScannerIOException {
		if(capability != ICAP_PIXELTYPE)
			throw new ScannerIOException("Capacidad no admitida: " + capability + " = " + valor);
		pixelType = valor;
	}

	public void setCapability(int capability, boolean valor) throws ScannerIOException {
		if(capability != CAP_DUPLEXENABLED)
			throw new ScannerIOException("Capacidad no admitida: " + capability + " = " + valor);
		duplex = valor;
	}

	public void setResolution(double ppp) throws ScannerIOException {
		resolution = ppp;
	}

	public void setShowUserInterface(boolean mostrar) throws ScannerIOException {
		showUserInterface = mostrar;
	}

	public void setCancel(boolean cancelar) throws ScannerIOException {
		cancel = cancelar;
	}

	/**
	 * A page as the negotiated pixel type gives it: 0 black and white, 1 grey, 2 colour.
	 */
	public BufferedImage convertir(BufferedImage pagina) {
		int[] tipos = { BufferedImage.TYPE_BYTE_BINARY, BufferedImage.TYPE_BYTE_GRAY, BufferedImage.TYPE_INT_RGB };
		BufferedImage imagen = new BufferedImage(pagina.getWidth(), pagina.getHeight(), tipos[pixelType]);
		imagen.createGraphics().drawImage(pagina, 0, 0, null);
		return imagen;
	}

	public String toString() {
		return "Fuente " + productName + ": tipo de pixel " + pixelType + ", resolucion " + resolution
				+ ", duplex " + duplex + ", interfaz " + showUserInterface + ", cancelar " + cancel;
	}
}
