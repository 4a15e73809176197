/*
 * Drives the app's desktop sync over real loopback sockets under Robolectric. Each test calls
 * open(), which stores the sync preferences and starts the main activity with the sync item open,
 * then talks to the server at SERVER through get() and post(), which both end in read(). The
 * opened screen is the state shared with leave(), which runs after every test and shuts the server
 * so port 8080 is free again. The discovery test installs LoopbackSocket as the JVM-wide datagram
 * factory, and discover() plays the desktop's UDP query. The drafts test also starts an ApiStub
 * and points the liveServer preference at it.
 */
package cz.prileno;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.widget.EditText;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.DatagramSocketImpl;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.StandardProtocolFamily;
import java.net.StandardSocketOptions;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.file.Files;
import java.util.Arrays;

import apistub.ApiStub;
import cz.prileno.data.Track;
import cz.prileno.map.MapConfig;
import cz.prileno.sync.SyncGG;
import cz.prileno.utils.GgDbAdapter;
import cz.prileno.utils.MainMenuContent;
import cz.prileno.utils.PreferenceHelper;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Desktop sync: the sync item (shown with the ggSync setting) opens SyncGG, which starts the HTTP
 * server SyncServer (port 8080) and the UDP discovery. The test plays the desktop program with
 * plain HTTP and UDP requests on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

	/**
	 * The port is fixed, so two servers cannot run at once; leave() must close each one before the
	 * next test opens its own.
	 */
	private static final String SERVER = "http://127.0.0.1:8080";
	/**
	 * Set by open(); unknownPathAndLeaving sets it back to null after pressing Back itself, so
	 * leave() does not press Back a second time.
	 */
	private MainDetailActivity screen;
	/**
	 * Only the drafts test starts the stub; leave() stops it when it is not null.
	 */
	private ApiStub api;

	/** Opens the sync screen from the started app, the discovery on the address multicast. */
	private void open(String multicast) {
		TestData.setUpDevice();
		// commit() writes synchronously, so both values are stored before the activity below is
		// built and the sync screen starts.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("ggSync", true).putString("ggSyncMulticast", multicast).commit();
		// setup() takes MainActivity through its start-up lifecycle; TestData.openItem then opens
		// the FRG_SYN menu item and returns the detail screen.
		screen = TestData.openItem(Robolectric.buildActivity(MainActivity.class).setup().get(), MainMenuContent.FRG_SYN);
	}

	/** Opens the sync screen; the discovery address is a plain one, so it joins no group. */
	private void open() {
		// readsAndWritesSettings expects this same value back from /settings.
		open("127.0.0.1:5000");
	}

	/** Leaving the screen (Back) stops the server, so the next test can start its own. */
	@After
	public void leave() {
		// Null when the test never opened the screen or has already left it.
		if (screen != null)
			screen.onBackPressed();
		if (api != null)
			api.stop();
		// Runs the work that Back posted to the main looper before the next test starts.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void discoveryAnswersWithTheAddress() throws Exception {
		// The discovery joins its group and 224.0.0.0, 224.0.0.1 on the default interface: from
		// here on, the datagram sockets of this JVM join on loopback only.
		DatagramSocket.setDatagramSocketImplFactory(LoopbackSocket::new);
		// The phone's Wi-Fi address is set to loopback; the asserts below expect the discovery to
		// answer with exactly this address.
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setInetAddress(InetAddress.getLoopbackAddress());
		shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		// a normal permission, granted at install
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE);
		// A multicast group, unlike the plain address used by open(), so the discovery really
		// joins it.
		open("239.255.11.11:45011");
		String ip = discover("239.255.11.11", 45011);
		assertEquals("127.0.0.1", ip);
		// The discovery answer is a bare IP that the desktop then uses to reach the HTTP server.
		assertEquals("ok", get("http://" + ip + ":8080/ping"));
		// another address, applied on the screen
		((EditText) screen.findViewById(R.id.editText1)).setText("239.255.11.12:45012");
		// After Apply, the new address is stored in the preferences and the discovery answers on
		// the new group and port.
		screen.findViewById(R.id.btnApply).performClick();
		assertEquals("239.255.11.12:45012", PreferenceHelper.getInstance().getSyncMulticast());
		assertEquals("127.0.0.1", discover("239.255.11.12", 45012));
	}

	/** Asks for the phone on the loopback interface at group:port until it answers; returns the answer. */
	private static String discover(String group, int port) throws IOException {
		// The channel binds an ephemeral port on loopback and sends multicast out of the loopback
		// interface, where LoopbackSocket has joined the groups.
		try (DatagramChannel desktop = DatagramChannel.open(StandardProtocolFamily.INET)
				.setOption(StandardSocketOptions.IP_MULTICAST_IF, NetworkInterface.getByInetAddress(InetAddress.getLoopbackAddress()))
				.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0))) {
			// The timeout set on the socket() adaptor applies to its receive() below, which is why
			// receive goes through the adaptor and not the channel.
			desktop.socket().setSoTimeout(500);
			// A reply longer than 64 bytes would be truncated; an IPv4 address fits easily.
			DatagramPacket reply = new DatagramPacket(new byte[64], 64);
			// until the discovery listens
			for (int i = 0; ; i++) {
				// Sent again every round because a datagram that arrives before the discovery
				// listens is simply lost.
				desktop.send(ByteBuffer.wrap("GG".getBytes(UTF_8)), new InetSocketAddress(group, port));
				try {
					desktop.socket().receive(reply);
					return new String(reply.getData(), 0, reply.getLength(), UTF_8);
				} catch (SocketTimeoutException e) {
					// Fails on the 21st timeout (i = 20), so the test waits about 21 × 500 ms =
					// 10.5 s at most.
					assertTrue(i < 20);
				}
			}
		}
	}

	@Test
	public void handshakeAndInfo() throws Exception {
		open();
		assertEquals("ok", get(SERVER + "/ping"));
		assertEquals(Build.MANUFACTURER + " " + Build.MODEL, get(SERVER + "/serverName"));
		// /info is a text body of CRLF-ended lines; the DbFile line must name the database from
		// the preferences.
		assertTrue(get(SERVER + "/info").contains("DbFile=" + PreferenceHelper.getInstance().getDatabase() + "\r\n"));
		assertEquals("disconnected", get(SERVER + "/exit"));
		// The disconnect message reaches the log view through the main looper, so it must be idled
		// before reading log().
		ShadowLooper.idleMainLooper();
		assertTrue(log().endsWith(screen.getString(R.string.sync_gg_discon) + "\n"));
	}

	@Test
	public void exportsCaches() throws Exception {
		open();
		TestData.importSample();
		// updated on the phone (as its GPX import and Live do): these two are exported by date
		GgDbAdapter.getInstance().saveLastUpdate("GC1AAAA", "gpx");
		GgDbAdapter.getInstance().saveLastUpdate("GC1CCCC", "live");
		assertTrue(get(SERVER + "/cache('GC1AAAA')").contains("<name>GC1AAAA</name>"));
		String two = get(SERVER + "/cache('GC1AAAA','GC1CCCC')");
		assertTrue(two.contains("<name>GC1AAAA</name>") && two.contains("<name>GC1CCCC</name>") && !two.contains("GC1BBBB"));
		String codes = get(SERVER + "/lastUpd('20000101')/GGT");
		// The order of the codes is not fixed, so both orders are accepted; the list ends with an
		// empty CRLF line.
		assertTrue(codes.equals("GC1AAAA\r\nGC1CCCC\r\n\r\n") || codes.equals("GC1CCCC\r\nGC1AAAA\r\n\r\n"));
		assertEquals("\r\n", get(SERVER + "/lastUpd('20000101-20000102')/GGT"));
		// Splitting gives one more piece than there are matches, so 2 means exactly one
		// "<groundspeak:cache " element in the answer.
		assertEquals(2, get(SERVER + "/lastUpd('20000101')/GPX/('1,1')").split("<groundspeak:cache ").length);
		assertEquals("GC9ZZZZ not found", get(SERVER + "/cache('GC9ZZZZ')"));
		assertEquals("Invalid date from 'x", get(SERVER + "/lastUpd('x')"));
	}

	@Test
	public void takesSendsAndPublishesDrafts() throws Exception {
		open();
		TestData.importSample();
		api = ApiStub.start(0, new File(SyncTest.class.getResource("/api-data.json").toURI()).getPath());
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("liveServer", api.url()).putString("access_token", "unknown").putLong("token_exp", Long.MAX_VALUE).commit();
		// CSV records: code, time, type, quoted text with quotes doubled as in CSV, a number and a
		// one-letter field, each ended by CRLF.
		String drafts = "GC1AAAA,2024-05-01T10:30Z,Found it,\"Nice \"\"big\"\" cache\",5,T\r\nGC1CCCC,2024-05-01T11:30Z,Found it,\"Solved\",6,U\r\n";
		assertEquals("ok", post("/drafts", null, "drafts", drafts + "GC1DDDD,2024-05-01T12:30Z,Attended,\"Party\",7,E\r\n"));
		// A text of *DELETE* for the stored GC1DDDD draft removes it, so the list below holds only
		// the first two drafts.
		assertEquals("ok", post("/drafts", null, "drafts", "GC1DDDD,2024-05-01T12:30Z,Attended,\"*DELETE*\",7\n"));
		assertEquals(drafts, get(SERVER + "/drafts"));
		// a token the API does not know: nothing is sent, the drafts stay
		assertEquals("err", get(SERVER + "/drafts/send"));
		assertEquals(drafts, get(SERVER + "/drafts"));
		// signed in
		HttpURLConnection token = (HttpURLConnection) new URL(api.url() + "/token").openConnection();
		token.setDoOutput(true);
		token.getOutputStream().write("grant_type=authorization_code&code=x".getBytes(UTF_8));
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("access_token", new JSONObject(read(token)).getString("access_token")).commit();
		// send/keep delivers both drafts to the stub as logdrafts but leaves them on the phone.
		assertEquals("ok", get(SERVER + "/drafts/send/keep"));
		assertEquals(2, api.data.getJSONArray("logdrafts").length());
		assertEquals(drafts, get(SERVER + "/drafts"));
		// Publishing turns the drafts into logs held by the stub and empties the phone's list,
		// which then reads as a bare "\n".
		assertEquals("ok", get(SERVER + "/drafts/publish"));
		assertEquals("GC1AAAA", api.data.getJSONArray("geocaches").getJSONObject(0).getJSONArray("geocacheLogs").getJSONObject(0).getString("geocacheCode"));
		assertEquals("\n", get(SERVER + "/drafts"));
		// a later draft that the API refuses, for a cache not stored here: the draft sent before
		// it is not kept to be sent again
		String unknown = "GC9ZZZZ,2024-05-02T11:30Z,Found it,\"Unknown\",9,\r\n";
		assertEquals("ok", post("/drafts", null, "drafts", "GC1AAAA,2024-05-02T10:30Z,Write note,\"Again\",8,T\r\n" + unknown));
		assertEquals("err", get(SERVER + "/drafts/send"));
		assertEquals(unknown, get(SERVER + "/drafts"));
	}

	@Test
	public void givesTracks() throws Exception {
		open();
		Track t = Track.create();
		GgDbAdapter db = GgDbAdapter.getInstance();
		// The adapter is opened around the direct writes and closed again afterwards.
		db.open();
		for (int i = 0; i < 3; i++) {
			Location l = new Location("gps");
			l.setLatitude(50.001 + i * 0.001);
			l.setLongitude(14.4);
			l.setAltitude(300);
			// One point a minute: the three points are 60 000 ms apart.
			l.setTime(1714559400000L + i * 60000);
			db.saveTrackPoint(t.trackid, l);
		}
		db.updateTrackHeader(t.trackid, 222);
		db.close();
		// One CSV line per track: id, quoted name, date, time, point count 3 and the value 222
		// written as 222.0.
		assertEquals(t.trackid + ",\"" + t.name + "\"," + t.date + "," + t.time + ",3,222.0\r\n", get(SERVER + "/tracks"));
		String id = "/tracks(" + t.trackid + ")";
		// The second point (i = 1) has latitude 50.001 + 0.001 = 50.002, written with six decimals
		// in GPX.
		assertTrue(get(SERVER + id).contains("<trkpt lat=\"50.002000\" lon=\"14.400000\">"));
		// KML writes lon,lat,alt with nine decimals for the coordinates and three for the
		// altitude.
		assertTrue(get(SERVER + id + "/KML").contains("14.400000000,50.002000000,300.000 "));
		// PLT gives the altitude in feet: 300 m / 0.3048 = 984.25, written as 984.3.
		assertTrue(get(SERVER + id + "/PLT").contains("50.00200000, 14.40000000, 0, 984.3, "));
		assertEquals("Unknown track format", get(SERVER + id + "/XYZ"));
		assertEquals("Invalid track ID", get(SERVER + "/tracks('x')/GPX"));
	}

	@Test
	public void importsGpx() throws Exception {
		open();
		String gpx = new String(SyncTest.class.getResourceAsStream("/sample.gpx").readAllBytes(), UTF_8);
		// a broken GPX: nothing is stored
		assertTrue(post("/addCache", null, "gpx", gpx.substring(0, gpx.length() / 2)).startsWith("SAX error"));
		assertEquals(0, GgDbAdapter.getInstance().getCacheCount());
		// The message begins with the import count, 4, which matches the cache count checked next.
		assertTrue(post("/cache", null, "gpx", gpx, "replace", "false").startsWith("Počet importovaných keší: 4\r\n"));
		assertEquals(4, GgDbAdapter.getInstance().getCacheCount());
		// the same file, uploaded into the data folder: the caches are updated
		TestData.copyToDataFolder("sample.gpx");
		// Importing the same file again counts 0 new caches and 4 updated ones.
		assertTrue(get(SERVER + "/import?file=sample.gpx").startsWith("Počet importovaných keší: 0\r\nPočet aktualizovaných keší: 4\r\n"));
	}

	@Test
	public void readsAndWritesSettings() throws Exception {
		open();
		// /settings returns the preferences as one JSON object, which is posted back whole below.
		JSONObject prefs = new JSONObject(get(SERVER + "/settings"));
		assertEquals("127.0.0.1:5000", prefs.getString("ggSyncMulticast"));
		prefs.put(PreferenceHelper.PREFS_NICKNAME, "Desktop");
		assertEquals("ok", post("/settings", null, "settings", prefs.toString()));
		assertEquals("Desktop", PreferenceHelper.getInstance().getNickname());
		// Posting the whole object back keeps ggSync on, so the server stays up for the next
		// request.
		assertTrue(PreferenceHelper.getInstance().isGgSync());
		// not JSON: the preferences stay
		assertFalse("ok".equals(post("/settings", null, "settings", "{broken")));
		assertEquals("Desktop", PreferenceHelper.getInstance().getNickname());
	}

	@Test
	public void uploadsMapConfig() throws Exception {
		// a fresh process: no map configuration read yet
		MapConfig.deleteInstance();
		open();
		// The current map configuration is downloaded, edited and uploaded again as
		// map-config.xml.
		byte[] file = get(SERVER + "/mapConfig").replace("Online maps", "Desktop maps").getBytes(UTF_8);
		int half = file.length / 2;
		String folder = PreferenceHelper.getInstance().getDataFolder();
		// more than the free space
		assertEquals("ERR: no space", post("/uploadfile", file, "filename", "map-config.xml", "size", "" + file.length, "offset", "0"));
		// Registers 100 available blocks for the data folder, after which the same file fits.
		ShadowStatFs.registerStats(folder, 100, 100, 100);
		// in two parts, as a big file is sent
		assertEquals("ok", post("/uploadfile", Arrays.copyOfRange(file, 0, half), "filename", "map-config.xml",
				"size", "" + file.length, "offset", "0", "done", "false"));
		assertEquals("ok", post("/uploadfile", Arrays.copyOfRange(file, half, file.length), "filename", "map-config.xml",
				"size", "" + file.length, "offset", "" + half, "done", "true"));
		assertArrayEquals(file, Files.readAllBytes(new File(folder, "map-config.xml").toPath()));
		// Reading the configuration again shows the uploaded content, so the upload is applied
		// once it is done.
		assertTrue(get(SERVER + "/mapConfig").contains("<name>Desktop maps</name>"));
		// a folder that is not there
		assertTrue(post("/uploadfile", file, "filename", "gone/x.txt").startsWith("ERR: File upload error"));
		// a file name without the file
		assertTrue(post("/uploadfile", null, "filename", "x.txt").startsWith("ERR"));
	}

	@Test
	public void unknownPathAndLeaving() throws Exception {
		open();
		assertEquals("unknown operation", get(SERVER + "/nothing"));
		// /ping answers GET only; a POST to the same path is an unknown operation.
		assertEquals("unknown operation", post("/ping", null, "a", "b"));
		screen.onBackPressed();
		screen = null;
		try {
			get(SERVER + "/ping");
			fail("the server still answers");
		} catch (ConnectException expected) {
		}
	}

	private String log() {
		return ((TextView) screen.findViewById(R.id.textLog)).getText().toString();
	}

	private static String get(String url) throws IOException {
		// read() handles error codes as well, so error messages such as "Invalid track ID" come
		// back as the returned text.
		return read((HttpURLConnection) new URL(url).openConnection());
	}

	/** POST as multipart form data: the fields name, value, ... and, if not null, the file part "filename". */
	private static String post(String path, byte[] file, String... fields) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(SERVER + path).openConnection();
		c.setDoOutput(true);
		// Every part starts with "--xXx" and the body ends with "--xXx--"; the field values are
		// written as they are, unescaped.
		c.setRequestProperty("Content-Type", "multipart/form-data; charset=UTF-8; boundary=xXx");
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (int i = 0; i < fields.length; i += 2)
			body.write(("--xXx\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n" + fields[i + 1] + "\r\n").getBytes(UTF_8));
		if (file != null) {
			// The file part carries the fixed file name "f"; any real name travels in a separate
			// "filename" field.
			body.write("--xXx\r\nContent-Disposition: form-data; name=\"filename\"; filename=\"f\"\r\nContent-Type: application/octet-stream\r\n\r\n".getBytes(UTF_8));
			body.write(file);
			body.write("\r\n".getBytes(UTF_8));
		}
		body.write("--xXx--\r\n".getBytes(UTF_8));
		// The whole body is written at once; setDoOutput(true) makes HttpURLConnection send it as
		// a POST.
		c.getOutputStream().write(body.toByteArray());
		return read(c);
	}

	private static String read(HttpURLConnection c) throws IOException {
		// For a code of 400 or more getInputStream() throws, so the error body is read from
		// getErrorStream() instead.
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			return new String(in.readAllBytes(), UTF_8);
		}
	}

	/** A datagram socket that joins its multicast groups on the loopback interface only. */
	static class LoopbackSocket extends DatagramSocketImpl {
		/**
		 * All I/O goes through the socket adaptor of this channel, which already has its multicast
		 * interface set.
		 */
		private DatagramChannel ch;
		/**
		 * The loopback interface, used both for sending multicast and for every join.
		 */
		private NetworkInterface lo;

		@Override
		protected void create() throws SocketException {
			try {
				lo = NetworkInterface.getByInetAddress(InetAddress.getLoopbackAddress());
				// Outgoing multicast leaves through loopback, so desktop and phone reach each
				// other without a real network.
				ch = DatagramChannel.open(StandardProtocolFamily.INET).setOption(StandardSocketOptions.IP_MULTICAST_IF, lo);
			} catch (IOException e) {
				throw new SocketException(e.toString());
			}
		}

		@Override
		protected void bind(int port, InetAddress address) throws SocketException {
			ch.socket().bind(new InetSocketAddress(address, port));
			// Updates the localPort field of DatagramSocketImpl, so a bind to port 0 reports the
			// ephemeral port actually chosen.
			localPort = ch.socket().getLocalPort();
		}

		@Override
		protected void join(InetAddress group) throws IOException {
			// Joins on loopback whatever interface the caller had in mind.
			ch.join(group, lo);
		}

		@Override
		protected void joinGroup(SocketAddress group, NetworkInterface ni) throws IOException {
			// The interface passed in is ignored; the join always goes to the loopback interface.
			join(((InetSocketAddress) group).getAddress());
		}

		@Override
		protected void send(DatagramPacket p) throws IOException {
			ch.socket().send(p);
		}

		@Override
		protected void receive(DatagramPacket p) throws IOException {
			ch.socket().receive(p);
		}

		@Override
		public void setOption(int id, Object value) throws SocketException {
			// Only the timeout and address reuse reach the channel; any other option is dropped
			// without an error.
			if (id == SO_TIMEOUT)
				ch.socket().setSoTimeout((Integer) value);
			if (id == SO_REUSEADDR)
				ch.socket().setReuseAddress((Boolean) value);
		}

		@Override
		public Object getOption(int id) throws SocketException {
			// Only the timeout can be read back; every other option reads as null.
			return id == SO_TIMEOUT ? ch.socket().getSoTimeout() : null;
		}

		@Override
		protected void close() {
			try {
				// Closing the channel also ends its group memberships, which is why leave() and
				// leaveGroup() do nothing.
				ch.close();
			} catch (IOException ignore) {
			}
		}

		// not used by MulticastSocket without a connection or a security manager
		@Override protected int peek(InetAddress i) { throw new UnsupportedOperationException(); }
		@Override protected int peekData(DatagramPacket p) { throw new UnsupportedOperationException(); }
		/**
		 * The TTL is never set and always reads as 1, which is enough on loopback.
		 */
		@Override protected void setTTL(byte ttl) { }
		@Override protected byte getTTL() { return 1; }
		@Override protected void setTimeToLive(int ttl) { }
		@Override protected int getTimeToLive() { return 1; }
		@Override protected void leave(InetAddress group) { }
		@Override protected void leaveGroup(SocketAddress group, NetworkInterface ni) { }
	}
}
