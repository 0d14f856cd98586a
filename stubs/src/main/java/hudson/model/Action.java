// Stand-in for Jenkins, which Maven Central does not serve: a link, listed on the top page when it has an icon.
package hudson.model;

public interface Action {

    String getIconFileName();

    String getDisplayName();

    String getUrlName();
}
