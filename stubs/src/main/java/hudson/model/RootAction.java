// Stand-in for Jenkins, which Maven Central does not serve: a link of the top page, served at its URL.
package hudson.model;

public interface RootAction extends Action {
}
