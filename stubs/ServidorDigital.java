/*
 * Stand-in for the application server's loadFileDigital.do, which can't be had here: a small
 * server on localhost that really receives the applet's chunked POSTs (transferFile) and its PUT
 * of a serialized byte[] (enviarArchivo), and stores the files in a folder.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class ServidorDigital implements HttpHandler {

	private final Path carpeta;
	/** The chunks received so far, by Transfer-Client-ID. */
	private final Map<String, byte[][]> partes = new HashMap<>();

	public ServidorDigital(Path carpeta) {
		this.carpeta = carpeta;
	}

	/**
	 * Port 0 takes a free one; the server's address tells which.
	 */
	public static HttpServer iniciar(int puerto, Path carpeta) throws IOException {
		Files.createDirectories(carpeta);
		HttpServer servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), puerto), 0);
		servidor.createContext("/", new ServidorDigital(carpeta));
		servidor.start();
		return servidor;
	}

	/**
	 * Arguments: the port (8080) and the upload folder (uploads).
	 */
	public static void main(String[] args) throws IOException {
		int puerto = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		Path carpeta = Path.of(args.length > 1 ? args[1] : "uploads");
		iniciar(puerto, carpeta);
		System.out.println("loadFileDigital.do en http://localhost:" + puerto + "/, archivos en " + carpeta);
	}

	public void handle(HttpExchange intercambio) throws IOException {
		// The whole body is read first, so that the client can finish sending it whatever the answer.
		byte[] cuerpo = intercambio.getRequestBody().readAllBytes();
		byte[] respuesta = new byte[0];
		int estado = 404;
		if(intercambio.getRequestURI().getPath().endsWith("/loadFileDigital.do")) {
			try {
				if(intercambio.getRequestMethod().equals("POST")) {
					estado = recibirParte(intercambio.getRequestHeaders(), cuerpo);
				} else if(intercambio.getRequestMethod().equals("PUT")) {
					respuesta = recibirArchivo(new ObjectInputStream(new ByteArrayInputStream(cuerpo)));
					estado = 200;
				} else {
					estado = 405;
				}
			} catch(IOException | ClassNotFoundException | RuntimeException e) {
				e.printStackTrace();
				estado = 400;
			}
		}
		intercambio.sendResponseHeaders(estado, respuesta.length == 0 ? -1 : respuesta.length);
		try(OutputStream salida = intercambio.getResponseBody()) {
			salida.write(respuesta);
		}
	}

	/**
	 * Keeps one chunk; once all of a file's chunks are in, writes them in index order to one file.
	 */
	private synchronized int recibirParte(Headers cabeceras, byte[] datos) throws IOException {
		String cliente = cabeceras.getFirst(Digitalizar.CLIENT_ID_HEADER);
		String nombre = cabeceras.getFirst(Digitalizar.FILE_NAME_HEADER);
		int total = Integer.parseInt(cabeceras.getFirst(Digitalizar.FILE_CHUNK_COUNT_HEADER));
		int parte = Integer.parseInt(cabeceras.getFirst(Digitalizar.FILE_CHUNK_HEADER));
		if(cliente == null || nombre == null || total < 1 || parte < 0 || parte >= total)
			return 400;
		byte[][] recibidas = partes.computeIfAbsent(cliente, c -> new byte[total][]);
		recibidas[parte] = datos;
		if(Arrays.stream(recibidas).allMatch(Objects::nonNull)) {
			partes.remove(cliente);
			Path destino = Files.createTempFile(carpeta, "subida", "-" + new File(nombre).getName());
			long bytes = 0;
			try(OutputStream salida = Files.newOutputStream(destino)) {
				for(byte[] recibida : recibidas) {
					salida.write(recibida);
					bytes += recibida.length;
				}
			}
			System.out.println("Recibido: usuario " + cabeceras.getFirst(Digitalizar.USER_ID_HEADER)
					+ ", moduloActivo " + cabeceras.getFirst(Digitalizar.MODULO_ACTIVO)
					+ ", idDigital " + cabeceras.getFirst(Digitalizar.ID_DIGITAL)
					+ ", " + total + " partes, " + bytes + " bytes -> " + destino);
		}
		return 200;
	}

	/**
	 * Stores one serialized byte[] and answers a serialized Boolean: true when a non-empty file was
	 * stored.
	 */
	private byte[] recibirArchivo(ObjectInputStream entrada) throws IOException, ClassNotFoundException {
		entrada.setObjectInputFilter(info -> (info.serialClass() == null || info.serialClass() == byte[].class)
				? ObjectInputFilter.Status.ALLOWED : ObjectInputFilter.Status.REJECTED);
		byte[] datos = (byte[]) entrada.readObject();
		boolean guardado = datos.length > 0;
		if(guardado) {
			Path destino = Files.write(Files.createTempFile(carpeta, "envio", ".pdf"), datos);
			System.out.println("Recibido: " + datos.length + " bytes -> " + destino);
		}
		ByteArrayOutputStream respuesta = new ByteArrayOutputStream();
		try(ObjectOutputStream salida = new ObjectOutputStream(respuesta)) {
			salida.writeObject(guardado);
		}
		return respuesta.toByteArray();
	}
}
