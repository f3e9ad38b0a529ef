// Stand-in for the app's network setting that reaches the campus web API: routes every http/https
// address on a *.example host (the API and image hosts the app uses) to the loopback CampusServer
// named by the system property campus.server ("127.0.0.1:8089"), same path and query; every other
// address keeps the JDK's own http/https handlers.
package server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.Locale;

public final class AppHostRouter {
    /** A system property, not a field: each Robolectric sandbox loads its own copy of this class. */
    private static final String INSTALLED = "server.AppHostRouter.installed";

    private AppHostRouter() {
    }

    /** Installs the URL handler factory once per JVM; later calls do nothing. */
    public static synchronized void install() {
        if (System.getProperty(INSTALLED) != null) return;
        final URL httpContext;
        final URL httpsContext;
        try {
            // Made before the factory exists, so they carry the JDK's default handlers.
            httpContext = new URL("http://localhost/");
            httpsContext = new URL("https://localhost/");
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        }
        try {
            URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
                public URLStreamHandler createURLStreamHandler(String protocol) {
                    if ("http".equalsIgnoreCase(protocol)) return new Handler(httpContext, httpContext, 80);
                    if ("https".equalsIgnoreCase(protocol)) return new Handler(httpsContext, httpContext, 443);
                    return null;
                }
            });
        } catch (Error e) {
            throw new IllegalStateException("another URLStreamHandlerFactory is already installed in this JVM", e);
        }
        System.setProperty(INSTALLED, "true");
    }

    static boolean isCampusHost(String host) {
        return host != null && host.toLowerCase(Locale.ROOT).endsWith(".example");
    }

    private static String server() {
        String s = System.getProperty("campus.server", "127.0.0.1:8089").trim();
        if (s.startsWith("http://")) s = s.substring("http://".length());
        while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        return s;
    }

    private static final class Handler extends URLStreamHandler {
        private final URL sameProtocol;
        private final URL loopback;
        private final int defaultPort;

        Handler(URL sameProtocol, URL loopback, int defaultPort) {
            this.sameProtocol = sameProtocol;
            this.loopback = loopback;
            this.defaultPort = defaultPort;
        }

        @Override
        protected URLConnection openConnection(URL u) throws IOException {
            return openConnection(u, null);
        }

        @Override
        protected URLConnection openConnection(URL u, Proxy proxy) throws IOException {
            if (isCampusHost(u.getHost())) {
                String file = u.getFile().isEmpty() ? "/" : u.getFile();
                URL target = new URL(loopback, "http://" + server() + file);
                return target.openConnection(Proxy.NO_PROXY);
            }
            // Same protocol as the context, so the new URL takes the context's default JDK handler.
            URL plain = new URL(sameProtocol, u.toExternalForm());
            return proxy == null ? plain.openConnection() : plain.openConnection(proxy);
        }

        @Override
        protected int getDefaultPort() {
            return defaultPort;
        }

        @Override
        protected synchronized InetAddress getHostAddress(URL u) {
            // No DNS look-up for the stand-in's hosts (URL.equals / hashCode ask for one).
            return isCampusHost(u.getHost()) ? null : super.getHostAddress(u);
        }
    }
}
