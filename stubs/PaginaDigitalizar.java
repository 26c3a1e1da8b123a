/*
 * Stand-in for the web page that embedded the applet and for the browser's Java plug-in that ran
 * it, neither of which can be had here. It does the page's part and no more: the code base, the
 * parameters, and a context whose showDocument prints the page's javascript: calls.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PaginaDigitalizar implements AppletStub, AppletContext {

	static {
		// The plug-in accepts javascript: URLs, which the applet hands to showDocument. Without a
		// handler, new URL("javascript:...") throws MalformedURLException.
		URL.setURLStreamHandlerFactory(protocolo -> !"javascript".equals(protocolo) ? null : new URLStreamHandler() {
			protected URLConnection openConnection(URL url) throws IOException {
				throw new IOException("Solo la pagina ejecuta " + url);
			}
		});
	}

	private final URL codeBase;
	private final Map<String, String> parametros = new HashMap<>();

	/**
	 * The parameters come as name=value, as the page's param tags gave them.
	 */
	public PaginaDigitalizar(String codeBase, String... parametros) throws MalformedURLException {
		this.codeBase = new URL(codeBase);
		for(String parametro : parametros) {
			String[] partes = parametro.split("=", 2);
			this.parametros.put(partes[0], partes[1]);
		}
	}

	/**
	 * Loads the applet as the plug-in does: stub, init() and start().
	 */
	public Digitalizar cargar() {
		Digitalizar applet = new Digitalizar();
		applet.setStub(this);
		applet.init();
		applet.start();
		return applet;
	}

	/**
	 * Arguments: the code base URL, then the applet's parameters as name=value.
	 */
	public static void main(String[] args) throws MalformedURLException {
		PaginaDigitalizar pagina = new PaginaDigitalizar(args[0], java.util.Arrays.copyOfRange(args, 1, args.length));
		Frame marco = new Frame("Digitalizar");
		marco.add(pagina.cargar());
		marco.setSize(260, 80);
		marco.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				System.exit(0);
			}
		});
		marco.setVisible(true);
	}

	public boolean isActive() {
		return true;
	}

	public URL getDocumentBase() {
		return codeBase;
	}

	public URL getCodeBase() {
		return codeBase;
	}

	public String getParameter(String nombre) {
		return parametros.get(nombre);
	}

	public AppletContext getAppletContext() {
		return this;
	}

	public void appletResize(int ancho, int alto) {
	}

	public void showDocument(URL url) {
		System.out.println("Pagina: " + url);
	}

	public void showDocument(URL url, String target) {
		showDocument(url);
	}

	public AudioClip getAudioClip(URL url) {
		return null;
	}

	public Image getImage(URL url) {
		return null;
	}

	public Applet getApplet(String nombre) {
		return null;
	}

	public Enumeration<Applet> getApplets() {
		return Collections.emptyEnumeration();
	}

	public void showStatus(String estado) {
	}

	public void setStream(String clave, InputStream stream) {
	}

	public InputStream getStream(String clave) {
		return null;
	}

	public Iterator<String> getStreamKeys() {
		return Collections.emptyIterator();
	}
}
