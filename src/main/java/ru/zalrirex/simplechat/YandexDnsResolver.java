/*
 * Resolves a hostname to one IPv4 address string, or "" when every method fails, trying in turn a
 * stored cache, the platform resolver, DNS over TLS to a fixed server, and DNS over HTTPS to each
 * listed endpoint. Both network paths share one flow: dnsQuery builds a single A-record question,
 * queryDnsOverTls or postDnsMessage sends it over a TLS socket dialled by IP but verified against
 * a name, and firstIpv4Answer walks the reply. Any address found is saved by remember in a JSON
 * map held in SharedPreferences, and cached reads that map back; both are synchronized on the
 * instance so their read-modify-write steps do not interleave.
 */
package ru.zalrirex.simplechat;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;

final class YandexDnsResolver {
    private static final String PREFS = "simplechat_transport";
    private static final String KEY_CACHE = "telemost_dns_cache_v1";
    private static final String YANDEX_DNS_HOST = "common.dot.dns.yandex.net";
    private static final String YANDEX_DOT_IP = "77.88.8.8";
    /**
     * Tried in array order by resolveDoh; each pairs the name used for SNI, certificate checking
     * and the Host header with the IP actually dialled, so reaching the resolver needs no lookup
     * of its own.
     */
    private static final DohEndpoint[] DOH_ENDPOINTS = new DohEndpoint[] {
            new DohEndpoint("dns.google", "8.8.8.8"),
            new DohEndpoint("cloudflare-dns.com", "1.1.1.1")
    };
    /**
     * Used as both the connect timeout and the read timeout, so each network step can wait up to
     * four seconds.
     */
    private static final int TIMEOUT_MS = 4000;
    /**
     * Caps a DoT message and the whole raw HTTP response read for DoH, headers included.
     */
    private static final int MAX_RESPONSE_BYTES = 128 * 1024;
    private static final int MAX_CACHE_ENTRIES = 64;

    private final SharedPreferences preferences;
    private final SecureRandom random = new SecureRandom();

    YandexDnsResolver(Context context) {
        preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Returns "" for null or blank input and gives an IPv4 literal back unchanged without touching
     * the cache; " Example.COM. " is looked up as "example.com". A cache hit skips all network
     * work, so later calls get the stored address.
     */
    String resolve(String hostname) {
        String host = normalizeHost(hostname);
        if (host.isEmpty()) return "";
        if (isIpLiteral(host)) return host;
        String cached = cached(host);
        if (!cached.isEmpty()) return cached;
        // The encrypted fallbacks run only when the platform resolver yields no IPv4 address.
        String ip = resolveSystem(host);
        if (!ip.isEmpty()) {
            remember(host, ip);
            return ip;
        }
        ip = resolveYandexDot(host);
        if (!ip.isEmpty()) {
            remember(host, ip);
            return ip;
        }
        ip = resolveDoh(host);
        if (!ip.isEmpty()) remember(host, ip);
        return ip;
    }

    /**
     * Any failure, from a bad label to a timeout or malformed reply, becomes "" so resolve moves
     * on to DoH.
     */
    private String resolveYandexDot(String hostname) {
        try {
            byte[] query = dnsQuery(hostname);
            return firstIpv4Answer(queryDnsOverTls(
                    YANDEX_DNS_HOST,
                    YANDEX_DOT_IP,
                    query
            ));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The query is built once and reused; an endpoint that throws or answers without an A record
     * is skipped for the next.
     */
    private String resolveDoh(String hostname) {
        byte[] query;
        try {
            query = dnsQuery(hostname);
        } catch (Exception e) {
            return "";
        }
        for (DohEndpoint endpoint : DOH_ENDPOINTS) {
            try {
                byte[] response = postDnsMessage(endpoint.hostname, endpoint.address, query);
                String ip = firstIpv4Answer(response);
                if (!ip.isEmpty()) return ip;
            } catch (Exception ignored) {
            }
        }
        return "";
    }

    /**
     * Sends the DNS message as an HTTP/1.1 POST body with Connection: close, so readBounded can
     * read to end of stream to get the whole response.
     */
    private byte[] postDnsMessage(String tlsHostname, String connectIp, byte[] query) throws Exception {
        Socket raw = new Socket();
        raw.connect(new InetSocketAddress(connectIp, 443), TIMEOUT_MS);
        raw.setSoTimeout(TIMEOUT_MS);
        // Layering TLS over the connected socket lets the connection go to a fixed IP while the
        // handshake still names and checks tlsHostname; true makes closing the TLS socket close
        // the raw one.
        try (SSLSocket socket = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                .createSocket(raw, tlsHostname, 443, true)) {
            configureTls(socket, tlsHostname);

            OutputStream output = socket.getOutputStream();
            String request = "POST /dns-query HTTP/1.1\r\n"
                    + "Host: " + tlsHostname + "\r\n"
                    + "Content-Type: application/dns-message\r\n"
                    + "Accept: application/dns-message\r\n"
                    + "Content-Length: " + query.length + "\r\n"
                    + "Connection: close\r\n\r\n";
            output.write(request.getBytes(StandardCharsets.US_ASCII));
            output.write(query);
            output.flush();

            byte[] response = readBounded(socket.getInputStream());
            return httpBody(response);
        }
    }

    private byte[] queryDnsOverTls(String tlsHostname, String connectIp, byte[] query) throws Exception {
        Socket raw = new Socket();
        raw.connect(new InetSocketAddress(connectIp, 853), TIMEOUT_MS);
        raw.setSoTimeout(TIMEOUT_MS);
        try (SSLSocket socket = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                .createSocket(raw, tlsHostname, 853, true)) {
            configureTls(socket, tlsHostname);

            // DNS over TLS prefixes each message with a two-byte length
            OutputStream output = socket.getOutputStream();
            // A 22-byte query, for example, is prefixed with the bytes 0x00 and 0x16.
            output.write((query.length >>> 8) & 0xff);
            output.write(query.length & 0xff);
            output.write(query);
            output.flush();

            InputStream input = socket.getInputStream();
            int high = input.read();
            int low = input.read();
            if (high < 0 || low < 0) throw new IllegalStateException("Missing DoT response length");
            int length = (high << 8) | low;
            // Twelve bytes is a DNS header, so anything shorter cannot be a reply.
            if (length < 12 || length > MAX_RESPONSE_BYTES) {
                throw new IllegalStateException("Invalid DoT response length");
            }
            byte[] response = new byte[length];
            int offset = 0;
            // read may return fewer bytes than asked, so this loops until exactly length bytes
            // arrive, failing if the stream ends first.
            while (offset < length) {
                int read = input.read(response, offset, length - offset);
                if (read < 0) throw new IllegalStateException("Truncated DoT response");
                offset += read;
            }
            return response;
        }
    }

    /**
     * The HTTPS identification algorithm makes the handshake check the certificate against
     * hostname, and the SNI name is set because the socket was connected by IP; starting the
     * handshake here surfaces certificate errors before any request bytes are written.
     */
    private static void configureTls(SSLSocket socket, String hostname) throws Exception {
        SSLParameters parameters = socket.getSSLParameters();
        parameters.setEndpointIdentificationAlgorithm("HTTPS");
        parameters.setServerNames(List.of(new SNIHostName(hostname)));
        socket.setSSLParameters(parameters);
        socket.setSoTimeout(TIMEOUT_MS);
        socket.startHandshake();
    }

    /**
     * Builds a query with one question and empty other sections; "a.bc" encodes as 1 'a' 2 'b' 'c'
     * 0, giving 12 header, 6 name and 4 type/class bytes, 22 in all.
     */
    private byte[] dnsQuery(String hostname) throws Exception {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        int id = random.nextInt(65536);
        writeU16(stream, id);
        // flags: recursion desired
        writeU16(stream, 0x0100);
        writeU16(stream, 1);
        writeU16(stream, 0);
        writeU16(stream, 0);
        writeU16(stream, 0);
        for (String label : hostname.split("\\.")) {
            byte[] bytes = label.getBytes(StandardCharsets.US_ASCII);
            // Empty labels, as from "a..b", and labels over 63 bytes cannot be encoded as one
            // length byte whose top two bits are reserved.
            if (bytes.length == 0 || bytes.length > 63) {
                throw new IllegalArgumentException("Invalid DNS label");
            }
            stream.write(bytes.length);
            stream.write(bytes);
        }
        stream.write(0);
        // type A, class IN
        writeU16(stream, 1);
        writeU16(stream, 1);
        return stream.toByteArray();
    }

    /**
     * Walks the message in order using the header's question and answer counts, and returns ""
     * rather than throwing when a record runs past the end.
     */
    private static String firstIpv4Answer(byte[] message) {
        if (message.length < 12) return "";
        int questions = u16(message, 4);
        int answers = u16(message, 6);
        int offset = 12;
        for (int i = 0; i < questions; i++) {
            offset = skipDnsName(message, offset);
            if (offset < 0 || offset + 4 > message.length) return "";
            offset += 4;
        }
        for (int i = 0; i < answers; i++) {
            offset = skipDnsName(message, offset);
            // After the name an answer holds 10 fixed bytes: type, class, a 4-byte TTL, then the
            // data length at offset 8.
            if (offset < 0 || offset + 10 > message.length) return "";
            int type = u16(message, offset);
            int dnsClass = u16(message, offset + 2);
            int length = u16(message, offset + 8);
            offset += 10;
            if (offset + length > message.length) return "";
            // Only a type A, class IN record with 4 data bytes is taken; others, such as a leading
            // CNAME, are skipped by their length.
            if (type == 1 && dnsClass == 1 && length == 4) {
                return (message[offset] & 0xff) + "."
                        + (message[offset + 1] & 0xff) + "."
                        + (message[offset + 2] & 0xff) + "."
                        + (message[offset + 3] & 0xff);
            }
            offset += length;
        }
        return "";
    }

    /**
     * Returns the offset just past a name, or -1 if it runs off the end, uses the 0x40 or 0x80
     * label forms, or passes 128 labels. A pointer byte like 0xC0 ends the name after two bytes
     * since the target text is not needed.
     */
    private static int skipDnsName(byte[] message, int offset) {
        int guard = 0;
        while (offset < message.length && guard++ < 128) {
            int length = message[offset] & 0xff;
            if (length == 0) return offset + 1;
            // compression pointer ends the name
            if ((length & 0xc0) == 0xc0) return offset + 2 <= message.length ? offset + 2 : -1;
            if ((length & 0xc0) != 0 || offset + 1 + length > message.length) return -1;
            offset += 1 + length;
        }
        return -1;
    }

    /**
     * Each chunk is checked before being appended, so the buffer never grows past
     * MAX_RESPONSE_BYTES.
     */
    private static byte[] readBounded(InputStream input) throws Exception {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int read;
        while ((read = input.read(chunk)) >= 0) {
            if (stream.size() + read > MAX_RESPONSE_BYTES) {
                throw new IllegalStateException("DoH response is too large");
            }
            stream.write(chunk, 0, read);
        }
        return stream.toByteArray();
    }

    /**
     * Splits at the first blank line, requires a 200 status on HTTP/1.1 or 1.0, and returns the
     * bytes after the headers, de-chunked when chunked encoding is declared.
     */
    private static byte[] httpBody(byte[] raw) throws Exception {
        int headerEnd = -1;
        for (int i = 0; i + 3 < raw.length; i++) {
            if (raw[i] == '\r' && raw[i + 1] == '\n' && raw[i + 2] == '\r' && raw[i + 3] == '\n') {
                headerEnd = i + 4;
                break;
            }
        }
        if (headerEnd < 0) throw new IllegalStateException("Invalid DoH HTTP response");
        String headerText = new String(raw, 0, headerEnd, StandardCharsets.US_ASCII);
        if (!headerText.startsWith("HTTP/1.1 200") && !headerText.startsWith("HTTP/1.0 200")) {
            throw new IllegalStateException("DoH HTTP request failed");
        }
        byte[] body = new byte[raw.length - headerEnd];
        System.arraycopy(raw, headerEnd, body, 0, body.length);
        // Matching lowercased text accepts any capitalisation, but only with exactly one space
        // after the colon.
        if (headerText.toLowerCase(Locale.ROOT).contains("transfer-encoding: chunked")) {
            return decodeChunks(body);
        }
        return body;
    }

    /**
     * Each chunk is a hex size line, optional ';' extensions, the data and a CRLF;
     * "4\r\nabcd\r\n0\r\n\r\n" yields "abcd". The zero-size chunk ends decoding, and a bad size
     * throws NumberFormatException.
     */
    private static byte[] decodeChunks(byte[] body) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        int offset = 0;
        while (offset < body.length) {
            int lineEnd = findCrlf(body, offset);
            if (lineEnd < 0) throw new IllegalStateException("Invalid chunked DoH response");
            String sizeText = new String(body, offset, lineEnd - offset, StandardCharsets.US_ASCII);
            int semicolon = sizeText.indexOf(';');
            if (semicolon >= 0) sizeText = sizeText.substring(0, semicolon);
            int size = Integer.parseInt(sizeText.trim(), 16);
            offset = lineEnd + 2;
            if (size == 0) break;
            // The +2 covers the CRLF after each chunk's data.
            if (offset + size + 2 > body.length) throw new IllegalStateException("Truncated chunked DoH response");
            output.write(body, offset, size);
            offset += size + 2;
        }
        return output.toByteArray();
    }

    /**
     * Reparses the whole map on each call; unparsable stored text or a non-IPv4 value counts as a
     * miss.
     */
    private synchronized String cached(String hostname) {
        try {
            JSONObject cache = new JSONObject(preferences.getString(KEY_CACHE, "{}"));
            return validIpv4(cache.optString(hostname, ""));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Stores only values passing validIpv4. When 64 names are held and this one is new, the key
     * the iterator yields first is dropped, keeping the size at the cap; commit writes before the
     * lock is released.
     */
    private synchronized void remember(String hostname, String ip) {
        ip = validIpv4(ip);
        if (ip.isEmpty()) return;
        try {
            JSONObject cache = new JSONObject(preferences.getString(KEY_CACHE, "{}"));
            if (cache.length() >= MAX_CACHE_ENTRIES && !cache.has(hostname)) {
                Iterator<String> keys = cache.keys();
                if (keys.hasNext()) cache.remove(keys.next());
            }
            cache.put(hostname, ip);
            preferences.edit().putString(KEY_CACHE, cache.toString()).commit();
        } catch (Exception ignored) {
        }
    }

    /**
     * Takes the first IPv4 address in the order the platform returns them, ignoring IPv6; failures
     * give "".
     */
    private static String resolveSystem(String hostname) {
        try {
            InetAddress[] addresses = InetAddress.getAllByName(hostname);
            for (InetAddress address : addresses) {
                if (address instanceof Inet4Address) return address.getHostAddress();
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    private static String normalizeHost(String value) {
        if (value == null) return "";
        String host = value.trim().toLowerCase(Locale.ROOT);
        // One trailing dot is removed so "host." and "host" share a cache key.
        if (host.endsWith(".")) host = host.substring(0, host.length() - 1);
        return host;
    }

    private static boolean isIpLiteral(String value) {
        return !validIpv4(value).isEmpty();
    }

    private static String validIpv4(String value) {
        if (value == null || !value.matches("(?:\\d{1,3}\\.){3}\\d{1,3}")) return "";
        for (String part : value.split("\\.")) {
            if (Integer.parseInt(part) > 255) return "";
        }
        return value;
    }

    /**
     * Returns the index of the CR, so callers add two to reach the next line.
     */
    private static int findCrlf(byte[] data, int from) {
        for (int i = from; i + 1 < data.length; i++) {
            if (data[i] == '\r' && data[i + 1] == '\n') return i;
        }
        return -1;
    }

    /**
     * Reads a big-endian unsigned 16-bit value; bytes 0x01 0x02 give 258.
     */
    private static int u16(byte[] data, int offset) {
        return ((data[offset] & 0xff) << 8) | (data[offset + 1] & 0xff);
    }

    private static void writeU16(ByteArrayOutputStream stream, int value) {
        stream.write((value >>> 8) & 0xff);
        stream.write(value & 0xff);
    }

    private static final class DohEndpoint {
        final String hostname;
        final String address;

        DohEndpoint(String hostname, String address) {
            this.hostname = hostname;
            this.address = address;
        }
    }
}
