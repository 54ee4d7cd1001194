package com.valrorio.meridian.locationsharing;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Builds a multipart/form-data body: begin, then each part (the last one marked so), then finish.
 */
public class MultipartBuilder {

    public final String boundary = "MeridianBoundary" + UUID.randomUUID().toString().replace("-", "");
    public final ByteArrayOutputStream body = new ByteArrayOutputStream();

    public void begin() {
        body.reset();
        write("--" + boundary + "\r\n");
    }

    /**
     * Adds a file part with the stream's bytes; a part that is not the last is followed by the
     * boundary of the next one.
     */
    public void addPart(String name, InputStream in, String contentType, boolean isLast) throws IOException {
        write("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + name + "\"\r\n");
        write("Content-Type: " + contentType + "\r\n\r\n");
        byte[] buffer = new byte[8192];
        for (int read; (read = in.read(buffer)) != -1; ) {
            body.write(buffer, 0, read);
        }
        in.close();
        if (!isLast) {
            write("\r\n--" + boundary + "\r\n");
        }
    }

    public void finish() {
        write("\r\n--" + boundary + "--\r\n");
    }

    public void writeTo(OutputStream out) throws IOException {
        body.writeTo(out);
    }

    public String getContentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    private void write(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        body.write(bytes, 0, bytes.length);
    }
}
