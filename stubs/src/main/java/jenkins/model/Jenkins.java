// Stand-in for Jenkins, which Maven Central does not serve: the root object, with the jobs of a real home folder
// (jobs/NAME/config.xml), the root actions and the extensions; served by Stapler as Host sets it up.
package jenkins.model;

import hudson.Plugin;
import hudson.model.Action;
import hudson.model.Descriptor;
import hudson.model.Failure;
import hudson.model.ManagementLink;
import hudson.security.Permission;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.kohsuke.stapler.StaplerRequest;
import org.kohsuke.stapler.StaplerResponse;

public class Jenkins {

    public static final Permission ADMINISTER = new Permission();

    private static Jenkins theInstance;

    private final File root;
    private final SortedSet<String> jobNames = new TreeSet<>();
    private final List<Action> actions = new CopyOnWriteArrayList<>();
    final List<Object> extensions = new ArrayList<>();
    final Map<String, Plugin> plugins = new HashMap<>();

    protected Jenkins(File root) {
        this.root = root;
        File jobs = new File(root, "jobs");
        jobs.mkdirs();
        for (File job : jobs.listFiles()) {
            if (new File(job, "config.xml").isFile()) {
                jobNames.add(job.getName());
            }
        }
        theInstance = this;
    }

    public static Jenkins getInstance() {
        return theInstance;
    }

    /**
     * Returns null when no instance has been created, unlike Jenkins, which throws
     * IllegalStateException in that case.
     */
    public static Jenkins getActiveInstance() {
        return theInstance;
    }

    public File getRootDir() {
        return root;
    }

    /**
     * Does nothing, unlike Jenkins, which throws AccessDeniedException when the current user lacks
     * the permission.
     */
    public void checkPermission(Permission p) {
    }

    /**
     * Always true in this stub, whereas Jenkins answers from its authorization strategy for the
     * current user.
     */
    public boolean hasPermission(Permission p) {
        return true;
    }

    public List<Action> getActions() {
        return actions;
    }

    public <T extends Descriptor> T getDescriptorByType(Class<T> type) {
        for (Object extension : extensions) {
            if (type.isInstance(extension)) {
                return type.cast(extension);
            }
        }
        return null;
    }

    /** Refuses a name that is empty, a folder of its own, or holds a character unsafe in a path or URL. */
    public static void checkGoodName(String name) throws Failure {
        if (name == null || name.length() == 0) {
            throw new Failure("No name is specified");
        }
        if (name.equals(".") || name.equals("..")) {
            throw new Failure(name + " is not an allowed name");
        }
        for (char c : name.toCharArray()) {
            if (Character.isISOControl(c) || "/\\?*%:;|<>\"".indexOf(c) >= 0) {
                throw new Failure("'" + c + "' is an unsafe character");
            }
        }
    }

    public synchronized Collection<String> getJobNames() {
        return new ArrayList<>(jobNames);
    }

    /** Creates job NAME from its config.xml, which must be XML. */
    public synchronized void createProjectFromXML(String name, InputStream xml) throws IOException {
        checkGoodName(name);
        if (jobNames.contains(name)) {
            throw new IllegalArgumentException("Job " + name + " already exists");
        }
        byte[] config = IOUtils.toByteArray(xml);
        try {
            DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(config));
        } catch (Exception e) {
            throw new IOException("config.xml of " + name + " is not XML", e);
        }
        FileUtils.writeByteArrayToFile(new File(root, "jobs/" + name + "/config.xml"), config);
        jobNames.add(name);
    }

    /** /plugin/NAME/... */
    public Plugin getPlugin(String shortName) {
        return plugins.get(shortName);
    }

    private List<Action> links() {
        List<Action> links = new ArrayList<>(actions);
        for (Object extension : extensions) {
            if (extension instanceof ManagementLink) {
                links.add((ManagementLink) extension);
            }
        }
        return links;
    }

    /** /URLNAME/... of a root action or management link. */
    public Object getDynamic(String token) {
        for (Action link : links()) {
            if (token.equals(link.getUrlName())) {
                return link;
            }
        }
        return null;
    }

    /** The top page: the links that have an icon. */
    public void doIndex(StaplerRequest req, StaplerResponse rsp) throws IOException {
        rsp.setContentType("text/html;charset=UTF-8");
        PrintWriter out = rsp.getWriter();
        for (Action link : links()) {
            if (link.getIconFileName() != null) {
                out.println("<a href=\"" + link.getUrlName() + "\">" + link.getDisplayName() + "</a><br>");
            }
        }
    }
}
