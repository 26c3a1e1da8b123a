/*
 * Stand-in for the mmscomputing TWAIN library and its scanner, which can't be had here: a plain
 * replacement with only what Digitalizar calls. See Scanner for how it "scans".
 */
package uk.co.mmscomputing.device.scanner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;

import uk.co.mmscomputing.device.twain.TwainIOMetadata;
import uk.co.mmscomputing.device.twain.TwainSource;

/**
 * One scanner device with its own TWAIN source. Scanning reads the image files of the source's
 * folder (see TwainSource) in name order, one page each.
 */
public class Scanner implements ScannerDevice {

	private final List<ScannerListener> listeners = new CopyOnWriteArrayList<>();
	private final TwainSource source = new TwainSource();
	private boolean showUserInterface;
	private boolean showProgressBar;
	private boolean cancel;

	public static Scanner getDevice() {
		return new Scanner();
	}

	public void addListener(ScannerListener listener) {
		listeners.add(listener);
	}

	/**
	 * A modal chooser of the sources present. Cancel leaves the source as it was.
	 */
	public void select() throws ScannerIOException {
		Object elegido = JOptionPane.showInputDialog(null, "Seleccione el dispositivo", "Dispositivo",
				JOptionPane.QUESTION_MESSAGE, null, TwainSource.getProductNames(), source.getProductName());
		if(elegido != null)
			source.select(elegido.toString());
	}

	/**
	 * As a driver does, the scan runs on a thread of its own and reports through the listeners.
	 */
	public void acquire() throws ScannerIOException {
		new Thread(this::escanear, "twain").start();
	}

	private void escanear() {
		notificar(ScannerIOMetadata.NEGOTIATE, new TwainIOMetadata(this, source));
		System.out.println(this + ", " + source);
		// The folder is read only after NEGOTIATE, whose listener may have chosen the source.
		File[] paginas = source.getFolder().listFiles(File::isFile);
		if(paginas == null)
			paginas = new File[0];
		Arrays.sort(paginas);
		for(File pagina : paginas) {
			ScannerIOMetadata metadata = new TwainIOMetadata(this, source);
			try {
				BufferedImage imagen = ImageIO.read(pagina);
				if(imagen == null)
					throw new ScannerIOException("No es una imagen: " + pagina);
				metadata.setImage(source.convertir(imagen));
			} catch(IOException e) {
				metadata.setException(e);
			}
			notificar(metadata.getImage() != null ? ScannerIOMetadata.ACQUIRED : ScannerIOMetadata.EXCEPTION, metadata);
		}
		ScannerIOMetadata fin = new TwainIOMetadata(this, source);
		fin.setState("Escaneo terminado: " + paginas.length + " archivos", true);
		notificar(ScannerIOMetadata.STATECHANGE, fin);
	}

	private void notificar(ScannerIOMetadata.Type type, ScannerIOMetadata metadata) {
		for(ScannerListener listener : listeners)
			listener.update(type, metadata);
	}

	public void setShowUserInterface(boolean mostrar) {
		showUserInterface = mostrar;
	}

	public void setShowProgressBar(boolean mostrar) {
		showProgressBar = mostrar;
	}

	public void setCancel(boolean cancelar) {
		cancel = cancelar;
	}

	public String toString() {
		return "Dispositivo: interfaz " + showUserInterface + ", progreso " + showProgressBar + ", cancelar " + cancel;
	}
}
