/*
 * JUnit tests that build the applet through PaginaDigitalizar, press its buttons by calling
 * actionPerformed on the test thread, and check what was printed and what reached the upload
 * folder. A tee installed once before all tests copies System.out into a shared buffer. Each test
 * empties that buffer, starts its own server and points scanner.dir and user.dir into a fresh
 * temporary folder. Scans finish on the scanner's thread, so a test polls the buffer for the
 * page's javascript:recargarPDF() call before asserting anything that depends on the scan.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.UIManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lowagie.text.pdf.PdfReader;
import com.sun.net.httpserver.HttpServer;

/**
 * Drives the real applet as PaginaDigitalizar loads it, against a ServidorDigital on a free port
 * of localhost and scanner folders made here. What the page and the server print is read back.
 */
class DigitalizarTest {

	/**
	 * Indexes into applet.getComponents(), in the order the labels are asserted at the start of
	 * inicioLeeLosParametros.
	 */
	private static final int DISPOSITIVO = 0, DIGITALIZAR = 1, VISUALIZAR = 2;
	/**
	 * Static because the tee stream installed in capturarSalida writes here for the whole run,
	 * from the test, scanner and server threads alike.
	 */
	private static final ByteArrayOutputStream salida = new ByteArrayOutputStream();

	/**
	 * A new folder for each test, holding the escaner sources, the subidas upload folder and the
	 * file_scanner.pdf the tests expect under user.dir.
	 */
	@TempDir
	Path carpeta;
	private HttpServer servidor;
	private String codeBase;

	@BeforeAll
	static void capturarSalida() {
		// The server drops a request not read within two seconds, such as a TLS hello.
		System.setProperty("sun.net.httpserver.maxReqTime", "2");
		// The original console is kept so output still shows while it is being captured.
		PrintStream consola = System.out;
		System.setOut(new PrintStream(new OutputStream() {
			// Single bytes go through the array write, so every byte takes the same locked path.
			public void write(int b) {
				write(new byte[] { (byte) b }, 0, 1);
			}

			public void write(byte[] b, int desde, int largo) {
				consola.write(b, desde, largo);
				// Locks on the same monitor as texto(), so a read never interleaves with a write.
				synchronized(salida) {
					salida.write(b, desde, largo);
				}
			}
		}, true));
	}

	@BeforeEach
	void iniciar() throws IOException {
		// Emptied so text left by an earlier test can't satisfy esperar.
		salida.reset();
		servidor = ServidorDigital.iniciar(0, carpeta.resolve("subidas"));
		// The closing slash matters: transferFileEnviaPorTrozos shows an upload failing without
		// it.
		codeBase = "http://localhost:" + servidor.getAddress().getPort() + "/digital/";
		// TwainSource lists the subfolders of scanner.dir as its sources, so this must be set
		// before a scan or a device choice.
		System.setProperty("scanner.dir", carpeta.resolve("escaner").toString());
		System.setProperty("user.dir", carpeta.toString());
	}

	@AfterEach
	void parar() {
		servidor.stop(0);
	}

	@Test
	void inicioLeeLosParametros() throws Exception {
		// Parameters are given as name=value, as the page's param tags would give them.
		Digitalizar applet = new PaginaDigitalizar(codeBase, "modo=2", "lado=1", "ppp=300", "panel=1").cargar();
		assertEquals(List.of(2, 1, 300, 1), List.of(applet.getModo(), applet.getLado(), applet.getPpp(), applet.getPanel()));
		assertEquals(List.of("Dispositivo", "Digitalizar", "Visualizar"),
				Stream.of(applet.getComponents()).map(b -> ((Button) b).getLabel()).toList());
		// Visualizar starts disabled and is enabled only after a scan has been uploaded.
		assertEquals(List.of(true, true, false), botones(applet));

		salida.reset();
		applet = new PaginaDigitalizar(codeBase).cargar();
		assertEquals(List.of(0, 0, 200, 0), List.of(applet.getModo(), applet.getLado(), applet.getPpp(), applet.getPanel()));
		// With no parameters, the applet prints 9 for modulo and user and null for idDigital.
		assertTrue(texto().contains("modulo-> 9\nuser-> 9\nidDigital-> null"), texto());

		// A ppp that is not a number makes loading fail rather than fall back to 200.
		assertThrows(NumberFormatException.class, () -> new PaginaDigitalizar(codeBase, "ppp=alta").cargar());
	}

	@Test
	void dispositivoEligeLaFuenteQueSeEscanea() throws Exception {
		// Source A has two pages and B has one, so a one-page PDF proves that B was scanned.
		escaner("A", 2);
		escaner("B", 1);
		Digitalizar applet = new PaginaDigitalizar(codeBase).cargar();
		// Must start before Dispositivo is pressed, because the modal chooser blocks the pressing
		// thread until it is answered.
		elegirEnElDialogo("B");
		pulsar(applet, DISPOSITIVO);
		pulsar(applet, DIGITALIZAR);
		esperar("javascript:recargarPDF()");
		assertEquals(1, new PdfReader(Files.readAllBytes(subidas().get(0))).getNumberOfPages());
	}

	@Test
	void digitalizarSubeUnPdfDeUnaPaginaPorImagen() throws Exception {
		escaner("A", 2);
		// From the printed source state: modo=1 gives pixel type 1 (grey), lado=1 gives duplex
		// true, ppp=100 gives resolution 100.0, and panel=1 shows the interface.
		Digitalizar applet = new PaginaDigitalizar(codeBase, "modo=1", "lado=1", "ppp=100", "panel=1",
				"modulo=4", "user=5", "idDigital=D7").cargar();
		pulsar(applet, DIGITALIZAR);
		String texto = esperar("javascript:recargarPDF()");
		assertTrue(texto.contains("tipo de pixel 1, resolucion 100.0, duplex true, interfaz true"), texto);
		assertTrue(texto.contains("usuario 5, moduloActivo 4, idDigital D7, 1 partes"), texto);
		assertTrue(texto.contains("javascript:success()"), texto);
		PdfReader pdf = new PdfReader(Files.readAllBytes(subidas().get(0)));
		assertEquals(2, pdf.getNumberOfPages());
		assertEquals(List.of(892f, 1263f), List.of(pdf.getPageSize(2).getWidth(), pdf.getPageSize(2).getHeight()));
		// The upload is byte for byte the file_scanner.pdf written under user.dir.
		assertArrayEquals(Files.readAllBytes(carpeta.resolve("file_scanner.pdf")), Files.readAllBytes(subidas().get(0)));
		assertEquals(List.of(true, true, true), botones(applet));

		// With the server gone, the page is told and Visualizar stays disabled.
		servidor.stop(0);
		salida.reset();
		// The same scan with the server stopped, so only the upload fails.
		pulsar(applet, DIGITALIZAR);
		assertTrue(esperar("javascript:recargarPDF()").contains("javascript:failure()"), texto());
		assertEquals(List.of(true, true, false), botones(applet));
	}

	@Test
	void digitalizarSinImagenesNoSubeNada() throws Exception {
		// With no source at all, the page is told and the buttons come back.
		Digitalizar applet = new PaginaDigitalizar(codeBase).cargar();
		// No escaner folder exists yet, so there is no source at all.
		pulsar(applet, DIGITALIZAR);
		assertTrue(esperar("javascript:recargarPDF()").contains("javascript:failure()"), texto());
		assertEquals(List.of(true, true, false), botones(applet));

		salida.reset();
		// A file that ImageIO can't read makes Scanner report EXCEPTION instead of ACQUIRED.
		Files.writeString(escaner("A", 0).resolve("nota.txt"), "no es una imagen");
		pulsar(applet, DIGITALIZAR);
		String texto = esperar("javascript:recargarPDF()");
		assertTrue(texto.contains("EXCEPTION"), texto);
		assertEquals(List.of(), subidas());
		assertEquals(List.of(true, true, false), botones(applet));

		// A file_scanner.pdf that can't be replaced loses the page: the page is told.
		salida.reset();
		escaner("A", 1);
		// A folder with a child now sits at the path of file_scanner.pdf, so that path can't be
		// written as a file.
		Files.createDirectories(carpeta.resolve("file_scanner.pdf").resolve("x"));
		pulsar(applet, DIGITALIZAR);
		assertTrue(esperar("javascript:recargarPDF()").contains("javascript:failure()"), texto());
		assertEquals(List.of(), subidas());
	}

	@Test
	void visualizarSinArchivoSeDeshabilita() throws Exception {
		escaner("A", 1);
		Digitalizar applet = new PaginaDigitalizar(codeBase).cargar();
		pulsar(applet, DIGITALIZAR);
		esperar("javascript:recargarPDF()");
		assertTrue(applet.getComponent(VISUALIZAR).isEnabled());
		Files.delete(carpeta.resolve("file_scanner.pdf"));
		pulsar(applet, VISUALIZAR);
		assertFalse(applet.getComponent(VISUALIZAR).isEnabled());
	}

	@Test
	void transferFileEnviaPorTrozos() throws Exception {
		// 9,000,000 random bytes from a fixed seed, so every run sends the same data and the
		// upload is expected in 3 chunks.
		byte[] datos = new byte[9_000_000];
		new Random(1).nextBytes(datos);
		Path archivo = Files.write(carpeta.resolve("grande.pdf"), datos);
		Digitalizar applet = new PaginaDigitalizar(codeBase).cargar();
		applet.transferFile(archivo.toString());
		assertTrue(texto().contains("3 partes, 9000000 bytes"), texto());
		assertArrayEquals(datos, Files.readAllBytes(subidas().get(0)));
		assertEquals(new URL(codeBase + "x.pdf"), applet.getURL("x.pdf"));

		// Without its closing slash, the code base names a path the server does not serve.
		salida.reset();
		new PaginaDigitalizar(codeBase.substring(0, codeBase.length() - 1)).cargar().transferFile(archivo.toString());
		assertTrue(texto().contains("javascript:failure()"), texto());

		// An https page's upload goes over TLS, never in clear to this http port.
		salida.reset();
		// The TLS hello to this plain HTTP port is dropped after the two-second limit set in
		// capturarSalida. The count of uploads stays at 1.
		new PaginaDigitalizar(codeBase.replace("http:", "https:")).cargar().transferFile(archivo.toString());
		assertTrue(texto().contains("javascript:failure()"), texto());
		assertEquals(1, subidas().size());
	}

	@Test
	void enviarArchivoRecibeLaRespuestaDelServidor() throws Exception {
		Digitalizar applet = new PaginaDigitalizar(codeBase).cargar();
		Path archivo = Files.writeString(carpeta.resolve("doc.pdf"), "%PDF-1.4 contenido");
		// enviarArchivo returns true whenever the exchange completes; the server's Boolean answer
		// decides between success() and failure().
		assertTrue(applet.enviarArchivo(archivo.toFile()));
		assertTrue(texto().contains("javascript:success()"), texto());
		assertArrayEquals(Files.readAllBytes(archivo), Files.readAllBytes(subidas().get(0)));

		salida.reset();
		// An empty file still completes the exchange, but the server answers false, so the page is
		// told failure().
		assertTrue(applet.enviarArchivo(Files.createFile(carpeta.resolve("vacio.pdf")).toFile()));
		assertTrue(texto().contains("javascript:failure()"), texto());

		assertThrows(IOException.class, () -> new PaginaDigitalizar(codeBase.replace("http:", "https:")).cargar().enviarArchivo(archivo.toFile()));
		assertEquals(1, subidas().size());
	}

	private Path escaner(String nombre, int paginas) throws IOException {
		Path fuente = Files.createDirectories(carpeta.resolve("escaner").resolve(nombre));
		for(int i = 0; i < paginas; i++)
			ImageIO.write(new BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB), "png", fuente.resolve(i + ".png").toFile());
		return fuente;
	}

	/**
	 * Each upload is stored as a temporary file in subidas, so the list holds one entry per upload
	 * that completed.
	 */
	private List<Path> subidas() throws IOException {
		try(Stream<Path> archivos = Files.list(carpeta.resolve("subidas"))) {
			return archivos.toList();
		}
	}

	private static void pulsar(Digitalizar applet, int boton) {
		// Runs the handler directly on the test thread, with the button as the event source.
		applet.actionPerformed(new ActionEvent(applet.getComponent(boton), ActionEvent.ACTION_PERFORMED, ""));
	}

	private static List<Boolean> botones(Digitalizar applet) {
		return Stream.of(applet.getComponents()).map(Component::isEnabled).toList();
	}

	private static String texto() {
		synchronized(salida) {
			return salida.toString();
		}
	}

	/**
	 * The scan runs on the scanner's own thread: waits until the page has been told of its end.
	 */
	private static String esperar(String llamada) throws InterruptedException {
		// Polls every 100 ms, for at most 300 rounds, about 30 seconds.
		for(int i = 0; i < 300 && !texto().contains(llamada); i++)
			Thread.sleep(100);
		// On timeout, fails with everything captured as the message.
		assertTrue(texto().contains(llamada), texto());
		return texto();
	}

	/**
	 * Answers the modal chooser as a user would: picks the name and presses OK.
	 */
	private static void elegirEnElDialogo(String nombre) {
		new Thread(() -> {
			for(int i = 0; i < 300; i++) {
				for(Window ventana : Window.getWindows()) {
					if(ventana instanceof JDialog && ventana.isShowing()) {
						// The combo box and button are driven on the event dispatch thread, where
						// Swing expects it.
						EventQueue.invokeLater(() -> {
							((JComboBox<?>) buscar(ventana, JComboBox.class::isInstance)).setSelectedItem(nombre);
							// The OK label is read from UIManager, so the button is found whatever
							// the locale's text.
							String ok = UIManager.getString("OptionPane.okButtonText");
							((JButton) buscar(ventana, c -> c instanceof JButton && ok.equals(((JButton) c).getText()))).doClick();
						});
						// Only the first dialog showing is answered; the helper thread then ends.
						return;
					}
				}
				try {
					Thread.sleep(100);
				} catch(InterruptedException e) {
					return;
				}
			}
		}).start();
	}

	/**
	 * Depth-first over the tree: the first component that matches, or null when none does.
	 */
	private static Component buscar(Component componente, Predicate<Component> criterio) {
		if(criterio.test(componente))
			return componente;
		if(componente instanceof Container)
			for(Component hijo : ((Container) componente).getComponents()) {
				Component encontrado = buscar(hijo, criterio);
				if(encontrado != null)
					return encontrado;
			}
		return null;
	}
}
