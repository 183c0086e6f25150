/*
 * Stand-in for the outside tile server (openstreetmap.org and the other sources' servers), which is not
 * reachable here. It listens on 127.0.0.1 and is used as the JVM's HTTP proxy (http.proxyHost/http.proxyPort),
 * so the app's tile URLs stay as they are: each request line "GET http://host/.../z/x/y.png" is answered
 * with a 256x256 PNG of one colour made from z/x/y (see colorOf).
 */
package tileserver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class TileServer {
    private static final Pattern TILE = Pattern.compile("^GET \\S*/(\\d+)/(\\d+)/(\\d+)\\.\\w+\\S* HTTP");

    private ServerSocket serverSocket;
    private final List<String> served = new CopyOnWriteArrayList<String>();

    // starts listening on a free port of 127.0.0.1 and returns the port
    public int start() throws IOException {
        serverSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!serverSocket.isClosed()) {
                    try {
                        final Socket s = serverSocket.accept();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                answer(s);
                            }
                        }, "tileserver-conn").start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        }, "tileserver");
        t.setDaemon(true);
        t.start();
        return serverSocket.getLocalPort();
    }

    // starts it and points the JVM's HTTP at it
    public int startAsProxy() throws IOException {
        int port = start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + port);
        return port;
    }

    public void stop() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        try {
            serverSocket.close();
        } catch (IOException e) {
        }
    }

    // "z/x/y" of every tile answered so far
    public List<String> served() {
        return served;
    }

    private void answer(Socket s) {
        try {
            InputStream in = s.getInputStream();
            String requestLine = readLine(in);
            String line;
            do {
                line = readLine(in);
            } while (line != null && !line.isEmpty());
            OutputStream out = s.getOutputStream();
            Matcher m = requestLine == null ? null : TILE.matcher(requestLine);
            if (m != null && m.find()) {
                int z = Integer.parseInt(m.group(1)), x = Integer.parseInt(m.group(2)), y = Integer.parseInt(m.group(3));
                byte[] png = png(colorOf(z, x, y));
                // Only Content-Type, Content-Length and Connection are sent here. The public
                // OpenStreetMap tile server also sends caching headers such as Cache-Control and
                // ETag, so any caching that depends on them behaves differently against this stub.
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: image/png\r\nContent-Length: " + png.length
                        + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.write(png);
                served.add(z + "/" + x + "/" + y);
            } else {
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            }
            out.flush();
        } catch (IOException e) {
        } finally {
            try {
                s.close();
            } catch (IOException e) {
            }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') sb.append((char) c);
        }
        return c == -1 && sb.length() == 0 ? null : sb.toString();
    }

    // the tile's colour, 0xRRGGBB, from its zoom and position
    public static int colorOf(int z, int x, int y) {
        return ((z * 16) & 0xFF) << 16 | (x & 0xFF) << 8 | (y & 0xFF);
    }

    // a 256x256 PNG (8-bit RGB) filled with one colour
    public static byte[] png(int rgb) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        DeflaterOutputStream z = new DeflaterOutputStream(raw);
        byte[] row = new byte[1 + 256 * 3];
        for (int i = 0; i < 256; i++) {
            row[1 + i * 3] = (byte) (rgb >> 16);
            row[2 + i * 3] = (byte) (rgb >> 8);
            row[3 + i * 3] = (byte) rgb;
        }
        for (int i = 0; i < 256; i++) z.write(row);
        z.close();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(ihdr);
        d.writeInt(256);
        d.writeInt(256);
        d.write(new byte[]{8, 2, 0, 0, 0});
        chunk(png, "IHDR", ihdr.toByteArray());
        chunk(png, "IDAT", raw.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(png);
        d.writeInt(data.length);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        d.write(t);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt((int) crc.getValue());
    }
}
