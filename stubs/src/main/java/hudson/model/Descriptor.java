// Stand-in for Jenkins, which Maven Central does not serve: describes the class it is nested in.
package hudson.model;

import net.sf.json.JSONObject;

import org.kohsuke.stapler.StaplerRequest;

public abstract class Descriptor<T extends Describable<T>> {

    @SuppressWarnings("unchecked")
    protected final Class<? extends T> clazz = (Class<? extends T>) getClass().getEnclosingClass();

    public abstract String getDisplayName();

    public T newInstance(StaplerRequest req, JSONObject formData) throws FormException {
        return req.bindJSON(clazz, formData);
    }

    public static class FormException extends Exception {
    }
}
