/*
 * Robolectric tests for the HTTP client. It runs against a local events server whose address
 * reaches the client through the events.api.url system property. The tests check that any status
 * other than 200 raises RestServiceError carrying the code, the status line and the parsed error
 * body, and that an unparsable error page still yields the code. A 200 answer is checked to return
 * a body that sGson can parse, and the last test checks the great-circle distance helper.
 */
package it.zalmelin.android.events001.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import eventsserver.EventsServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EAPIClientTest {

    private EventsServer server;

    /**
     * Each test gets a fresh server; the client reads the property at call time, which the later
     * test relies on when it switches to another server mid-test.
     */
    @Before
    public void startServer() throws Exception {
        server = new EventsServer("stubs/events.json");
        System.setProperty("events.api.url", server.url());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void anAnswerOtherThan200ThrowsTheCodeMessageAndParsedBody() throws Exception {
        // The message is the code plus the reason phrase, and the detail is the first message of
        // the first parsed error.
        assertError(404, "404 Not Found", "no resource at /venues", "/venues");
        assertError(400, "400 Bad Request", "missing pagesize", "/events?page=0&lat=46&lon=11&km=5&bytime=1");
        // A POST to a GET-only path is refused with 405.
        try {
            EAPIClient.httpPost("/events", "{}");
            fail();
        } catch (RestServiceError e) {
            assertEquals(405, e.responseCode);
        }

        // A 200 answer returns the raw body; the third page of two events around the given point
        // starts at the Castello.
        EAPIEvent[] events = EAPIClient.sGson.fromJson(
                EAPIClient.httpGet("/events?pagesize=2&page=2&lat=46.0679&lon=11.1211&km=5&bytime=0"), EAPIEvent[].class);
        assertEquals(2, events.length);
        assertEquals("Castello del Buonconsiglio", events[0].getPlace().getName());
    }

    private static void assertError(int code, String message, String detail, String path) throws Exception {
        try {
            EAPIClient.httpGet(path);
            fail();
        } catch (RestServiceError e) {
            assertEquals(code, e.responseCode);
            assertEquals(message, e.getMessage());
            assertEquals(detail, e.response.errors[0].messages[0]);
        }
    }

    @Test
    public void anErrorPageThatIsNotJsonStillThrowsTheCode() throws Exception {
        // A bare JDK HttpServer on an ephemeral loopback port answers 502 with HTML, so the error
        // body cannot be parsed as JSON.
        HttpServer page = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        page.createContext("/", exchange -> {
            byte[] body = "<html><body>Bad Gateway</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(502, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        page.start();
        System.setProperty("events.api.url", "http://127.0.0.1:" + page.getAddress().getPort());
        try {
            EAPIClient.httpGet("/events");
            fail();
        } catch (RestServiceError e) {
            assertEquals(502, e.responseCode);
            // The code still comes through, with response left null instead of the parse failing
            // the call.
            assertNull(e.response);
        } finally {
            page.stop(0);
        }
    }

    @Test
    public void distancesAreGreatCircleKilometres() {
        // Two nearby points about 51 km apart, then half the equator: π × 6371 ≈ 20015.1 km.
        assertEquals(51.1, EarthDistance.distanceInKmBetweenEarthCoordinates(46.0679, 11.1211, 46.4983, 11.3548), 0.1);
        assertEquals(20015.1, EarthDistance.distanceInKmBetweenEarthCoordinates(0, 0, 0, 180), 0.1);
    }
}
