/*
 * A local HTTP proxy on the loopback interface that serves each connection on its own thread,
 * caches successful video responses on disk and replays them on later requests. main accepts
 * sockets and hands each to serve, which reads only the request line, skips the headers, and takes
 * the body from one of three sources: a listing page at a fixed URL, a cache file, or the origin.
 * copy drains a stream into a buffer and closes the source. Each cache file is named by the
 * URL-encoded request URL and starts with the content type written by writeUTF, which the cache
 * branch reads back with readUTF.
 */
package jalsanex;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class Main {

	private static String VER_STRING = "NicoCache_nl+jalsanex";

	public static void main(String[] args) throws Exception {
		// With no argument the port is 8080; a non-numeric argument makes parseInt throw before
		// anything binds.
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		System.out.println("Proxy listening on 127.0.0.1:" + port);
		new File("cache").mkdir();
		while( true ){
			final Socket socket = server.accept();
			// One thread per connection; the inner finally closes the socket even when serve
			// throws, and the outer catch only prints.
			new Thread(){
				public void run(){
					try{
						try{
							serve(socket);
						}finally{
							socket.close();
						}
					}catch(Exception ex){
						ex.printStackTrace();
					}
				}}.start();
		}
	}

	// Answers one proxy request: the cache page, a cached video, or the origin's answer.
	private static void serve(Socket socket) throws Exception {
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
		String url = in.readLine().split(" ")[1];
		String line;
		while( (line = in.readLine()) != null && line.length() > 0 );
		File file = new File("cache", URLEncoder.encode(url, "UTF-8"));
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		int code = 200;
		String message = "OK";
		String type;
		if( url.equals("http://www.nicovideo.jp/cache/") ){
			type = "text/html";
			String page = "<html><body><ul>";
			for( String name : new File("cache").list() ){
				page += "<li>" + URLDecoder.decode(name, "UTF-8") + "</li>";
			}
			body.write((page + "</ul></body></html>").getBytes());
		}else if( file.exists() ){
			DataInputStream data = new DataInputStream(new FileInputStream(file));
			type = data.readUTF();
			copy(data, body);
		}else{
			// NO_PROXY sends the request straight to the origin instead of through any configured
			// proxy.
			HttpURLConnection con = (HttpURLConnection)new URL(url).openConnection(Proxy.NO_PROXY);
			code = con.getResponseCode();
			message = con.getResponseMessage();
			type = con.getContentType();
			// Error statuses are read from getErrorStream, which can return null, hence the check
			// below.
			InputStream stream = code < 400 ? con.getInputStream() : con.getErrorStream();
			if( stream != null ){
				copy(stream, body);
			}
			// Only status 200 with a content type starting with "video/" is stored.
			if( code == 200 && type != null && type.startsWith("video/") ){
				DataOutputStream data = new DataOutputStream(new FileOutputStream(file));
				data.writeUTF(type);
				body.writeTo(data);
				data.close();
			}
		}
		OutputStream out = socket.getOutputStream();
		// HTTP/1.0 with no Content-Length, so closing the socket marks the end of the body.
		out.write(("HTTP/1.0 " + code + " " + message + "\r\nContent-Type: " + type + "\r\n\r\n").getBytes());
		body.writeTo(out);
	}

	private static void copy(InputStream in, OutputStream out) throws Exception {
		byte[] buf = new byte[8192];
		int n;
		while( (n = in.read(buf)) > 0 ){
			out.write(buf, 0, n);
		}
		// The source is closed here, so callers must not reuse it.
		in.close();
	}

}
