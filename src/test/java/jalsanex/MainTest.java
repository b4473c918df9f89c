/*
 * Tests the proxy end to end: an in-process origin server counts requests and returns the content
 * type it chose, Main is launched through start, and each fetch goes through the proxy via get.
 * The static fields requests and proxy are shared by the handler, the test and get.
 */
package jalsanex;

import static org.junit.Assert.*;

import com.sun.net.httpserver.*;

import java.io.IOException;
import java.net.*;
import java.util.Scanner;

import org.junit.Test;

public class MainTest {

	private static int requests;
	private static Proxy proxy;

	@Test
	public void cachesVideosAndListsThem() throws Exception {
		HttpServer origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		origin.createContext("/", new HttpHandler(){
			public void handle(HttpExchange ex) throws IOException {
				requests++;
				// Paths ending in .mp4 get a video type so the proxy caches them; all others get
				// text/html.
				String type = ex.getRequestURI().getPath().endsWith(".mp4") ? "video/mp4" : "text/html";
				ex.getResponseHeaders().set("Content-Type", type);
				// Length 0 tells the server to send the body chunked.
				ex.sendResponseHeaders(200, 0);
				ex.getResponseBody().write(type.getBytes());
				ex.close();
			}});
		origin.start();
		proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", start(Main.class)));
		// The nanoTime prefix makes the URLs new on each run, so files left in the cache directory
		// by earlier runs cannot give cache hits.
		String base = "http://127.0.0.1:" + origin.getAddress().getPort() + "/" + System.nanoTime();
		assertEquals("video/mp4", get(base + ".mp4"));
		assertEquals("video/mp4", get(base + ".mp4"));
		// The second .mp4 fetch is served from the cache, so the origin saw one request.
		assertEquals(1, requests);
		assertEquals("text/html", get(base + ".html"));
		assertEquals("text/html", get(base + ".html"));
		// HTML is not cached, so both fetches reach the origin: 1 + 2 = 3.
		assertEquals(3, requests);
		String list = get("http://www.nicovideo.jp/cache/");
		assertTrue(list.contains(base + ".mp4"));
		assertFalse(list.contains(base + ".html"));
	}

	// Runs the class's main on a daemon thread with a free port as its argument.
	public static int start(final Class<?> main) throws Exception {
		// Binding port 0 picks a free port; the socket is closed so main can bind that port.
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		final String[] args = { "" + socket.getLocalPort() };
		Thread thread = new Thread(){
			public void run(){
				try{
					// The cast passes the array as the single argument instead of spreading it as
					// varargs.
					main.getMethod("main", String[].class).invoke(null, (Object)args);
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}};
		// Daemon, so main's endless accept loop does not keep the JVM running.
		thread.setDaemon(true);
		thread.start();
		return socket.getLocalPort();
	}

	private static String get(String url) throws Exception {
		for( int i = 0; ; i++ ){
			try{
				// The "\\A" delimiter makes next() return the whole stream.
				return new Scanner(new URL(url).openConnection(proxy).getInputStream()).useDelimiter("\\A").next();
			}catch(ConnectException ex){
				// Retries while the proxy is not yet listening: 52 attempts, 100 ms apart.
				if( i > 50 ) throw ex;
				Thread.sleep(100);
			}
		}
	}

}
