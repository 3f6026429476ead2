/*
 * Tests MakerServer's routes over real HTTP on loopback. The server starts once for the class and
 * stops after it. post sends a body with a chosen content type, returns the response text and
 * passes the status out through a one-element array. The licence path gets each of four commands,
 * the SDK configuration path gets a key, and an unknown path checks the 404 status and the
 * published address property.
 */
package net.fennora.server;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Licence refusal, SDK key check: the maker's server stand-in on loopback, with
 * part link's routes. The licence server refuses every command (state 0, no data), the SDK
 * configuration of any key is "not valid", unknown paths are 404, and start() publishes the
 * address under the setting's property.
 */
public class LinkRoutesTest {
    private static MakerServer server;

    @BeforeClass
    public static void start() {
        server = MakerServer.start();
    }

    @AfterClass
    public static void stop() {
        MakerServer.stop();
    }

    /**
     * code is an output array of length one, filled with the status so that callers get both the
     * body and the code.
     */
    private static String post(String path, String contentType, String body, int[] code) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", contentType);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        code[0] = c.getResponseCode();
        // For statuses of 400 and above getInputStream throws, so the body is read from the error
        // stream instead.
        InputStream in = code[0] < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        in.transferTo(bytes);
        return bytes.toString(StandardCharsets.UTF_8);
    }

    @Test
    public void licenceServerRefusesEveryCommand() throws Exception {
        int[] code = new int[1];
        // Each command must be echoed back in a cmd element and answered with state 0, always with
        // HTTP 200.
        for (String cmd : new String[]{"reg", "checkstatus", "downloadcert", "onlinecheck"}) {
            String xml = post("/licence", "application/x-www-form-urlencoded", "cmd=" + cmd + "&uuid=HU0001&sn=SN1", code);
            assertEquals(200, code[0]);
            assertTrue(xml, xml.contains("<cmd>" + cmd + "</cmd>"));
            assertTrue(xml, xml.contains("<state>0</state>"));
        }
    }

    @Test
    public void sdkKeyIsNotValid() throws Exception {
        int[] code = new int[1];
        // The refusal is in the body as isValid false, while the status stays 200.
        String json = post("/v1.0/sdk-config.json", "application/json", "{\"key\":\"YOUR_EC_APP_KEY\",\"expired\":0}", code);
        assertEquals(200, code[0]);
        assertTrue(json, json.contains("\"isValid\":false"));
    }

    @Test
    public void unknownPathIs404AndAddressIsPublished() throws Exception {
        int[] code = new int[1];
        // An empty body on a path with no route.
        post("/nothing/here", "text/plain", "", code);
        assertEquals(404, code[0]);
        // start must have set the system property to the server's own URL, which begins with http
        // and the loopback address.
        assertEquals(server.url(), System.getProperty(MakerServer.URL_PROPERTY));
        assertTrue(server.url().startsWith("http://127.0.0.1:"));
    }
}
