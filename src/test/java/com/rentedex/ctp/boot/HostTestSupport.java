package com.rentedex.ctp.boot;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.Collections;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.springframework.context.ApplicationContext;

import com.rentedex.ctp.form.bean.FormBean;
import com.rentedex.ctp.form.bean.FormTableBean;
import com.rentedex.ctp.form.po.FormBeanRecord;
import com.rentedex.ctp.util.DBAgent;
import com.rentedex.ctp.util.JDBCAgent;
import com.rentedex.ctp.workflow.po.WorkflowTemplate;

/**
 * Boots the stand-in host once per test JVM (shared by every test class) and gives its base URL, its Spring
 * context and plain HTTP calls against it. Needs the services of scripts/services.sh.
 */
public final class HostTestSupport {

    private static Cap4Host host;

    private HostTestSupport() {
    }

    /** The running host, started on first use and stopped when the JVM ends. */
    public static synchronized Cap4Host host() {
        // If start throws, host stays null, so the next call tries to start it again.
        if (host == null) {
            try {
                host = Cap4Host.start();
            } catch (Exception e) {
                throw new IllegalStateException("The host did not start", e);
            }
            // The hook is registered only after a successful start, and once per JVM.
            final Cap4Host started = host;
            Runtime.getRuntime().addShutdownHook(new Thread(started::stop, "cap4-host-test-stop"));
        }
        return host;
    }

    /** http://127.0.0.1:port, no trailing slash. */
    public static String baseUrl() {
        return host().getBaseUrl();
    }

    public static ApplicationContext context() {
        return host().getContext();
    }

    /** Puts a form of the older engine (or its new state) where the platform's designers keep it (table form_bean). */
    public static void storeOlderForm(FormBean form) {
        // Called for its side effect: the host must be running before DBAgent is used.
        host();
        FormBeanRecord row = new FormBeanRecord();
        row.setForm(form);
        DBAgent.merge(row);
    }

    /** Takes away a form put in place by storeOlderForm, before its tables are dropped. */
    public static void removeOlderForm(Long formId) {
        DBAgent.bulkUpdate("delete from FormBeanRecord where id = :id", Collections.singletonMap("id", formId));
    }

    /** Takes away a form put in place by storeOlderForm, then drops its tables (made with it by the test fixtures). */
    public static void removeOlderForm(FormBean form) throws SQLException {
        removeOlderForm(form.getId());
        JDBCAgent jdbc = new JDBCAgent();
        try {
            for (FormTableBean t : form.getTableList()) {
                // "if exists" lets tables that were never made pass without error.
                jdbc.execute("drop table if exists " + t.getTableName());
            }
        } finally {
            // Closed even when a drop fails.
            jdbc.close();
        }
    }

    /** Puts a workflow template where the platform's flow designer keeps it (table wf_template); its workflow id. */
    public static Long storeWorkflowTemplate(String processXml) {
        host();
        WorkflowTemplate template = new WorkflowTemplate();
        template.setProcessXml(processXml);
        return DBAgent.save(template);
    }

    /** The status and body of an HTTP answer. */
    public static final class Answer {
        public final int status;
        public final String body;

        Answer(int status, String body) {
            this.status = status;
            this.body = body;
        }

        @Override
        public String toString() {
            return status + " " + body;
        }
    }

    /** GET of a path (with its query) below the base URL. */
    public static Answer get(String path) throws IOException {
        return call("GET", path, null, null);
    }

    /** POST of a body of the given content type to a path below the base URL. */
    public static Answer post(String path, String contentType, String body) throws IOException {
        return call("POST", path, contentType, body);
    }

    /** POST of one file as multipart/form-data to a path below the base URL. */
    public static Answer upload(String path, File file) throws IOException {
        HttpPost post = new HttpPost(baseUrl() + path);
        post.setEntity(MultipartEntityBuilder.create().addBinaryBody("file", file, ContentType.DEFAULT_BINARY, file.getName())
                .build());
        try (CloseableHttpClient client = HttpClients.createDefault(); CloseableHttpResponse r = client.execute(post)) {
            return new Answer(r.getStatusLine().getStatusCode(), EntityUtils.toString(r.getEntity(), StandardCharsets.UTF_8));
        }
    }

    private static Answer call(String method, String path, String contentType, String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(baseUrl() + path).openConnection();
        c.setRequestMethod(method);
        // A call waits at most 10 s to connect and 120 s for each read.
        c.setConnectTimeout(10000);
        c.setReadTimeout(120000);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = c.getResponseCode();
        // For 400 and above the body comes from the error stream, because getInputStream throws
        // there. The error stream may be null when there is no body, which is why it is checked
        // below.
        InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        if (in != null) {
            try (InputStream i = in) {
                byte[] b = new byte[8192];
                // read returns -1 at the end; it cannot return 0 here, because the buffer is never
                // empty.
                for (int n; (n = i.read(b)) > 0; ) {
                    buf.write(b, 0, n);
                }
            }
        }
        c.disconnect();
        // The body is always decoded as UTF-8, whatever charset the answer names.
        return new Answer(status, new String(buf.toByteArray(), StandardCharsets.UTF_8));
    }
}
