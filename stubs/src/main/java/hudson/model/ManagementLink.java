// Stand-in for Jenkins, which Maven Central does not serve: a link of Manage Jenkins, served at its URL.
package hudson.model;

public abstract class ManagementLink implements Action {

    public String getDescription() {
        return "";
    }
}
