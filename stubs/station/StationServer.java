/*
 * Stand-in for the radio station's SHOUTCAST server (the station's real servers are not part of
 * this project). It plays the server's part for runs and tests on this machine:
 *   /stream      endless audio/mpeg (a silent MP3 frame repeated in real time); every open
 *                connection counts as a listener
 *   /7.html      the SHOUTCAST status line, live:
 *                CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE
 *   /listen.pls  a PLS playlist pointing at http://<host>:<port>/stream
 * Run: java stubs/station/StationServer.java 8000   (port 0 takes a free port; the bound one is printed)
 * In a test: StationServer.start(0), getPort(), stop().
 */
package station;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StationServer
{
	public static final String SONG_TITLE = "Stand-in Station - Silence, Take 1, Loop";
	public static final int MAX_LISTENERS = 32;
	public static final int BITRATE = 128;

	/**
	 * One MPEG-1 Layer III frame, 128 kbit/s, 44.1 kHz, mono: the header, then zeroed side
	 * information and data, which decodes to silence. It lasts 1152 / 44100 s, about 26 ms.
	 */
	private static final byte[] FRAME = new byte[417];
	private static final long FRAME_MS = 26;

	static
	{
		FRAME[0] = (byte)0xFF;
		FRAME[1] = (byte)0xFB;
		FRAME[2] = (byte)0x90;
		FRAME[3] = (byte)0xC0;
	}

	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	/** One entry per open /stream connection: the listener's address. */
	private final List<InetAddress> listeners = new ArrayList<InetAddress>();
	private int peakListeners;

	private StationServer(int port) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new HttpHandler()
		{
			@Override
			public void handle(HttpExchange exchange) throws IOException
			{
				String path = exchange.getRequestURI().getPath();

				if ("/stream".equals(path))
				{
					stream(exchange);
				}
				else if ("/7.html".equals(path))
				{
					send(exchange, 200, "text/html; charset=UTF-8", "<html><body>" + statusLine() + "</body></html>");
				}
				else if ("/listen.pls".equals(path))
				{
					String host = exchange.getRequestHeaders().getFirst("Host");

					if (host == null)
					{
						host = "127.0.0.1:" + getPort();
					}

					send(exchange, 200, "audio/x-scpls", "[playlist]\nNumberOfEntries=1\nFile1=http://" + host +
						"/stream\nTitle1=Stand-in Station\nLength1=-1\nVersion=2\n");
				}
				else
				{
					send(exchange, 404, "text/plain; charset=UTF-8", "Not found\n");
				}
			}
		});
		server.setExecutor(executor);
	}

	/** Starts a server on the loopback address; port 0 takes a free port (see getPort()). */
	public static StationServer start(int port) throws IOException
	{
		StationServer station = new StationServer(port);

		station.server.start();
		return station;
	}

	public int getPort()
	{
		return server.getAddress().getPort();
	}

	/** Closes every connection, the open streams included, and stops the server. */
	public void stop()
	{
		server.stop(0);
		executor.shutdownNow();
	}

	private synchronized String statusLine()
	{
		// STREAMSTATUS is always 1 here; a SHOUTCAST server reports 0 while no source feeds it.
		return listeners.size() + ",1," + peakListeners + "," + MAX_LISTENERS + "," +
			new HashSet<InetAddress>(listeners).size() + "," + BITRATE + "," + SONG_TITLE;
	}

	private void stream(HttpExchange exchange) throws IOException
	{
		InetAddress address = exchange.getRemoteAddress().getAddress();

		synchronized (this)
		{
			listeners.add(address);
			peakListeners = Math.max(peakListeners, listeners.size());
		}

		try
		{
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
			// This sends an HTTP/1.1 status line; a SHOUTCAST v1 server answers a listener with
			// ICY 200 OK.
			exchange.sendResponseHeaders(200, 0);
			OutputStream body = exchange.getResponseBody();

			// Runs until the listener goes away (the write fails) or the server stops.
			while (true)
			{
				body.write(FRAME);
				body.flush();
				Thread.sleep(FRAME_MS);
			}
		}
		catch (InterruptedException e)
		{
			// The server is stopping.
		}
		finally
		{
			synchronized (this)
			{
				listeners.remove(address);
			}

			exchange.close();
		}
	}

	private static void send(HttpExchange exchange, int code, String type, String text) throws IOException
	{
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);

		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	public static void main(String[] args) throws IOException
	{
		StationServer station = start(args.length > 0 ? Integer.parseInt(args[0]) : 8000);

		System.out.println("Station stand-in (SHOUTCAST) on http://127.0.0.1:" + station.getPort() +
			"/ : /stream, /7.html, /listen.pls");
	}
}
