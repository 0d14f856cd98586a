// Stand-in for Jenkins, which Maven Central does not serve: a column of the job list.
package hudson.views;

import hudson.model.Describable;

public abstract class ListViewColumn implements Describable<ListViewColumn> {
}
