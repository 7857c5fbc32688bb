package com.welmelix.tvremote.playto;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import fi.iki.elonen.NanoHTTPD;

/**
 * Serves one file, the current one, to the renderer at http://ipAddress:port/name. Starts serving
 * when constructed; stop() ends it.
 */
public class HttpServer extends NanoHTTPD {

	private final String ipAddress;
	private final int port;
	private File currentFile = null;

	public HttpServer(String ipAddress, int port) throws IOException {
		super(ipAddress, port);
		this.ipAddress = ipAddress;
		this.port = port;
		// start() runs here, so a taken port makes the constructor throw and no server object
		// exists.
		start();
	}

	public synchronized void SetCurrentFile(File file) {
		currentFile = file;
	}

	/**
	 * The file name is URL-encoded, so names with spaces or other characters still make a valid
	 * URL. Null while no file is set.
	 */
	public synchronized String GetFileURL() {
		if (currentFile == null)
			return null;
		try {
			// URLEncoder produces form encoding, where a space becomes "+", but in a URL path "+"
			// is a literal plus. So "my clip.mp4" has to become "my%20clip.mp4".
			return "http://" + ipAddress + ":" + port + "/" + URLEncoder.encode(currentFile.getName(), "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	/**
	 * Only the current file's path is served, with the MIME type its extension gives; anything
	 * else is not found.
	 */
	@Override
	public Response serve(IHTTPSession session) {
		File file;
		// Read the file once under the lock, so one request checks and serves the same file even
		// if SetCurrentFile runs meanwhile.
		synchronized (this) {
			file = currentFile;
		}
		if (file == null || !session.getUri().equals("/" + file.getName()))
			return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
		try {
			String mimeType = Utility.ExtensionToMimeType(Utility.getExtension(file.getName())).toString();
			return newFixedLengthResponse(Response.Status.OK, mimeType, new FileInputStream(file), file.length());
		} catch (IOException e) {
			return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.getMessage());
		}
	}
}
