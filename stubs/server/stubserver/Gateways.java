// Small working replacement of the app's servers (PHP backend, web payment stand-in, SOAP top-up gateway, SMS gateway, vendor page), for tests and the start command: SOAP messages, HTML pages and placeholder images.
package stubserver;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/** The parts of the servers that are not JSON: the SOAP top-up gateway's envelopes, the HTML pages and event images. */
final class Gateways {

    static final String[] FLEXI = {"LoginId", "RequestId", "BatchId", "SystemServiceID", "ReferalNumber", "Amount", "FromANI", "Email", "Checksum"};
    static final String[] FIX = {"LoginId", "RequestId", "BatchId", "SystemServiceID", "ReferalNumber", "FromANI", "Email", "Checksum"};

    private Gateways() {}

    /** Handles one reseller_itopup.server.php request body; returns the SOAP response envelope. */
    static String soap(Backend backend, String host, String body) {
        boolean fix = Pattern.compile("<(?:[\\w.-]+:)?FixRecharge_Request[\\s>]").matcher(body).find();
        boolean flexi = Pattern.compile("<(?:[\\w.-]+:)?FlexiRecharge_Request[\\s>]").matcher(body).find();
        if (fix == flexi) return fault("Client", "Expected one FlexiRecharge or FixRecharge request");
        String op = flexi ? "FlexiRecharge" : "FixRecharge";
        Map<String, String> f = new LinkedHashMap<>();
        for (String name : flexi ? FLEXI : FIX) {
            String v = element(body, name);
            if (v == null) return response(op, "2", "Missing " + name);
            f.put(name, v);
        }
        String desc = backend.recharge(host, flexi, f);
        return response(op, desc.equals("Successfull") ? "0" : "1", desc);
    }

    /** Text of the first element with this local name (any prefix), XML entities decoded; null if absent. */
    static String element(String xml, String name) {
        Matcher m = Pattern.compile("<(?:[\\w.-]+:)?" + name + "(?:\\s[^>]*)?(?:/>|>([^<]*)</(?:[\\w.-]+:)?" + name + "\\s*>)").matcher(xml);
        if (!m.find()) return null;
        return m.group(1) == null ? "" : unescape(m.group(1));
    }

    private static String unescape(String s) {
        Matcher m = Pattern.compile("&(#x[0-9a-fA-F]+|#[0-9]+|amp|lt|gt|quot|apos);").matcher(s);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            String e = m.group(1), r;
            if (e.startsWith("#x")) r = new String(Character.toChars(Integer.parseInt(e.substring(2), 16)));
            else if (e.startsWith("#")) r = new String(Character.toChars(Integer.parseInt(e.substring(1))));
            else r = e.equals("amp") ? "&" : e.equals("lt") ? "<" : e.equals("gt") ? ">" : e.equals("quot") ? "\"" : "'";
            m.appendReplacement(out, Matcher.quoteReplacement(r));
        }
        m.appendTail(out);
        return out.toString();
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** ResponseDescription is unprefixed: the app's non-namespace-aware parser looks for that exact name. */
    private static String response(String op, String code, String desc) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP-ENV:Body>"
                + "<ns1:" + op + "Response xmlns:ns1=\"urn:reseller_iTopUp\"><return>"
                + "<ResponseCode>" + code + "</ResponseCode><ResponseDescription>" + escape(desc) + "</ResponseDescription>"
                + "</return></ns1:" + op + "Response></SOAP-ENV:Body></SOAP-ENV:Envelope>";
    }

    private static String fault(String code, String text) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP-ENV:Body><SOAP-ENV:Fault>"
                + "<faultcode>SOAP-ENV:" + code + "</faultcode><faultstring>" + escape(text) + "</faultstring>"
                + "</SOAP-ENV:Fault></SOAP-ENV:Body></SOAP-ENV:Envelope>";
    }

    // ---------------------------------------------------------------- HTML pages

    static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + escape(title) + "</title></head><body><h1>"
                + escape(title) + "</h1>" + body + "</body></html>";
    }

    /** pay.php: the stand-in for the card payment page. It takes no card details and approves nothing. */
    static String payPage(Backend.Payment pay) {
        return page("Web payment stand-in", "<p>This page stands in for the card payment gateway of mBills. It takes no card"
                + " details; the payment below counts as paid only when a test approves it.</p><p>Reference: " + escape(pay.txnRef)
                + "<br>Amount (kobo): " + escape(pay.amount) + "<br>Product: " + escape(pay.product) + "</p>"
                + "<form method=\"post\" action=\"http://shop.example/mbills/webservices/webpay/getresponse.php\">"
                + "<input type=\"hidden\" name=\"txn_ref\" value=\"" + escape(pay.txnRef) + "\">"
                + "<button type=\"submit\">Return to mBills</button></form>");
    }

    /** getresponse.php without a txn_ref in the query: the page the browser lands on after paying. */
    static String landingPage(String txnRef, String status) {
        return page("Web payment stand-in", "<p>Payment " + escape(txnRef == null ? "" : txnRef) + ": " + escape(status)
                + ". Return to the mBills app.</p>");
    }

    static String vendorPage() {
        return page("mBills vendor", "<p>Stand-in for the vendor's web site shown from the sign-in screen's logo."
                + " mBills pays mobile top-up, data bundles, pay-TV, electricity, event tickets and exam pins.</p>");
    }

    // ---------------------------------------------------------------- event images

    /** A small solid-colour PNG whose colour comes from the image name. */
    static byte[] png(String name) {
        int rgb = (name.hashCode() & 0x7f7f7f) | 0x404040, w = 96, h = 64;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            raw.write(0);
            for (int x = 0; x < w; x++) {
                raw.write(rgb >> 16 & 0xff);
                raw.write(rgb >> 8 & 0xff);
                raw.write(rgb & 0xff);
            }
        }
        Deflater d = new Deflater();
        d.setInput(raw.toByteArray());
        d.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!d.finished()) z.write(buf, 0, d.deflate(buf));
        d.end();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", new byte[] {0, 0, 0, (byte) w, 0, 0, 0, (byte) h, 8, 2, 0, 0, 0});
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        int n = data.length;
        out.writeBytes(new byte[] {(byte) (n >>> 24), (byte) (n >>> 16), (byte) (n >>> 8), (byte) n});
        out.writeBytes(t);
        out.writeBytes(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        long c = crc.getValue();
        out.writeBytes(new byte[] {(byte) (c >>> 24), (byte) (c >>> 16), (byte) (c >>> 8), (byte) c});
    }
}
