package cz.prileno.utils;

import cz.prileno.data.GeoCache;
import cz.prileno.map.GenericMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One download for FileDownloadService: a listing image into the image database, a map tile into
 * a file, or a map tile into the tile database of the map engine.
 */
public class FileDownloadRequest {

	/**
	 * Package-private, because FileDownloadService uses it to skip duplicates and failed URLs.
	 */
	final String url;
	private GeoCache cache = null;
	private String file = null;
	private int x, y, zoom;
	private String s;
	private GenericMap engine = null;

	/** Listing image of the cache, stored in the image database */
	public FileDownloadRequest(String url, GeoCache cache) {
		this.url = url;
		this.cache = cache;
	}

	/** Map tile stored in the file */
	public FileDownloadRequest(String url, String file) {
		this.url = url;
		this.file = file;
	}

	/** Map tile stored in the tile database of the engine */
	public FileDownloadRequest(String url, int x, int y, int zoom, String s, GenericMap engine) {
		this.url = url;
		this.x = x;
		this.y = y;
		this.zoom = zoom;
		this.s = s;
		this.engine = engine;
	}

	/** Same download into the same place */
	boolean isSame(FileDownloadRequest r) {
		// Listing images compare by URL alone, since both have file and engine null. Database
		// tiles compare by URL and engine identity; x, y and zoom are not compared.
		return url.equals(r.url) && (file == null ? r.file == null : file.equals(r.file)) && engine == r.engine;
	}

	/** Downloads and stores; any failure throws. */
	void execute() throws Exception {
		byte[] data = download();
		// The target follows the constructor used: cache first, then file, else engine.
		if (cache != null) {
			ImDbAdapter db = new ImDbAdapter();
			if (db.open() == null)
				throw new IOException("No image database");
			try {
				if (!db.saveImage(cache.code, url, data))
					throw new IOException("Image not saved: " + url);
			} finally {
				db.close();
			}
		} else if (file != null) {
			File f = new File(file);
			// The mkdirs result is not checked. A directory that cannot be made shows up as an
			// exception from FileOutputStream.
			f.getParentFile().mkdirs();
			FileOutputStream fos = new FileOutputStream(f);
			try {
				fos.write(data);
			} finally {
				fos.close();
			}
		} else {
			engine.saveTile(x, y, zoom, s, data);
		}
	}

	private byte[] download() throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// HttpURLConnection does not follow a redirect to another protocol (http to https)
		for (int i = 0; i < 5 && conn.getResponseCode() / 100 == 3; i++) {
			URL next = new URL(conn.getURL(), conn.getHeaderField("Location"));
			conn.disconnect();
			conn = (HttpURLConnection) next.openConnection();
		}
		try {
			// Any status but 200 fails, including 204 and a sixth redirect.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + conn.getResponseCode() + ": " + url);
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int len;
			// read returns -1 at the end; 0 cannot occur with a non-empty buffer.
			while ((len = in.read(buffer)) > 0)
				out.write(buffer, 0, len);
			in.close();
			return out.toByteArray();
		} finally {
			conn.disconnect();
		}
	}
}
