/*
 * Starts, once for all tests, an SsoServerStub on a free loopback port and a Jetty site whose
 * AuthenticationFilter guards a servlet that prints the remote user and the session's
 * _currentUsername. Redirects are turned off, so each test reads Location headers and follows the
 * sign-in steps by hand. Cookies live in the JVM-wide CookieHandler, which @Before replaces, so
 * each test starts with no session.
 */
package com.zalmeren.sso.client.validation;

import com.sun.net.httpserver.HttpServer;
import com.zalmeren.sso.client.http.HttpClient;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import ssoserver.SsoServerStub;

import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.EnumSet;
import java.util.Scanner;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import static org.junit.Assert.*;

/** The filter in Jetty before a servlet that prints who it sees, against the SSO server's stand-in. */
public class AuthenticationFilterTest {

    private static HttpServer sso;
    private static Server site;
    private static String ssoUrl;
    private static String siteUrl;

    @BeforeClass
    public static void startServers() throws Exception {
        // The site's port must be known before the SSO server starts, since its redirect URI is
        // siteUrl + "/"; a ServerSocket on port 0 finds a free number and is closed so Jetty can
        // bind it.
        int sitePort;
        try (ServerSocket socket = new ServerSocket(0)) {
            sitePort = socket.getLocalPort();
        }
        siteUrl = "http://localhost:" + sitePort;
        // By position: port "0" for any free port, client id, client secret, redirect URI, then
        // username=Name pairs, so alice maps to Alice.
        sso = SsoServerStub.start("0", "client", "secret", siteUrl + "/", "alice=Alice", "bob=Bob");
        ssoUrl = "http://localhost:" + sso.getAddress().getPort();
        // serverName ends in two slashes, which sendsToSignInAtServerNameWithoutTrailingSlashes
        // expects to be dropped; paths matching /public/.* skip the check.
        site = startSite(new AuthenticationFilter(), sitePort, "clientId", "client", "clientSecret", "secret",
                "serverName", ssoUrl + "//", "notCheckUrlRegex", "/public/.*");
        // A static default for connections opened afterwards, so each get here sees the 302 and
        // its Location instead of following it.
        HttpURLConnection.setFollowRedirects(false);
    }

    @AfterClass
    public static void stopServers() throws Exception {
        site.stop();
        sso.stop(0);
    }

    // a new browser: a session cookie of its own
    @Before
    public void newBrowser() {
        // HttpURLConnection stores Jetty's session cookie in this JVM-wide handler, so a fresh
        // CookieManager forgets every earlier session; tests also call this mid-way to switch
        // browsers.
        CookieHandler.setDefault(new CookieManager());
    }

    @Test
    public void initStopsWithoutEachRequiredParam() throws Exception {
        String[] params = {"clientId", "client", "clientSecret", "secret", "serverName", ssoUrl};
        // params holds name/value pairs, so missing takes 0, 2, 4 and blanks the value after it;
        // for missing = 2 clientSecret is "" and "clientSecret is required." is expected, so an
        // empty value counts as absent.
        for (int missing = 0; missing < params.length; missing += 2) {
            String[] given = params.clone();
            given[missing + 1] = "";
            try {
                // stop() runs only if the site started; fail's AssertionError then passes the
                // catch, which takes only ServletException.
                startSite(new AuthenticationFilter(), 0, given).stop();
                fail(params[missing] + " missing");
            } catch (ServletException e) {
                assertEquals(params[missing] + " is required.", e.getMessage());
            }
        }
    }

    @Test
    public void sendsToSignInAtServerNameWithoutTrailingSlashes() throws Exception {
        HttpURLConnection response = get(siteUrl + "/page");
        assertEquals(302, response.getResponseCode());
        // state must be word characters and come last, and no slash from serverName may remain
        // before /oauth/authorize.
        assertTrue(response.getHeaderField("Location").matches(ssoUrl + "/oauth/authorize\\?client_id=client&response_type=code&state=\\w+"));
    }

    @Test
    public void codeCallbackSignsInAsTheUser() throws Exception {
        // The servlet prints getRemoteUser, then _currentUsername, so "Alice alice" is the name
        // from user info followed by the username.
        assertEquals("Alice alice", signIn("alice"));
    }

    @Test
    public void accessTokenSignsInAsTheUser() throws Exception {
        // Sent first as a query parameter, then, in a new browser so the first session cannot
        // answer, as a request header named access_token.
        assertEquals("Bob bob", body(get(siteUrl + "/?access_token=" + issueToken("bob"))));
        newBrowser();
        assertEquals("Bob bob", body(get(siteUrl + "/", "access_token", issueToken("bob"))));
    }

    @Test
    public void bearerTokenSignsInAsTheUser() throws Exception {
        assertEquals("Alice alice", body(get(siteUrl + "/", "Authorization", "Bearer " + issueToken("alice"))));
    }

    @Test
    public void callbackWithOtherOrNoStateAnswers401() throws Exception {
        get(siteUrl + "/").getResponseCode();
        HttpURLConnection other = get(siteUrl + "/?code=any&state=other");
        assertEquals(401, other.getResponseCode());
        assertEquals("{\"code\":\"401\", \"info\":\"Unauthorized\"}", body(other));
        assertEquals(401, get(siteUrl + "/?code=any").getResponseCode());

        // a real code in a new session that cached no state
        newBrowser();
        // The stub redirects straight to siteUrl + "/?code=...&state=any", skipping the site's own
        // redirect.
        String callback = get(ssoUrl + "/oauth/authorize?client_id=client&state=any&username=bob").getHeaderField("Location");
        assertEquals(401, get(callback).getResponseCode());
    }

    @Test
    public void serviceTicketSignsInOnceAsTheUser() throws Exception {
        String service = URLEncoder.encode(siteUrl + "/page", "UTF-8");
        // service holds no "?", so the stub appends "?syt_ticket=..." to it and the filter
        // validates that ticket on this visit.
        String ticketed = get(ssoUrl + "/oauth/authorize?client_id=client&username=bob&service=" + service).getHeaderField("Location");
        assertEquals("Bob bob", body(get(ticketed)));

        // The new browser keeps the earlier session from skipping validation; the stub removed the
        // ticket on first use, so it answers code 00001 and the filter turns its info into a 500.
        newBrowser();
        HttpURLConnection reused = get(ticketed);
        assertEquals(500, reused.getResponseCode());
        assertTrue(body(reused).contains("syt_ticket is not valid"));
    }

    @Test
    public void excludedAddressGoesOnUnsigned() throws Exception {
        HttpURLConnection response = get(siteUrl + "/public/page");
        assertEquals(200, response.getResponseCode());
        assertEquals("null null", body(response));
    }

    @Test
    public void signedInSessionGoesOnWithoutServer() throws Exception {
        signIn("alice");
        // The same cookie finds the session, which still holds alice, while getRemoteUser now
        // gives null.
        assertEquals("null alice", body(get(siteUrl + "/page")));
    }

    @Test
    public void refusedCodeAnswers500Json() throws Exception {
        // state is the last parameter of the sign-in address, so the text after "state=" is its
        // whole value.
        String state = get(siteUrl + "/").getHeaderField("Location").split("state=")[1];
        HttpURLConnection response = get(siteUrl + "/?code=unknown&state=" + state);
        assertEquals(500, response.getResponseCode());
        assertEquals("text/json;charset=utf-8", response.getContentType().toLowerCase());
        // The stub's token endpoint answers 400 for an unknown code, so createRequest throws an
        // IOException whose message, with that code, ends up in info.
        assertTrue(body(response).matches("\\{\"code\":\"500\", \"info\":\"[^\"]*HTTP response code: 400[^\"]*\"}"));
    }

    @Test
    public void refusedTokenAnswers500JsonAndGoesNoFurther() throws Exception {
        HttpURLConnection response = get(siteUrl + "/?access_token=unknown");
        assertEquals(500, response.getResponseCode());
        // The user-info call gets 401 for the unknown token, and the body is only the JSON, not
        // the servlet's output.
        assertTrue(body(response).matches("\\{\"code\":\"500\", \"info\":\"[^\"]*HTTP response code: 401[^\"]*\"}"));
    }

    @Test
    public void overriddenHookChangesItsStep() throws Exception {
        Server custom = startSite(new AuthenticationFilter() {
            @Override
            protected boolean checkIsAuthorized(HttpServletRequest request, HttpServletResponse response) {
                // Returning true lets any request through unsigned, as the "null null" below
                // shows.
                return true;
            }

            @Override
            protected void authorizedFailed(Exception e, HttpServletRequest request, HttpServletResponse response) throws IOException {
                // Gets the exception from the failed ticket check; out writes the filter's
                // {"code", "info"} JSON, here with 403.
                out(response, 403, e.getMessage());
            }
        }, 0, "clientId", "client", "clientSecret", "secret", "serverName", ssoUrl);
        try {
            assertEquals("null null", body(get(custom.getURI().resolve("/page").toString())));
            HttpURLConnection failed = get(custom.getURI().resolve("/page?syt_ticket=unknown").toString());
            assertEquals(403, failed.getResponseCode());
            assertEquals("{\"code\":\"403\", \"info\":\"syt_ticket is not valid\"}", body(failed));
        } finally {
            custom.stop();
        }
    }

    // the browser's way: the site sends it to the sign-in form, the form sends it back with a code
    private static String signIn(String username) throws IOException {
        // The redirect is the sign-in form address with client_id and state; adding username makes
        // the stub send back a code with that state, and following it in the same cookie session
        // signs in.
        String form = get(siteUrl + "/").getHeaderField("Location");
        String callback = get(form + "&username=" + username).getHeaderField("Location");
        return body(get(callback));
    }

    private static String issueToken(String username) throws Exception {
        // With no state or service the stub redirects to siteUrl + "/?code=X"; the part after "?"
        // is "code=X", which joins the token request's form.
        String callback = get(ssoUrl + "/oauth/authorize?client_id=client&username=" + username).getHeaderField("Location");
        String answer = HttpClient.createRequest(ssoUrl + "/oauth/token", "POST",
                "grant_type=authorization_code&client_id=client&client_secret=secret&" + callback.split("\\?")[1]);
        // The answer {"access_token":"V"} split on quotes gives "{", "access_token", ":", "V",
        // "}", so index 3 is the token.
        return answer.split("\"")[3];
    }

    private static HttpURLConnection get(String url, String... header) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Takes one header name and value or none; other counts are ignored, and nothing is sent
        // until a response method is called.
        if (header.length == 2) {
            connection.setRequestProperty(header[0], header[1]);
        }
        return connection;
    }

    private static String body(HttpURLConnection connection) throws IOException {
        // getInputStream throws for status 400 and up, so those bodies come from getErrorStream;
        // the \A delimiter makes the whole stream one token, and an empty body makes next() throw.
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
    }

    private static Server startSite(Filter filter, int port, String... params) throws Exception {
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        FilterHolder holder = new FilterHolder(filter);
        // params must alternate name and value; an odd count runs past the array's end.
        for (int i = 0; i < params.length; i += 2) {
            holder.setInitParameter(params[i], params[i + 1]);
        }
        context.addFilter(holder, "/*", EnumSet.of(DispatcherType.REQUEST));
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
                HttpSession session = request.getSession(false);
                // getSession(false) creates no session, and a null prints as "null".
                response.getWriter().print(request.getRemoteUser() + " " + (session == null ? null : session.getAttribute("_currentUsername")));
            }
        }), "/*");
        Server server = new Server(port);
        server.setHandler(context);
        server.start();
        return server;
    }
}
