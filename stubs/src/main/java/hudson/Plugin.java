// Stand-in for Jenkins, which Maven Central does not serve: a plug-in's entry point, created and started by the host.
package hudson;

import java.io.IOException;

public abstract class Plugin {

    public void start() throws Exception {
    }

    /** The stand-in keeps no plug-in settings, so there is nothing to load. */
    protected void load() throws IOException {
    }
}
