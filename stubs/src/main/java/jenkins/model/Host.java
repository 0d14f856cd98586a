// Stand-in for Jenkins' host, which Maven Central does not serve: loads one plug-in as Jenkins does and serves the
// home folder's Jenkins over HTTP with Stapler on Jetty.
// Arguments: the plug-in's short name and Plugin class (what its archive's manifest names), the home folder, the port.
package jenkins.model;

import hudson.Extension;
import hudson.Plugin;
import hudson.model.Hudson;

import java.io.File;

import net.java.sezpoz.Index;
import net.java.sezpoz.IndexItem;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.kohsuke.stapler.Stapler;

public class Host {

    public static void main(String[] args) throws Exception {
        start(args[0], args[1], new File(args[2]), Integer.parseInt(args[3])).join();
    }

    /** Starts the host; port 0 takes a free one. */
    public static Server start(String shortName, String pluginClass, File home, int port) throws Exception {
        Jenkins jenkins = new Hudson(home);
        for (IndexItem<Extension, Object> item : Index.load(Extension.class, Object.class)) {
            jenkins.extensions.add(item.instance());
        }
        Plugin plugin = (Plugin) Class.forName(pluginClass).newInstance();
        jenkins.plugins.put(shortName, plugin);
        plugin.start();

        ServletContextHandler context = new ServletContextHandler();
        context.setAttribute("app", jenkins);
        context.addServlet(Stapler.class, "/*");
        Server server = new Server(port);
        server.setHandler(context);
        server.start();
        return server;
    }
}
