// Stand-in for the content-repository server, for tests and tries only: one embedded Jetty serving
// CMIS (browser binding), the sync service and favourites, with users, sites and folders from a seed file.
package stub.server;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.chemistry.opencmis.server.impl.CmisRepositoryContextListener;
import org.apache.chemistry.opencmis.server.impl.browser.CmisBrowserBindingServlet;
import org.apache.chemistry.opencmis.server.shared.AbstractCmisHttpServlet;
import org.apache.chemistry.opencmis.server.shared.BasicAuthCallContextHandler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts the stand-in on a port (0 picks a free one) with a seed file. Base URL
 * {@code http://localhost:PORT/alfresco}; the company-home label is {@link StubCmis#LABEL}.
 */
public class StubServer {

    private static final Logger LOGGER = LoggerFactory.getLogger(StubServer.class);

    static final String CONTEXT = "/alfresco";
    static final String CMIS_PATH = "/api/-default-/public/cmis/versions/1.1/browser";

    /** Seed file contents: users with passwords, sites (name to title), folders, favourites per user. */
    static class Seed {
        Map<String, String> users = new LinkedHashMap<>();
        Map<String, String> sites = new LinkedHashMap<>();
        List<String> folders = List.of();
        Map<String, Favourites> favourites = new LinkedHashMap<>();
    }

    static class Favourites {
        List<String> sites = List.of();
        List<String> folders = List.of();
    }

    private final Server server;
    private final StubCmis cmis;
    private final Map<String, String> users;

    private StubServer(Server server, StubCmis cmis, Map<String, String> users) {
        this.server = server;
        this.cmis = cmis;
        this.users = users;
    }

    public static StubServer start(int port, Path seedFile) throws Exception {
        Seed seed;
        try (Reader reader = Files.newBufferedReader(seedFile, StandardCharsets.UTF_8)) {
            seed = new Gson().fromJson(reader, Seed.class);
        }
        StubCmis cmis = new StubCmis(seed);

        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("localhost");
        connector.setPort(port);
        server.addConnector(connector);

        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        context.setContextPath(CONTEXT);
        context.setAttribute(CmisRepositoryContextListener.SERVICES_FACTORY, cmis);
        context.addFilter(new FilterHolder(new BasicAuth(seed.users)), "/*", EnumSet.of(DispatcherType.REQUEST));
        ServletHolder browser = new ServletHolder(new CmisBrowserBindingServlet());
        browser.setInitParameter(AbstractCmisHttpServlet.PARAM_CALL_CONTEXT_HANDLER,
                BasicAuthCallContextHandler.class.getName());
        context.addServlet(browser, CMIS_PATH + "/*");
        context.addServlet(new ServletHolder(new SyncServlet(cmis, seed)), "/api/*");
        server.setHandler(context);
        server.start();
        StubServer stub = new StubServer(server, cmis, seed.users);
        LOGGER.info("stand-in repository at " + stub.getBaseUrl());
        return stub;
    }

    public int getPort() {
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    /** {@code http://localhost:PORT/alfresco}, the account's server URL. */
    public String getBaseUrl() {
        return "http://localhost:" + getPort() + CONTEXT;
    }

    /** Changes a user's password, as an administrator does on the server. */
    public void setPassword(String user, String password) {
        users.put(user, password);
    }

    public void stop() throws Exception {
        server.stop();
        cmis.destroy();
    }

    /**
     * Arguments: port and seed file. Also accepts both in one argument separated by spaces, as
     * exec:exec passes ${exec.args}.
     */
    public static void main(String[] args) throws Exception {
        String[] words = String.join(" ", args).trim().split("\\s+");
        if (words.length != 2) {
            System.err.println("usage: StubServer PORT SEED_FILE");
            System.exit(2);
        }
        // Without a logging configuration logback prints everything at DEBUG: keep INFO and up.
        Logger root = LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
        if (root instanceof ch.qos.logback.classic.Logger) {
            ((ch.qos.logback.classic.Logger) root).setLevel(ch.qos.logback.classic.Level.INFO);
        }
        StubServer stub = start(Integer.parseInt(words[0]), Paths.get(words[1]));
        System.out.println("stand-in repository at " + stub.getBaseUrl());
        stub.server.join();
    }

    /** Basic auth against the seed users on every request; a missing or wrong login gets a challenge. */
    static class BasicAuth implements Filter {
        private final Map<String, String> users;

        BasicAuth(Map<String, String> users) {
            this.users = users;
        }

        /** The user of a valid Basic login, else null. */
        String user(HttpServletRequest request) {
            String header = request.getHeader("Authorization");
            if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
                return null;
            }
            String pair;
            try {
                pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                return null;
            }
            int colon = pair.indexOf(':');
            if (colon < 0) {
                return null;
            }
            String user = pair.substring(0, colon);
            return pair.substring(colon + 1).equals(users.get(user)) ? user : null;
        }

        @Override
        public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain)
                throws IOException, ServletException {
            HttpServletRequest request = (HttpServletRequest) req;
            String user = user(request);
            if (user == null) {
                HttpServletResponse response = (HttpServletResponse) res;
                response.setHeader("WWW-Authenticate", "Basic realm=\"Stand-in repository\"");
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                return;
            }
            request.setAttribute("user", user);
            chain.doFilter(req, res);
        }

        @Override
        public void init(FilterConfig config) {
        }

        @Override
        public void destroy() {
        }
    }
}
