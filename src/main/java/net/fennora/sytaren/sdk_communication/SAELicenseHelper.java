package net.fennora.sytaren.sdk_communication;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import net.fennora.sytaren.bridge.BuildConfigBridge;
import net.fennora.sytaren.utils.L;

/**
 * Client of the maker's licence (activation) server: a form POST "cmd=...&..." whose answer is XML
 * with the tags state ("1" = granted), data and setInfo.
 */
public class SAELicenseHelper {
    private static final String TAG = "SAELicenseHelper";

    /**
     * The licence server's address, from the environment setting; empty when none is set.
     */
    public static String SAE_WEBSITE() {
        String url = BuildConfigBridge.getImpl().getEnvironment().getUrlActivate();
        // A missing address becomes "". new URL("") then throws, so the request returns null and
        // does not throw.
        return url == null ? "" : url;
    }

    public static String getHttpResponseDirectly(String param) {
        return getHttpResponseDirectly(SAE_WEBSITE(), param);
    }

    /**
     * Posts the form parameters; returns the answer text, or null when the request failed.
     */
    public static String getHttpResponseDirectly(String url, String param) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Ten seconds to connect and ten seconds for each read; a stalled server makes the
            // call return null.
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(10_000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // param must already be form-encoded; it is sent as given, as UTF-8 bytes.
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream os = connection.getOutputStream()) {
                os.write(param.getBytes(StandardCharsets.UTF_8));
            }
            // This sends the request and reads the status line.
            int code = connection.getResponseCode();
            // Any status but 200 counts as failure, including other 2xx codes.
            if (code != HttpURLConnection.HTTP_OK) {
                L.e(TAG, "http " + code + " for " + url);
                return null;
            }
            try (InputStream is = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // read blocks until at least one byte is available or returns -1 at the end, so
                // the loop ends only at end of stream.
                for (int n; (n = is.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                // The body is decoded as UTF-8 whatever charset the server declares.
                return out.toString(StandardCharsets.UTF_8.name());
            }
        } catch (Exception e) {
            L.e(TAG, e);
            return null;
        } finally {
            // Runs on every path, including the early non-200 return.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Reads state, data and setInfo of the answer; null when it is not readable XML.
     */
    public static CertInfo getCertInfo(String resp) {
        try {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            // A null resp throws here and is caught, so the method returns null.
            parser.setInput(new StringReader(resp));
            CertInfo info = new CertInfo();
            // A tag that comes again overwrites the earlier value; an absent tag leaves its field
            // null.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    if ("state".equals(name)) {
                        // Only state is trimmed, so " 1\n" reads as "1"; data and setInfo keep
                        // their whitespace. A tag holding child elements makes nextText throw, and
                        // the whole answer reads as null.
                        info.status = parser.nextText().trim();
                    } else if ("data".equals(name)) {
                        info.Data = parser.nextText();
                    } else if ("setInfo".equals(name)) {
                        info.setInfo = parser.nextText();
                    }
                }
            }
            return info;
        } catch (Exception e) {
            L.e(TAG, e);
            return null;
        }
    }

    public static class CertInfo {
        public String status;
        public String Data;
        public String setInfo;

        @Override
        public String toString() {
            return "CertInfo{status=" + status + ", data=" + Data + ", setInfo=" + setInfo + "}";
        }
    }

    /**
     * Stands for the decoder of values the code keeps encoded (a default password). By the
     * project's rules such values are not decoded: dec returns its argument unchanged.
     */
    public static class B64 {
        public static String dec(String encoded) {
            return encoded;
        }
    }
}
