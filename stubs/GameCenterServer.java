/*
 * A plain stand-in of the library's server, which is not to be had here. It does what the
 * library asks of the server: it keeps the album images that FileManager.uploadAlbumImage sends
 * and serves the files under its folder.
 *
 *   java stubs/GameCenterServer.java [port] [folder]
 *
 * The port is 8080 by default, that of ConfigData's default address; the folder is "server".
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class GameCenterServer
{
	static final Pattern SAVE_IMAGE = Pattern.compile("name=\"saveImage\";\\s*filename=\"([^\"]+)\"");

	public static void main(String[] args) throws Exception
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		final File folder = new File(args.length > 1 ? args[1] : "server");

		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", exchange -> serve(exchange, folder));
		server.createContext("/uploadAlbumImage", exchange -> uploadAlbumImage(exchange, folder));
		server.start();

		System.out.println("GameCenterServer on port " + port + ", files under " + folder.getAbsolutePath());
	}

	static void serve(HttpExchange exchange, File folder) throws IOException
	{
		File file = new File(folder, exchange.getRequestURI().getPath());

		if ( file.isFile() )
		{
			answer(exchange, 200, Files.readAllBytes(file.toPath()));
		} else {
			answer(exchange, 404, new byte[0]);
		}
	}

	/**
	 * Keeps the saveImage part of the multipart body under albumImg/ by its filename, and answers
	 * the URL at which it is then served.
	 */
	static void uploadAlbumImage(HttpExchange exchange, File folder) throws IOException
	{
		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + "boundary=".length());

		// ISO-8859-1 keeps each byte of the image as one char
		String body = new String(exchange.getRequestBody().readAllBytes(), ISO_8859_1);

		// each part is CRLF, its headers, a blank line, its data and CRLF
		for ( String part : body.split(Pattern.quote(boundary)) )
		{
			int headEnd = part.indexOf("\r\n\r\n");
			Matcher fileName = SAVE_IMAGE.matcher(part.substring(0, Math.max(headEnd, 0)));

			if ( fileName.find() )
			{
				File albumDir = new File(folder, "albumImg");
				albumDir.mkdirs();
				Files.write(new File(albumDir, fileName.group(1)).toPath(), part.substring(headEnd + 4, part.length() - 2).getBytes(ISO_8859_1));

				String imageUrl = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/albumImg/" + fileName.group(1);
				answer(exchange, 200, ("<response><message><resCode>0000</resCode><resMsg>saved</resMsg><imageUrl>"
						+ imageUrl + "</imageUrl></message></response>").getBytes(UTF_8));
				return;
			}
		}

		answer(exchange, 400, new byte[0]);
	}

	static void answer(HttpExchange exchange, int status, byte[] body) throws IOException
	{
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}
