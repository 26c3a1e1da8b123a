/*
 * Applet that drives a TWAIN scanner, gathers each scanned page into a PDF in the user's working
 * directory, then uploads that file in chunks by HTTP POST to its own server, reporting results to
 * the host page through JavaScript calls. The Digitalizar button creates a fresh Document, and the
 * scanner then calls back into update(type, metadata). NEGOTIATE applies the colour, resolution,
 * panel and duplex settings read in init. ACQUIRED opens the PDF on the first page and adds every
 * page. A finished STATECHANGE closes the PDF, runs transferFile and re-enables the buttons. The
 * fields document, cont, nameFile, archivoLocal and in are shared across these callbacks.
 */
import com.lowagie.text.Document;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfWriter;

import java.applet.Applet;
import java.awt.Button;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Label;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import uk.co.mmscomputing.device.scanner.Scanner;
import uk.co.mmscomputing.device.scanner.ScannerDevice;
import uk.co.mmscomputing.device.scanner.ScannerIOException;
import uk.co.mmscomputing.device.scanner.ScannerIOMetadata;
import uk.co.mmscomputing.device.scanner.ScannerListener;
import uk.co.mmscomputing.device.twain.TwainIOMetadata;
import uk.co.mmscomputing.device.twain.TwainSource;

public class Digitalizar extends Applet implements ActionListener, ScannerListener {

	/**
	 * BUFFER_SIZE is the size of each read during upload, and MAX_CHUNK_SIZE is the most bytes
	 * sent in one POST; 4096000 is exactly 1000 buffers.
	 */
	public static final int BUFFER_SIZE = 4096;
	public static final int MAX_CHUNK_SIZE = 4096000;
	/**
	 * Header names sent with every chunk, so the server can tie the chunks of one upload together
	 * and order them.
	 */
	public static final String FILE_NAME_HEADER = "Transfer-File-Name";
	public static final String CLIENT_ID_HEADER = "Transfer-Client-ID";
	public static final String FILE_CHUNK_HEADER = "Transfer-File-Chunk";
	public static final String FILE_CHUNK_COUNT_HEADER = "Transfer-File-Chunk-Count";
	public static final String USER_ID_HEADER = "User-id-Chunk";
	public static final String MODULO_ACTIVO = "moduloActivo";
	public static final String ID_DIGITAL = "idDigital";

	private Image           bgImage = null;
	private Choice          imp     = new Choice();
	private Label           num     = new Label();
	private String[]        items   = null;
	private Button          select  = new Button();
	private Button          acquire = new Button();
	private Button          preview = new Button();
	/**
	 * Replaced on each Digitalizar press, opened lazily when the first page arrives, and closed
	 * when the scan reports it has finished.
	 */
	private Document 		document;
	private Scanner         scanner;
	/**
	 * Pages added to the current document; reset to 0 on each Digitalizar press and used to decide
	 * whether a new page is needed.
	 */
	private int cont  						= 0;
	/**
	 * The PDF that the Visualizar button opens.
	 */
	private File archivoLocal				= null;
	/**
	 * Opened by transferFile and closed by the finished-state handler after the upload.
	 */
	private FileInputStream in				= null;
	/**
	 * Path of the PDF, rebuilt when the first page of each scan arrives.
	 */
	private StringBuffer nameFile			= new StringBuffer();
	/**
	 * modo, lado, ppp and panel drive the scanner settings; modulo and user are only sent as
	 * upload headers.
	 */
	private int modo 						= 0;
	private int lado 						= 0;
	private int ppp 						= 0;
	private int panel 						= 0;
	private int modulo 						= 0;
	private int user 						= 0;
	private String idDigital;

	/**
	 * Places the three buttons by absolute bounds, because the layout is null. A parameter that is
	 * present but not an integer makes parseInt throw out of init. Defaults are modo 0, lado 0,
	 * ppp 200, panel 0, modulo 9 and user 9, while idDigital stays null when absent.
	 */
	public void init() {
		setLayout(null);
		select.setLabel("Dispositivo");
		select.setBounds(0, 0, 70, 20);
		this.add(select);

		acquire.setLabel("Digitalizar");
		acquire.setBounds(80, 0, 70, 20);
		this.add(acquire);
		
		preview.setLabel("Visualizar");
		preview.setBounds(160, 0, 70, 20);
		preview.setEnabled(false);
		this.add(preview);
		
		select.addActionListener(this);
		acquire.addActionListener(this);
		preview.addActionListener(this);
		
		scanner = Scanner.getDevice();
		scanner.addListener(this);
		
		modo 		= getParameter("modo") != null 		? Integer.parseInt(getParameter("modo")):0;
		lado 		= getParameter("lado") != null 		? Integer.parseInt(getParameter("lado")):0;
		ppp  		= getParameter("ppp") != null  		? Integer.parseInt(getParameter("ppp")):200;
		panel 		= getParameter("panel") != null		? Integer.parseInt(getParameter("panel")):0;
		modulo 		= getParameter("modulo") != null	? Integer.parseInt(getParameter("modulo")):9;
		user 		= getParameter("user") != null		? Integer.parseInt(getParameter("user")):9;
		idDigital 	= getParameter("idDigital");
		
		System.out.println("modo -> " + modo);
		System.out.println("lado -> " + lado);
		System.out.println("ppp  -> " + ppp);
		System.out.println("panel-> " + panel);
		System.out.println("modulo-> " + modulo);
		System.out.println("user-> " + user);
		System.out.println("idDigital-> " + idDigital);
	}

	/**
	 * Calls paint directly instead of the default update, which would clear the area first.
	 */
	public void update(Graphics g) {
		paint(g);
	}

	public void actionPerformed(ActionEvent e) {
		// The cast holds because this listener is registered only on the three buttons.
		Button boton = (Button) e.getSource();
		if(boton == select) {
			try {
				// Fetches the device again and re-adds the listener before showing the source
				// chooser.
				scanner  = Scanner.getDevice();
				scanner.addListener(this);
				scanner.select();
			} catch (ScannerIOException e1) {
				e1.printStackTrace();
			}
		} else if(boton == acquire) {
			// The buttons stay disabled for the whole scan and come back only in the finished
			// STATECHANGE branch.
			select.setEnabled(false);
			acquire.setEnabled(false);
			preview.setEnabled(false);
			int porcentaje = 150;
			cont = 0;
			// A4 proportions (595 by 842 points) scaled by 1.5, giving a page of about 892 by 1263
			// points.
			Rectangle r = new Rectangle((int)(porcentaje *5.95),(int)(porcentaje *8.42));
			r.setBackgroundColor(Color.LIGHT_GRAY);
			document = new Document(r);
			try {
				scanner.acquire();
			} catch (ScannerIOException e1) {
				e1.printStackTrace();
			}
		} else if(boton == preview) {
			// Opens the PDF in the desktop's default viewer; when the file is gone, the button is
			// disabled instead.
			if(archivoLocal != null && archivoLocal.exists()) {
				try {
					Desktop.getDesktop().open(archivoLocal);
				} catch (IOException e1) {
					preview.setEnabled(false);
					e1.printStackTrace();
				}
			} else {
				preview.setEnabled(false);
			}
		}
	}

	/**
	 * Each callback first checks the TWAIN source, then dispatches on the event type. This relies
	 * on the Digitalizar press having already created document.
	 */
	public void update(ScannerIOMetadata.Type type, ScannerIOMetadata metadata) {
		TwainSource source = ((TwainIOMetadata)metadata).getSource();
		try {
			// With no TWAIN source present, the page's failure() is called. If the source has no
			// product chosen yet, the first listed product is selected.
			if(TwainSource.getProductNames().length == 0)
				throw new Exception("No hay dispositivos para realizar la operacion");
			if(source.getProductName().equals(""))
				source.select(TwainSource.getProductNames()[0]);
		} catch (ScannerIOException e1) {
			e1.printStackTrace();
		} catch (Exception e1) {
			e1.printStackTrace();
			avisarFallo();
		}
		// Each acquired image becomes one PDF page.
		if(type.equals(ScannerIOMetadata.ACQUIRED)) {
			System.out.println("ACQUIRED");
			BufferedImage image = metadata.getImage();
			System.out.println("Have an image now!");
			try {
				// Only the first page of a scan creates the file: it builds user.dir plus
				// file_scanner.pdf, deletes an older copy, attaches a PdfWriter and opens the
				// document.
				if(!document.isOpen()) {
					nameFile.setLength(0);
					nameFile.append(System.getProperty("user.dir"))
							.append(System.getProperty("file.separator"))
							.append("file_scanner.pdf");
					System.out.println(nameFile.toString());
					
					archivoLocal = new File(nameFile.toString());
					if(archivoLocal.exists()) {
						System.gc();
						archivoLocal.delete();
					}
					preview.setEnabled(false);
					PdfWriter.getInstance(document, new FileOutputStream(nameFile.toString()));
					document.open();
				}
				
				// Each image is redrawn into an ARGB buffer exactly the size of the page, so it
				// fills the page whatever the scan resolution.
				int w = (int)document.getPageSize().getWidth();
				int h = (int)document.getPageSize().getHeight();
				
				BufferedImage buffer = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
				Graphics2D g = buffer.createGraphics();

				// Above 100 ppp, the image is first drawn with bilinear interpolation.
				if(getPpp() > 100){
					System.out.println("Escalando la imagen");
					g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
					g.drawImage(image, 0, 0, w, h, null);
					g.dispose();
					image = buffer;
				}
				g.drawImage(image.getScaledInstance(w, h, Image.SCALE_FAST), 0, 0, null);
				g.dispose();
				image=buffer;
				
				com.lowagie.text.Image img =  com.lowagie.text.Image.getInstance(image, null);
				// Position (0,0) is the page's lower-left corner, so the page-sized image covers
				// the whole page.
				img.setAbsolutePosition( 0, 0);
				// The first image goes on the page that document.open started; only later images
				// need a new page.
				if(cont != 0)
					document.newPage();
				document.add(img);
				cont++;
			
			} catch(Exception e) {
				e.printStackTrace();
				avisarFallo();
			}
		}
		else if(type.equals(ScannerIOMetadata.NEGOTIATE)) {
			System.out.println("NEGOTIATE");
			ScannerDevice device = metadata.getDevice();
			try {
				// 257: pixel type capability
				if(getModo() == 1){
					source.setCapability(257, 1);
				} else if(getModo() == 2){
					source.setCapability(257, 2);
				} else{
					source.setCapability(257, 0);
				}
				source.setResolution(getPpp());
				source.setShowUserInterface(getPanel() == 1);
				source.setCancel(false);
				source.setCapability(4115, getLado() == 1);
				device.setShowUserInterface(getPanel()==1);
				device.setShowProgressBar(false);
				device.setCancel(false);
			} catch (Exception e) { e.printStackTrace(); }
		}
		else if(type.equals(ScannerIOMetadata.STATECHANGE)) {
			System.out.println("STATECHANGE");
			System.err.println(metadata.getStateStr());
			// The document is open only if at least one page arrived, so an empty scan uploads
			// nothing. Visualizar is re-enabled from whether the file exists, and select and
			// acquire are always re-enabled.
			if(metadata.isFinished()){
				System.out.println("Salida");
				if(document.isOpen()) {
					document.close();
					File file = new File(nameFile.toString());
					try {
						preview.setEnabled(file.exists());
						transferFile(nameFile.toString());
						System.out.println("Archivo a enviar = " + nameFile.toString());
					} catch (Exception e) { e.printStackTrace(); }
				}
				System.out.println("Cerrado el documento");
				if(in != null){
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				select.setEnabled(true);
				acquire.setEnabled(true);
                try {
                	System.out.println("recargando pdf");
                    // Asks the host page to run recargarPDF once the scan has ended.
                    getAppletContext().showDocument(new URL("javascript:recargarPDF()"));
                } catch (MalformedURLException me) {
                	System.out.println("Fallo la recarga");
                }
            }
		}
		else if(type.equals(ScannerIOMetadata.EXCEPTION)) {
			System.out.println("EXCEPTION");
			metadata.getException().printStackTrace();
		}
		else {
			System.out.println("Ningun caso");
		}
	}
	/**
	 * Resolves filename against the code base; returns null for a malformed result.
	 */
	protected URL getURL(String filename){
		URL codeBase = getCodeBase();
		try {
			System.out.println(filename);
			System.out.println(codeBase);
			return new URL(codeBase,filename);
		} 
		catch (MalformedURLException e) {
			System.out.println("Couldn't create image: badly specified URL");
			return null;
		}
	}
	/**
	 * Calls the page's failure(), for a scan or upload that went wrong.
	 */
	private void avisarFallo() {
		try {
			getAppletContext().showDocument(new URL("javascript:failure()"));
		} catch (MalformedURLException me) {}
	}
	/**
	 * Splits the file into chunks of at most MAX_CHUNK_SIZE. For 10,000,000 bytes, 10,000,000 /
	 * 4,096,000 = 2 with remainder 1,808,000, so there are 3 chunks: 4,096,000, 4,096,000 and
	 * 1,808,000. An empty file gives 0 chunks and sends no request.
	 */
	public void transferFile(String fileName)  {
		try{

			// The upload target is the applet's own protocol, host and port with "loadFileDigital.do"
			// appended to the code base path. A port of -1, meaning the code base names none,
			// makes the URL use the protocol's default port.
			String serv = this.getCodeBase().getPath().concat("loadFileDigital.do");
			String host = this.getCodeBase().getHost();
			int port = this.getCodeBase().getPort();
			System.out.println(serv);
			System.out.println(host);
			System.out.println(port);

			URL url = new URL (this.getCodeBase().getProtocol(),host, port, serv);
			if (url == null){
				return;
			}

			File file = new File(fileName);
			long fileSize = file.length();
			in = new FileInputStream(file);
			int nChunks = (int)(fileSize / MAX_CHUNK_SIZE);
			if ((fileSize % MAX_CHUNK_SIZE) > 0){
				nChunks++;
			}
			byte[] buf = new byte[BUFFER_SIZE];
			long bytesRemaining = fileSize;
			// Long.MIN_VALUE times a value in [0,1) gives a random number from MIN_VALUE up to 0.
			// The same ID goes on every chunk of this upload.
			String clientID= String.valueOf((long)(Long.MIN_VALUE * Math.random()));

			for (int i=0; i<nChunks; i++) {
				System.out.println(url.toString());
				// Each chunk uses its own connection and carries its index i out of nChunks.
				HttpURLConnection conn = (HttpURLConnection)url.openConnection();
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setDoInput(true);
				conn.setUseCaches(false);

				int chunkSize = (int)((bytesRemaining > MAX_CHUNK_SIZE) ? MAX_CHUNK_SIZE : bytesRemaining);
				bytesRemaining -= chunkSize;

				conn.setRequestProperty("Content-Type", "application/octet-stream");
				conn.setRequestProperty("Content-Length", String.valueOf(chunkSize));
				conn.setRequestProperty(CLIENT_ID_HEADER, clientID);
				conn.setRequestProperty(FILE_NAME_HEADER, fileName);
				conn.setRequestProperty(FILE_CHUNK_COUNT_HEADER, String.valueOf(nChunks));
				conn.setRequestProperty(FILE_CHUNK_HEADER, String.valueOf(i));
				conn.setRequestProperty(USER_ID_HEADER, String.valueOf(user));
				conn.setRequestProperty(MODULO_ACTIVO, String.valueOf(modulo));
				conn.setRequestProperty(ID_DIGITAL, idDigital);


				OutputStream out = conn.getOutputStream();
				int bytesRead=0;
				// Copies buffers from the shared stream until chunkSize bytes are written or the
				// file ends; the next chunk continues where this one stopped.
				while (bytesRead < chunkSize) {
					int read = in.read(buf);
					if (read == -1) {
						break;
					}
					if (read > 0) {
						bytesRead += read;
						out.write(buf, 0, read);
					}
				}
				out.close();
				// Each chunk reports success() or failure() to the page. A failed chunk does not
				// stop the loop.
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					System.err.println(conn.getResponseMessage());
					getAppletContext().showDocument(new URL("javascript:failure()"));
					preview.setEnabled(false);
				} else {
					getAppletContext().showDocument(new URL("javascript:success()"));
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			avisarFallo();
			preview.setEnabled(false);
		}
	}
	/**
	 * Sends the whole PDF as one serialized byte array by PUT. It tries up to 5 times, 3 seconds
	 * apart, to open the response stream, and an interrupted wait stops the retries. It returns
	 * true whenever a reply was read; the Boolean inside only chooses success() or failure().
	 */
	public boolean enviarArchivo(File pdf) throws IOException, ClassNotFoundException {
		String serv = this.getCodeBase().getPath().concat("loadFileDigital.do");
		String host = this.getCodeBase().getHost();
		int port = this.getCodeBase().getPort();
		System.out.println(serv);
		System.out.println(host);
		System.out.println(port);
		URL url = new URL (this.getCodeBase().getProtocol(),host, port, serv);
		HttpURLConnection connection = (HttpURLConnection)url.openConnection();
		connection.setRequestMethod("PUT");
		connection.setDoInput(true);
		connection.setDoOutput(true);
		connection.setUseCaches(false);
		connection.setRequestProperty("Content-Type","application/x-java-serialized-object");
		ObjectOutputStream output = new ObjectOutputStream(connection.getOutputStream());
		output.writeObject(getBytes(pdf));
		output.flush();
		output.close();
		ObjectInputStream input = null;
		for(int i = 0; i < 5; i++) {
			try {
				System.out.println("Estableciendo comunicacion con el servidor..." + i);
				input = new ObjectInputStream(connection.getInputStream());
				System.out.println("Conexion establecida...");
				break;
			} catch(IOException ex) {
				System.out.println("Ocurrion un error, intentamos nuevamente en 3 segundo");
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					break;
				}
			}
		}
		boolean response = false;
		if(input != null) {
			// Checks without a class, such as depth and reference counts, pass; the only class
			// accepted is Boolean, and anything else is rejected.
			input.setObjectInputFilter(info -> (info.serialClass() == null || info.serialClass() == Boolean.class)
					? ObjectInputFilter.Status.ALLOWED : ObjectInputFilter.Status.REJECTED);
			Boolean resp = (Boolean) input.readObject();
			input.close();
			try {
				if(resp) {
					getAppletContext().showDocument(new URL("javascript:success()"));
				} else {
					getAppletContext().showDocument(new URL("javascript:failure()"));
				}
			} catch (MalformedURLException e) {}
			response = true;
			System.out.println(resp);
		} else {
			System.out.println("No se pudo establecer una conexion con el servidor.");
		}
		return response;
	}
	/**
	 * Sizes the array from available() and fills it with one read call.
	 */
	public static byte[] getBytes(File file) throws IOException {
		FileInputStream fis = new FileInputStream(file);
		int bytes = fis.available();
		byte[] newFile = new byte[bytes];
		fis.read(newFile);
		fis.close();
		return newFile;
	}
	/**
	 * These accessors supply the settings that the NEGOTIATE and ACQUIRED handlers read.
	 */
	public int getLado() {
		return lado;
	}
	public void setLado(int lado) {
		this.lado = lado;
	}
	public int getModo() {
		return modo;
	}
	public void setModo(int modo) {
		this.modo = modo;
	}
	public int getPanel() {
		return panel;
	}
	public void setPanel(int panel) {
		this.panel = panel;
	}
	public int getPpp() {
		return ppp;
	}
	public void setPpp(int ppp) {
		this.ppp = ppp;
	}
}
