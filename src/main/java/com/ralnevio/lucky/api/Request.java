package com.ralnevio.lucky.api;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Volley's Request with the app's upload requests: one made with method 9 goes out as a
 * multipart/form-data POST holding the params and a file part under each UploadParam's fileKey.
 */
public abstract class Request<T> extends com.android.volley.Request<T> {
    private static final int METHOD_UPLOAD = 9;
    private final String boundary = "----LuckyBoundary" + System.nanoTime();

    public Request(int method, String url, Response.ErrorListener listener) {
        super(method, url, listener);
    }

    public static class UploadParam {
        public String mime;
        public String fileKey;
        public File uploadFile;
        /**
         * The bytes to send; null sends the file itself.
         */
        public byte[] in;

        @Override
        public String toString() {
            return "UploadParam{" + fileKey + ", " + mime + ", " + uploadFile + ", " + (in == null ? "file" : in.length + " bytes") + "}";
        }
    }

    public List<UploadParam> getUploadParam() {
        return Collections.emptyList();
    }

    private boolean isUpload() {
        return super.getMethod() == METHOD_UPLOAD;
    }

    @Override
    public int getMethod() {
        return isUpload() ? Method.POST : super.getMethod();
    }

    @Override
    public String getBodyContentType() {
        return isUpload() ? "multipart/form-data; boundary=" + boundary : super.getBodyContentType();
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        if (!isUpload()) {
            return super.getBody();
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Map<String, String> params = getParams();
            if (params != null) {
                for (Map.Entry<String, String> e : params.entrySet()) {
                    out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
                            + "\"\r\n\r\n" + e.getValue() + "\r\n").getBytes("UTF-8"));
                }
            }
            for (UploadParam p : getUploadParam()) {
                out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + p.fileKey
                        + "\"; filename=\"" + p.uploadFile.getName() + "\"\r\nContent-Type: " + p.mime
                        + "\r\n\r\n").getBytes("UTF-8"));
                out.write(p.in != null ? p.in : readFile(p.uploadFile));
                out.write("\r\n".getBytes("UTF-8"));
            }
            out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
            return out.toByteArray();
        } catch (IOException e) {
            throw new AuthFailureError("upload body error", e);
        }
    }

    private static byte[] readFile(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
