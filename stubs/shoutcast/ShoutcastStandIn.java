/*
 * Stand-in for the stations' Shoutcast (v1) servers, which can't be had here. Own code, written from the app's callers.
 * It serves every station on this machine (http://localhost:PORT/<station>/, port 8000 unless -Dport / first argument):
 *   /<station>/                 the live stream: silent MPEG audio frames, endless, paced at the bitrate, any number of listeners
 *   /<station>/7.html           the status line current,status,peak,max,unique,bitrate,songtitle from the real state
 *   /<station>/listen.pls|.m3u  playlists naming the stream
 *   /<station>/recording.mp3    a short recording (ID3 tags + silent frames) for download
 *   /                           a small page (the website screen's start page)
 * Run: java stubs/shoutcast/ShoutcastStandIn.java [port]
 */
package shoutcast;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class ShoutcastStandIn {
    static final int BITRATE = 128;
    /**
     * Only reported in the status line; stream never turns a listener away once this many are
     * connected, unlike a real server, which refuses listeners when it is full.
     */
    static final int MAX_LISTENERS = 100;
    // MPEG-1 Layer III, 128 kbps, 44.1 kHz, no padding: 417 bytes a frame, 1152 samples (about 26 ms); zero side info is silence
    static final byte[] FRAME = new byte[417];
    static {
        FRAME[0] = (byte) 0xFF; FRAME[1] = (byte) 0xFB; FRAME[2] = (byte) 0x90; FRAME[3] = (byte) 0x00;
    }

    /** One station's live state. */
    static class Station {
        final String name;
        final long startedAt = System.currentTimeMillis();
        final Map<String, Integer> listenersByAddress = new HashMap<>();
        int current;
        int peak;

        Station(String name) { this.name = name; }

        synchronized void join(String address) {
            current++;
            peak = Math.max(peak, current);
            listenersByAddress.merge(address, 1, Integer::sum);
        }

        synchronized void leave(String address) {
            current--;
            if (listenersByAddress.merge(address, -1, Integer::sum) <= 0) listenersByAddress.remove(address);
        }

        /** The song changes every 30 seconds of the station's time on air. */
        String songTitle() {
            return name + " - Song " + (1 + (System.currentTimeMillis() - startedAt) / 30000);
        }

        synchronized String statusLine() {
            // The second field is always 1 here, whereas a real server reports 0 when no source is
            // connected.
            return current + ",1," + peak + "," + MAX_LISTENERS + "," + listenersByAddress.size() + "," + BITRATE + "," + songTitle();
        }
    }

    final Map<String, Station> stations = new HashMap<>();
    final HttpServer server;

    public ShoutcastStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 50);
        server.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r); t.setDaemon(true); return t; }));
        server.createContext("/", this::handle);
    }

    public ShoutcastStandIn start() { server.start(); return this; }

    public void stop() { server.stop(0); }

    public int port() { return server.getAddress().getPort(); }

    public synchronized Station station(String name) { return stations.computeIfAbsent(name, Station::new); }

    void handle(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
        try {
            if (parts[0].isEmpty()) {
                send(exchange, 200, "text/html", "<html><head><title>Habibullah Radio</title></head><body><h1>Habibullah Radio</h1>"
                        + "<p>Stations: " + stations.keySet() + "</p></body></html>");
                return;
            }
            Station station = station(parts[0]);
            String file = parts.length > 1 ? parts[1] : "";
            String streamUrl = "http://localhost:" + port() + "/" + station.name;
            switch (file) {
            case "":
            case ";":
                stream(exchange, station);
                break;
            case "7.html":
                send(exchange, 200, "text/html", "<html><body>" + station.statusLine() + "</body></html>");
                break;
            case "listen.pls":
                send(exchange, 200, "audio/x-scpls", "[playlist]\nNumberOfEntries=1\nFile1=" + streamUrl
                        + "\nTitle1=" + station.name + "\nLength1=-1\nVersion=2\n");
                break;
            case "listen.m3u":
                send(exchange, 200, "audio/x-mpegurl", "#EXTM3U\n#EXTINF:-1," + station.name + "\n" + streamUrl + "\n");
                break;
            case "recording.mp3":
                send(exchange, 200, "audio/mpeg", recording(station));
                break;
            default:
                send(exchange, 404, "text/plain", "not found");
            }
        } finally {
            exchange.close();
        }
    }

    void stream(HttpExchange exchange, Station station) throws IOException {
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("icy-name", station.name);
        exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
        // Answers with a plain HTTP 200 and a chunked body, unlike a Shoutcast v1 server, which
        // answers listeners with an "ICY 200 OK" status line; the Icy-MetaData request header is
        // also ignored here, so no icy-metaint header or in-stream title metadata is ever sent.
        exchange.sendResponseHeaders(200, 0);
        station.join(address);
        try (OutputStream out = exchange.getResponseBody()) {
            while (true) {
                out.write(FRAME);
                out.flush();
                Thread.sleep(26);
            }
        } catch (IOException | InterruptedException gone) {
            // the listener hung up
        } finally {
            station.leave(address);
        }
    }

    /** An ID3v2.3 tag (title, artist, album, year) and about ten seconds of silent frames. */
    static byte[] recording(Station station) throws IOException {
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        String[][] tags = {{"TIT2", "Recording of " + station.name}, {"TPE1", station.name}, {"TALB", "Shows"}, {"TYER", "2020"}};
        for (String[] tag : tags) {
            byte[] text = tag[1].getBytes(StandardCharsets.ISO_8859_1);
            frames.write(tag[0].getBytes(StandardCharsets.ISO_8859_1));
            int size = text.length + 1;
            frames.write(new byte[] {(byte) (size >> 24), (byte) (size >> 16), (byte) (size >> 8), (byte) size, 0, 0, 0});
            frames.write(text);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int size = frames.size();
        out.write(new byte[] {'I', 'D', '3', 3, 0, 0,
                (byte) ((size >> 21) & 0x7F), (byte) ((size >> 14) & 0x7F), (byte) ((size >> 7) & 0x7F), (byte) (size & 0x7F)});
        frames.writeTo(out);
        for (int i = 0; i < 380; i++) out.write(FRAME);
        return out.toByteArray();
    }

    static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        send(exchange, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("port", 8000);
        ShoutcastStandIn standIn = new ShoutcastStandIn(port).start();
        System.out.println("Shoutcast stand-in on http://localhost:" + standIn.port() + "/");
        Thread.currentThread().join();
    }
}
