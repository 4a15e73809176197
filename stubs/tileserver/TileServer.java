/*
 * Stand-in for an online map tile server (no renderer is rebuilt): for each GET /{z}/{x}/{y}.png
 * it serves a plain 256x256 PNG tile filled with a colour computed from z/x/y (color()) and with
 * the text "z/x/y" drawn in simple digits on a white bar, so a run can tell tiles apart. Any
 * other path gets 404. Built on NanoHTTPD, which the app already uses.
 *
 * Start: java -cp <classes and nanohttpd jar> tileserver.TileServer [port]   (default 8080)
 * Tests: TileServer s = TileServer.start(0); s.port(); s.stop();
 * Point a map type at it with the URL template http://127.0.0.1:<port>/{z}/{x}/{y}.png
 */
package tileserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import fi.iki.elonen.NanoHTTPD;

public class TileServer {

    private static final int SIZE = 256;
    private static final Pattern PATH = Pattern.compile("/(\\d+)/(\\d+)/(\\d+)(\\.\\w+)?");
    /** 3x5 glyphs of the digits 0-9 and '/', one row of 3 bits a number. */
    private static final int[][] GLYPHS = {
            {7, 5, 5, 5, 7}, {2, 6, 2, 2, 7}, {7, 1, 7, 4, 7}, {7, 1, 7, 1, 7}, {5, 5, 7, 1, 1},
            {7, 4, 7, 1, 7}, {7, 4, 7, 5, 7}, {7, 1, 1, 1, 1}, {7, 5, 7, 5, 7}, {7, 5, 7, 1, 7},
            {1, 1, 2, 4, 4}};
    private static final int SCALE = 4;

    private final Http http;

    private TileServer(int port, boolean daemon) throws IOException {
        http = new Http(port);
        http.start(NanoHTTPD.SOCKET_READ_TIMEOUT, daemon);
    }

    /** Starts a server on 127.0.0.1 at the port (0 = a free one); port() tells which. */
    public static TileServer start(int port) throws IOException {
        return new TileServer(port, true);
    }

    public static void main(String[] args) throws IOException {
        TileServer server = new TileServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080, false);
        System.out.println("Tile server: http://127.0.0.1:" + server.port() + "/{z}/{x}/{y}.png");
    }

    public int port() {
        return http.getListeningPort();
    }

    public void stop() {
        http.stop();
    }

    /** The fill colour (0xRRGGBB) of tile z/x/y. */
    public static int color(int z, int x, int y) {
        int r = 64 + (x * 37 + z * 11) % 160;
        int g = 64 + (y * 53 + z * 7) % 160;
        int b = 64 + ((x + y) * 29 + z * 101) % 160;
        return (r << 16) | (g << 8) | b;
    }

    private static class Http extends NanoHTTPD {
        Http(int port) {
            // Binds to loopback only, so unlike an online tile server it answers only clients on
            // the same host, never ones on other machines.
            super("127.0.0.1", port);
        }

        @Override
        public Response serve(IHTTPSession session) {
            Matcher m = PATH.matcher(session.getUri());
            if (!m.matches())
                return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
            byte[] png = png(tile(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3))));
            return newFixedLengthResponse(Response.Status.OK, "image/png", new ByteArrayInputStream(png), png.length);
        }
    }

    private static int[] tile(int z, int x, int y) {
        int[] px = new int[SIZE * SIZE];
        java.util.Arrays.fill(px, color(z, x, y));
        String text = z + "/" + x + "/" + y;
        int bar = 5 * SCALE + 8;
        for (int row = 0; row < bar; row++)
            for (int col = 0; col < SIZE; col++)
                px[row * SIZE + col] = 0xFFFFFF;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int[] glyph = GLYPHS[c == '/' ? 10 : c - '0'];
            int left = 4 + i * 4 * SCALE;
            for (int gy = 0; gy < 5; gy++)
                for (int gx = 0; gx < 3; gx++)
                    if ((glyph[gy] & (4 >> gx)) != 0)
                        for (int sy = 0; sy < SCALE; sy++)
                            for (int sx = 0; sx < SCALE; sx++) {
                                int col = left + gx * SCALE + sx;
                                if (col < SIZE)
                                    px[(4 + gy * SCALE + sy) * SIZE + col] = 0;
                            }
        }
        return px;
    }

    /** A plain 8-bit RGB PNG of the 256x256 pixels. */
    private static byte[] png(int[] px) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            DeflaterOutputStream deflate = new DeflaterOutputStream(raw);
            for (int row = 0; row < SIZE; row++) {
                deflate.write(0);
                for (int col = 0; col < SIZE; col++) {
                    int p = px[row * SIZE + col];
                    deflate.write(p >> 16);
                    deflate.write(p >> 8);
                    deflate.write(p);
                }
            }
            deflate.close();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(out);
            data.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            DataOutputStream h = new DataOutputStream(header);
            h.writeInt(SIZE);
            h.writeInt(SIZE);
            h.write(new byte[]{8, 2, 0, 0, 0});
            chunk(data, "IHDR", header.toByteArray());
            chunk(data, "IDAT", raw.toByteArray());
            chunk(data, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(DataOutputStream out, String type, byte[] body) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.writeInt(body.length);
        out.write(t);
        out.write(body);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(body);
        out.writeInt((int) crc.getValue());
    }
}
