// Stand-in for Jenkins, which Maven Central does not serve.
package hudson.model;

public interface Describable<T extends Describable<T>> {

    Descriptor<T> getDescriptor();
}
