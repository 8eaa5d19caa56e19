// Stand-in for the web server that hosts the playlist's tracks (the URLs of the app's
// playlist_files array). It runs on this machine, on the port that those URLs name, and makes its
// answers as it goes: each /tracks/NAME.wav is a short WAV tone whose pitch follows NAME, /live is
// the same kind of tone sent as a stream of chunks with no length, and / is an HTML page that lists
// the tracks. Anything else is an HTML "not found" page.
package trackserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class TrackServer {
    private static final int SAMPLE_RATE = 8000;

    private TrackServer() {
    }

    /** Serves on the loopback address at the given port; a server already there is kept. */
    public static void start(int port) throws IOException {
        HttpServer server;
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (BindException alreadyServing) {
            return;
        }
        server.createContext("/", TrackServer::answer);
        server.start();
    }

    private static void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/tracks/") && path.endsWith(".wav")) {
            send(exchange, 200, "audio/wav", tone(path.substring(8, path.length() - 4)), false);
        } else if (path.equals("/live")) {
            send(exchange, 200, "audio/wav", tone("live"), true);
        } else if (path.equals("/")) {
            String page = "<html><body><a href=\"/tracks/morning.wav\">morning</a> "
                    + "<a href=\"/tracks/evening.wav\">evening</a> <a href=\"/live\">live</a></body></html>";
            send(exchange, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8), false);
        } else {
            send(exchange, 404, "text/html; charset=utf-8",
                    "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8), false);
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body, boolean chunked)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, chunked ? 0 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int offset = 0; offset < body.length; offset += 1024) {
                out.write(body, offset, Math.min(1024, body.length - offset));
                out.flush();
            }
        }
    }

    /** One second of 8-bit mono PCM, a sine at a pitch taken from the name, in a WAV file. */
    static byte[] tone(String name) {
        double frequency = 220 + Math.floorMod(name.hashCode(), 440);
        byte[] samples = new byte[SAMPLE_RATE];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (byte) (128 + 100 * Math.sin(2 * Math.PI * frequency * i / SAMPLE_RATE));
        }
        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        wav.writeBytes("RIFF".getBytes(StandardCharsets.US_ASCII));
        writeInt(wav, 36 + samples.length);
        wav.writeBytes("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        writeInt(wav, 16);
        writeShort(wav, 1);
        writeShort(wav, 1);
        writeInt(wav, SAMPLE_RATE);
        writeInt(wav, SAMPLE_RATE);
        writeShort(wav, 1);
        writeShort(wav, 8);
        wav.writeBytes("data".getBytes(StandardCharsets.US_ASCII));
        writeInt(wav, samples.length);
        wav.writeBytes(samples);
        return wav.toByteArray();
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        writeShort(out, value & 0xffff);
        writeShort(out, value >>> 16);
    }

    private static void writeShort(ByteArrayOutputStream out, int value) {
        out.write(value & 0xff);
        out.write((value >>> 8) & 0xff);
    }
}
