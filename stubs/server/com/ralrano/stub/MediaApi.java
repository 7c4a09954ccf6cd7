/*
 * Part of the stand-in server: the upload host (Qiniu stand-in) and the media host, matched by r.host.
 *
 * POST http://upload.learning.example/  stores a file under a key in store.files. The body is either
 *   - multipart/form-data with the parts "file" (the bytes), "key" and "token" (both optional), or
 *   - the raw file bytes, with key (and token) in the query: POST /?key=<key>&token=<token>.
 * Without a key the file's MD5 is the key. Answer: {"key", "hash", "url": "http://media.learning.example/<key>"};
 * 400 {"error": ...} when there is no file. An uploaded PDF also gets its manifest "<key>.manlist"
 * {"name", "page_count"}, as the app's PDF chapters have.
 * GET http://media.learning.example/<key> serves a stored file (404 when absent); paths under /api/ and /wechat/
 * are left to the app server's routes.
 *
 * Seed media: every http://media.learning.example/<key> that the seed data names is made at start: .mp4 a
 * 60 s MP4 header (with an audio copy <key>.mp3), .mp3 an ID3-tagged 60 s clip, .pdf a 3-page PDF (with its
 * .manlist and a picture document .gkp), .jpg/.png a small picture, .html a small page.
 */
package com.ralrano.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Seeds media once at registration, then adds two routes that share store.files: the upload route
 * stores bytes under a key, and the GET route serves them with a content type chosen from the
 * key's suffix. Seed files are built in memory: mp4 nests ftyp, moov and mdat boxes through box
 * and put32, pdf records each object's byte offset for its xref table, and image draws a 240×160
 * picture whose colour comes from the label's hash.
 */
public class MediaApi implements StubServer.Api {

    static final String UPLOAD_HOST = "upload.learning.example";
    static final String MEDIA_HOST = "media.learning.example";
    static final String MEDIA_URL = "http://" + MEDIA_HOST + "/";

    @Override
    public void register(StubServer s) {
        Store st = s.store;
        seedMedia(st);

        s.route("POST", "/", false, r -> {
            if (!UPLOAD_HOST.equals(r.host)) return StubServer.json(404, new JSONObject().put("detail", "Not found."));
            String key = r.query.get("key");
            byte[] file = null;
            String type = r.headers.getOrDefault("content-type", "");
            if (type.startsWith("multipart/form-data")) {
                Map<String, byte[]> parts = Multipart.parse(r.body, type);
                file = parts.get("file");
                if (parts.containsKey("key")) key = new String(parts.get("key"), StandardCharsets.UTF_8);
            } else if (r.body.length > 0) {
                file = r.body;
            }
            if (file == null) return StubServer.json(400, new JSONObject().put("error", "file is required"));
            // The hash is a hex MD5 of the bytes, and the token is never read. Qiniu, unlike this
            // stub, rejects an upload that lacks a valid upload token. Its hash is its own
            // SHA-1-based etag, which it also uses as the key when none is given.
            String hash = md5(file);
            if (key == null || key.isEmpty()) key = hash;
            st.files.put(key, file);
            if (key.toLowerCase(Locale.ROOT).endsWith(".pdf")) {
                st.files.put(key + ".manlist", new JSONObject().put("name", key)
                        .put("page_count", pageCount(file)).toString().getBytes(StandardCharsets.UTF_8));
            }
            return StubServer.ok(new JSONObject().put("key", key).put("hash", hash).put("url", MEDIA_URL + key));
        });

        s.route("GET", "/(?!api/|wechat/)(.+)", false, r -> {
            if (!MEDIA_HOST.equals(r.host)) return StubServer.json(404, new JSONObject().put("detail", "Not found."));
            String key = java.net.URLDecoder.decode(r.group(1), StandardCharsets.UTF_8);
            byte[] file = st.files.get(key);
            if (file == null) return StubServer.json(404, new JSONObject().put("detail", "Not found."));
            return StubServer.bytes(file, contentType(key));
        });
    }

    static String contentType(String key) {
        String k = key.toLowerCase(Locale.ROOT);
        if (k.endsWith(".mp4")) return "video/mp4";
        if (k.endsWith(".mp3")) return "audio/mpeg";
        if (k.endsWith(".pdf")) return "application/pdf";
        if (k.endsWith(".jpg") || k.endsWith(".jpeg")) return "image/jpeg";
        if (k.endsWith(".png")) return "image/png";
        if (k.endsWith(".html")) return "text/html; charset=utf-8";
        if (k.endsWith(".json") || k.endsWith(".manlist") || k.endsWith(".gkp")) return "application/json; charset=utf-8";
        return "application/octet-stream";
    }

    // ---- seed media ----

    private static void seedMedia(Store st) {
        File dir = new File(System.getProperty("stub.seed", "stubs/server/seed"));
        File[] seeds = dir.listFiles((d, n) -> n.endsWith(".json"));
        Pattern url = Pattern.compile("http://" + Pattern.quote(MEDIA_HOST) + "/([^\"?#\\s]+)");
        try {
            for (File f : seeds == null ? new File[0] : seeds) {
                Matcher m = url.matcher(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
                while (m.find()) make(st, m.group(1));
            }
        } catch (Exception e) {
            throw new IllegalStateException("seed media", e);
        }
    }

    private static void make(Store st, String key) throws Exception {
        if (st.files.containsKey(key)) return;
        String k = key.toLowerCase(Locale.ROOT);
        String name = key.substring(key.lastIndexOf('/') + 1);
        if (k.endsWith(".mp4")) {
            st.files.put(key, mp4(60000));
            st.files.put(key + ".mp3", mp3(60000));
        } else if (k.endsWith(".mp3")) {
            st.files.put(key, mp3(60000));
        } else if (k.endsWith(".pdf")) {
            st.files.put(key, pdf(name, 3));
            st.files.put(key + ".manlist", new JSONObject().put("name", name).put("page_count", 3).toString()
                    .getBytes(StandardCharsets.UTF_8));
            JSONArray pages = new JSONArray();
            for (int i = 1; i <= 3; i++) {
                String page = key + ".page" + i + ".png";
                st.files.put(page, image(name + " " + i, "png"));
                pages.put(MEDIA_URL + page);
            }
            st.files.put(key + ".gkp", new JSONObject().put("name", name).put("pages", pages).toString()
                    .getBytes(StandardCharsets.UTF_8));
        } else if (k.endsWith(".jpg") || k.endsWith(".jpeg")) {
            st.files.put(key, image(name, "jpg"));
        } else if (k.endsWith(".png")) {
            st.files.put(key, image(name, "png"));
        } else if (k.endsWith(".html")) {
            st.files.put(key, ("<html><body><h1>" + name + "</h1></body></html>").getBytes(StandardCharsets.UTF_8));
        }
    }

    /** An MP4 with a movie header of the given length (ms) and a few bytes of data. */
    public static byte[] mp4(int ms) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        box(out, "ftyp", concat("isom".getBytes(StandardCharsets.ISO_8859_1), new byte[] {0, 0, 2, 0},
                "isomiso2mp41".getBytes(StandardCharsets.ISO_8859_1)));
        byte[] mvhd = new byte[100];
        put32(mvhd, 12, 1000);          // timescale
        put32(mvhd, 16, ms);            // duration
        put32(mvhd, 20, 0x00010000);    // rate 1.0
        mvhd[24] = 1;                   // volume 1.0
        put32(mvhd, 36, 0x00010000);    // matrix
        put32(mvhd, 52, 0x00010000);
        put32(mvhd, 68, 0x40000000);
        put32(mvhd, 96, 2);             // next track id
        ByteArrayOutputStream moov = new ByteArrayOutputStream();
        box(moov, "mvhd", mvhd);
        box(out, "moov", moov.toByteArray());
        box(out, "mdat", new byte[64]);
        return out.toByteArray();
    }

    /** An ID3v2.3 tag whose TLEN frame gives the length (ms), then a few silent frames. */
    static byte[] mp3(int ms) {
        byte[] text = ("\0" + ms).getBytes(StandardCharsets.ISO_8859_1);
        byte[] frame = new byte[10 + text.length];
        System.arraycopy("TLEN".getBytes(StandardCharsets.ISO_8859_1), 0, frame, 0, 4);
        put32(frame, 4, text.length);
        System.arraycopy(text, 0, frame, 10, text.length);
        byte[] head = {'I', 'D', '3', 3, 0, 0, 0, 0, 0, (byte) frame.length};
        byte[] silence = new byte[417 * 4];
        for (int i = 0; i < 4; i++) {
            silence[i * 417] = (byte) 0xFF;
            silence[i * 417 + 1] = (byte) 0xFB;
            silence[i * 417 + 2] = (byte) 0x90;
        }
        return concat(head, frame, silence);
    }

    /** A PDF with one text line on each page. */
    static byte[] pdf(String title, int pages) {
        StringBuilder sb = new StringBuilder("%PDF-1.4\n");
        int objects = 3 + pages * 2;
        int[] offsets = new int[objects + 1];
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages; i++) kids.append(4 + i * 2).append(" 0 R ");
        offsets[1] = sb.length();
        sb.append("1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n");
        offsets[2] = sb.length();
        sb.append("2 0 obj\n<< /Type /Pages /Kids [").append(kids).append("] /Count ").append(pages).append(" >>\nendobj\n");
        offsets[3] = sb.length();
        sb.append("3 0 obj\n<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>\nendobj\n");
        for (int i = 0; i < pages; i++) {
            int page = 4 + i * 2, content = page + 1;
            String text = "BT /F1 24 Tf 72 720 Td (" + title.replaceAll("[()\\\\]", "") + " - page " + (i + 1) + ") Tj ET";
            offsets[page] = sb.length();
            sb.append(page).append(" 0 obj\n<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents ")
                    .append(content).append(" 0 R /Resources << /Font << /F1 3 0 R >> >> >>\nendobj\n");
            offsets[content] = sb.length();
            sb.append(content).append(" 0 obj\n<< /Length ").append(text.length()).append(" >>\nstream\n")
                    .append(text).append("\nendstream\nendobj\n");
        }
        int xref = sb.length();
        sb.append("xref\n0 ").append(objects + 1).append("\n0000000000 65535 f \n");
        for (int i = 1; i <= objects; i++) sb.append(String.format(Locale.ROOT, "%010d 00000 n \n", offsets[i]));
        sb.append("trailer\n<< /Size ").append(objects + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return sb.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /** The number of page objects in a PDF. */
    static int pageCount(byte[] pdf) {
        Matcher m = Pattern.compile("/Type\\s*/Page(?![a-zA-Z])").matcher(new String(pdf, StandardCharsets.ISO_8859_1));
        int n = 0;
        while (m.find()) n++;
        return n;
    }

    static byte[] image(String label, String format) throws Exception {
        BufferedImage img = new BufferedImage(240, 160, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0x30000000 | (label.hashCode() & 0x7f7f7f), false));
        g.fillRect(0, 0, 240, 160);
        g.setColor(Color.WHITE);
        g.fillRect(12, 76, 216, 8);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, format, out);
        return out.toByteArray();
    }

    private static void box(ByteArrayOutputStream out, String type, byte[] body) {
        byte[] head = new byte[8];
        put32(head, 0, 8 + body.length);
        System.arraycopy(type.getBytes(StandardCharsets.ISO_8859_1), 0, head, 4, 4);
        out.write(head, 0, 8);
        out.write(body, 0, body.length);
    }

    private static void put32(byte[] b, int p, int v) {
        b[p] = (byte) (v >>> 24);
        b[p + 1] = (byte) (v >>> 16);
        b[p + 2] = (byte) (v >>> 8);
        b[p + 3] = (byte) v;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p, 0, p.length);
        return out.toByteArray();
    }

    static String md5(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /** A small multipart/form-data reader: part name -> bytes. */
    static class Multipart {
        static Map<String, byte[]> parse(byte[] body, String contentType) {
            Map<String, byte[]> parts = new java.util.LinkedHashMap<>();
            Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
            if (!bm.find()) return parts;
            byte[] delim = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, delim, 0);
            while (pos >= 0) {
                int start = pos + delim.length;
                if (start + 2 <= body.length && body[start] == '-' && body[start + 1] == '-') break;
                int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                int next = indexOf(body, delim, headEnd < 0 ? start : headEnd);
                if (headEnd < 0 || next < 0) break;
                String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
                Matcher nm = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
                int end = next - 2; // the CRLF before the delimiter
                if (nm.find() && end >= headEnd + 4) {
                    byte[] value = new byte[end - (headEnd + 4)];
                    System.arraycopy(body, headEnd + 4, value, 0, value.length);
                    parts.put(nm.group(1), value);
                }
                pos = next;
            }
            return parts;
        }

        private static int indexOf(byte[] data, byte[] pattern, int from) {
            outer:
            for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
                for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
                return i;
            }
            return -1;
        }
    }
}
