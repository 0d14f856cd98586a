/*
 * Builds a Jenkins home in a temporary folder, starts the stub Host on a free port with JobPlugin
 * under the short name hwjobBak, and drives the plug-in only through HTTP requests. Each test then
 * checks the status, headers or body, and the files left in the jobs folder. Zips are built in
 * memory and answers are unpacked into name-to-content maps, so comparisons ignore entry order.
 * Each Host.start makes a new Jenkins that replaces the static instance, so Jenkins.getInstance()
 * in a test sees that test's host.
 */
package com.huawei.jenkins.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import jenkins.model.Host;
import jenkins.model.Jenkins;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each job through the stand-in host, started as the README's start command starts it, over HTTP.
 * The home folder holds job demo (config.xml and two scripts) and job plain (config.xml only).
 */
public class JobPluginTest {

    /**
     * JUnit makes a fresh folder before each test and deletes it after, so every test starts from
     * the same two jobs.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The home's jobs folder; write and read resolve their paths against it, so it has to be set
     * before the first write.
     */
    private File jobs;
    /**
     * Jetty server of the current test, stopped after each test so the next one can start its own.
     */
    private Server server;

    @Before
    public void startHost() throws Exception {
        File home = tmp.getRoot();
        jobs = new File(home, "jobs");
        write("demo/config.xml", "<project>demo</project>");
        write("demo/workspace/scripts/a.sh", "echo a");
        write("demo/workspace/scripts/sub/b.sh", "echo b");
        write("plain/config.xml", "<project>plain</project>");
        // Port 0 lets Jetty bind any free port; open reads the bound port back from the connector.
        server = Host.start("hwjobBak", JobPlugin.class.getName(), home, 0);
    }

    @After
    public void stopHost() throws Exception {
        server.stop();
    }

    @Test
    public void startListsTheImportLinkAndTheExportAllLink() throws IOException {
        // Both links are checked in the top page's markup: the import link has an absolute href,
        // the export link a relative one.
        String page = body(open("/"));
        assertTrue(page, page.contains("<a href=\"/plugin/hwjobBak\">Job Import</a>"));
        assertTrue(page, page.contains("<a href=\"hwExportAllJobs\">Export All Jobs</a>"));
    }

    @Test
    public void exportJobAnswersItsConfigAndScriptsAndLeavesNothingBehind() throws IOException {
        // A job name that exists; the answer is a zip sent as an attachment.
        HttpURLConnection c = open("/plugin/hwjobBak/exportJob?jobName=demo");
        assertEquals("attachment;filename=demo.zip", c.getHeaderField("Content-Disposition"));
        assertEquals(entries("config.xml", "<project>demo</project>", "workspace/scripts/a.sh", "echo a",
                "workspace/scripts/sub/b.sh", "echo b"), unzip(c.getInputStream()));
        // Only the two items written in setup remain, so whatever the export wrote into the job
        // folder while building the zip has been removed.
        assertEquals(set("config.xml", "workspace"), set(new File(jobs, "demo").list()));

        // %2F decodes to a slash, so the name is a/b, which must be refused with 400.
        assertEquals(400, open("/plugin/hwjobBak/exportJob?jobName=a%2Fb").getResponseCode());
    }

    @Test
    public void importJobCreatesTheJobWithItsScripts() throws IOException {
        // The json field names the new job copy and the zip goes in the form field name, with a
        // config.xml and one script.
        HttpURLConnection c = upload("importJobConfig", "{\"jobName\":\"copy\"}", "name", "demo.zip",
                zip("config.xml", "<project>copy</project>", "workspace/scripts/s.sh", "echo s"));
        // 302 rather than the target page, because open turns off following redirects.
        assertEquals(302, c.getResponseCode());
        assertTrue(c.getHeaderField("Location").endsWith("/job/copy"));
        assertEquals("<project>copy</project>", read("copy/config.xml"));
        assertEquals("echo s", read("copy/workspace/scripts/s.sh"));
        assertTrue(Jenkins.getInstance().getJobNames().contains("copy"));
        // No zip or unpack folder is left beside the imported job.
        assertEquals(set("config.xml", "workspace"), set(new File(jobs, "copy").list()));
    }

    @Test
    public void importJobRefusesATakenNameAFileNotZipAnEmptyNameAndAZipWithoutConfig() throws IOException {
        // One zip holding only config.xml, reused so that each refusal differs from a good import
        // in just the case under test.
        byte[] zip = zip("config.xml", "<project/>");
        assertRefused(upload("importJobConfig", "{\"jobName\":\"demo\"}", "name", "a.zip", zip), Messages.JobNameExist());
        // The refused import of a taken name left demo's existing config untouched.
        assertEquals("<project>demo</project>", read("demo/config.xml"));
        assertRefused(upload("importJobConfig", "{\"jobName\":\"x\"}", "name", "a.txt", zip), Messages.NoZipFile());
        // A name of one space is blank; only the status is checked here, not the message.
        assertEquals(400, upload("importJobConfig", "{\"jobName\":\" \"}", "name", "a.zip", zip).getResponseCode());
        // A zip without config.xml fails the import, and neither a folder nor a job named bad may
        // remain.
        assertRefused(upload("importJobConfig", "{\"jobName\":\"bad\"}", "name", "a.zip", zip("readme", "no config")),
                Messages.ImportError());
        assertFalse(new File(jobs, "bad").exists());
        assertFalse(Jenkins.getInstance().getJobNames().contains("bad"));
    }

    @Test
    public void importAllJobsCreatesTheNewJobsAndSkipsTheOthersEvenAfterAFailedImport() throws IOException {
        // A failed import-all comes first, so the next upload shows that a failure leaves nothing
        // that breaks later imports.
        assertRefused(upload("importAllJobConfig", "{}", "allName", "bad.zip", zip("bad/readme", "no config")),
                Messages.ImportError());
        // demo already exists, so its entry must be skipped; new does not, so it is created with
        // its script.
        HttpURLConnection c = upload("importAllJobConfig", "{}", "allName", "all.zip", zip("demo/config.xml", "<other/>",
                "new/config.xml", "<project>new</project>", "new/workspace/scripts/n.sh", "echo n"));
        assertEquals(302, c.getResponseCode());
        // Import-all redirects to a location ending in a slash rather than to one job.
        assertTrue(c.getHeaderField("Location").endsWith("/"));
        assertEquals("<project>new</project>", read("new/config.xml"));
        assertEquals("echo n", read("new/workspace/scripts/n.sh"));
        assertTrue(Jenkins.getInstance().getJobNames().contains("new"));
        assertEquals("<project>demo</project>", read("demo/config.xml"));
        // Exactly the three job folders remain, so neither upload left a temporary file or folder
        // in jobs.
        assertEquals(set("demo", "plain", "new"), set(jobs.list()));
    }

    @Test
    public void exportAllJobsAnswersEveryConfigAndScriptAndLeavesNothingBehind() throws IOException {
        // Export-all is served under the URL name of its management link, not under /plugin.
        HttpURLConnection c = open("/hwExportAllJobs/exportAllJobs");
        assertEquals("attachment;filename=AllJobs.zip", c.getHeaderField("Content-Disposition"));
        assertEquals(entries("demo/config.xml", "<project>demo</project>", "demo/workspace/scripts/a.sh", "echo a",
                "demo/workspace/scripts/sub/b.sh", "echo b", "plain/config.xml", "<project>plain</project>"),
                unzip(c.getInputStream()));
        // The export left nothing in the jobs folder.
        assertEquals(set("demo", "plain"), set(jobs.list()));
    }

    private void write(String path, String content) throws IOException {
        FileUtils.writeStringToFile(new File(jobs, path), content, "UTF-8");
    }

    private String read(String path) throws IOException {
        return FileUtils.readFileToString(new File(jobs, path), "UTF-8");
    }

    private HttpURLConnection open(String path) throws IOException {
        // The first connector is the one Host's Server(port) created; with port 0 only
        // getLocalPort tells which port it bound.
        int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
        // Redirects are not followed, so tests can check the 302 and its Location header
        // themselves.
        c.setInstanceFollowRedirects(false);
        return c;
    }

    /** Posts a form as Jenkins' forms send it: multipart, the fields as json, and one zip file. */
    private HttpURLConnection upload(String action, String json, String field, String fileName, byte[] file) throws IOException {
        HttpURLConnection c = open("/plugin/hwjobBak/" + action);
        c.setDoOutput(true);
        // The boundary XyZ must match the delimiters written below and must not occur inside the
        // zip bytes.
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
        OutputStream out = c.getOutputStream();
        out.write(("--XyZ\r\nContent-Disposition: form-data; name=\"json\"\r\n\r\n" + json + "\r\n--XyZ\r\n"
                + "Content-Disposition: form-data; name=\"" + field + "\"; filename=\"" + fileName + "\"\r\n\r\n").getBytes("UTF-8"));
        out.write(file);
        // The closing delimiter ends the multipart body; the request is sent when the caller first
        // asks for the response code or body.
        out.write("\r\n--XyZ--\r\n".getBytes("UTF-8"));
        return c;
    }

    private void assertRefused(HttpURLConnection c, String message) throws IOException {
        // Failure answers 400 with its message as plain text, so the whole body must equal the
        // message.
        assertEquals(400, c.getResponseCode());
        assertEquals(message, body(c));
    }

    private static String body(HttpURLConnection c) throws IOException {
        // HttpURLConnection throws from getInputStream for codes of 400 and above, so the error
        // stream is read for those.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        return IOUtils.toString(in, "UTF-8");
    }

    /**
     * Duplicates collapse and order is ignored, which suits File.list, whose order is not defined.
     */
    private static Set<String> set(String... names) {
        return new HashSet<String>(Arrays.asList(names));
    }

    private static Map<String, String> entries(String... namesAndContents) {
        Map<String, String> entries = new HashMap<String, String>();
        // Arguments come in name, content pairs: ("a", "1", "b", "2") gives {a=1, b=2}; a later
        // duplicate name overwrites the earlier one, and an odd count fails at i + 1.
        for (int i = 0; i < namesAndContents.length; i += 2) {
            entries.put(namesAndContents[i], namesAndContents[i + 1]);
        }
        return entries;
    }

    /** A zip of the given entry names and contents. */
    private static byte[] zip(String... namesAndContents) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zout = new ZipOutputStream(bytes);
        // putNextEntry closes the previous entry, and close finishes the last one and writes the
        // zip's directory, so the bytes are taken only after close.
        for (Map.Entry<String, String> entry : entries(namesAndContents).entrySet()) {
            zout.putNextEntry(new ZipEntry(entry.getKey()));
            zout.write(entry.getValue().getBytes("UTF-8"));
        }
        zout.close();
        return bytes.toByteArray();
    }

    private static Map<String, String> unzip(InputStream in) throws IOException {
        Map<String, String> entries = new HashMap<String, String>();
        ZipInputStream zin = new ZipInputStream(in);
        // getNextEntry returns null after the last entry, and IOUtils.toString reads only the
        // current entry to its end.
        for (ZipEntry entry; (entry = zin.getNextEntry()) != null;) {
            entries.put(entry.getName(), IOUtils.toString(zin, "UTF-8"));
        }
        return entries;
    }
}
