package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the maker's version service, which can't be had here. GET /versio?app=NAME answers
 * the lowest version code that app NAME may run, as plain text, from the NAME=VERSION pairs given
 * when it starts; an app that isn't listed gets 404. It listens on this machine only.
 * Start: java stubs/ServidorVersions.java 8642 notificacions=1
 */
public final class ServidorVersions {
    private final HttpServer servidor;

    public ServidorVersions(int port, Map<String, Long> minimes) throws IOException {
        servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        servidor.createContext("/versio", intercanvi -> {
            String app = null;
            String consulta = intercanvi.getRequestURI().getRawQuery();
            if (consulta != null)
                for (String parell : consulta.split("&"))
                    if (parell.startsWith("app=")) app = URLDecoder.decode(parell.substring(4), StandardCharsets.UTF_8);
            Long minima = app == null ? null : minimes.get(app);
            byte[] cos = (minima == null ? "" : minima.toString()).getBytes(StandardCharsets.UTF_8);
            intercanvi.sendResponseHeaders(minima == null ? 404 : 200, cos.length == 0 ? -1 : cos.length);
            try (OutputStream os = intercanvi.getResponseBody()) { os.write(cos); }
        });
        servidor.start();
    }

    public void atura() {
        servidor.stop(0);
    }

    public static void main(String[] args) throws IOException {
        Map<String, Long> minimes = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            String[] parell = args[i].split("=", 2);
            minimes.put(parell[0], Long.parseLong(parell[1]));
        }
        new ServidorVersions(Integer.parseInt(args[0]), minimes);
        System.out.println("Servei de versions a 127.0.0.1:" + args[0] + " amb " + minimes);
    }
}
