/*
 * Registers a stateless list-view column labelled "Export Job" that users can add to a view; one
 * shared descriptor serves every column instance.
 */
package com.huawei.jenkins.plugins;

import hudson.Extension;
import hudson.model.Descriptor;
import hudson.views.ListViewColumn;

import net.sf.json.JSONObject;

import org.kohsuke.stapler.StaplerRequest;

public final class JobExport extends ListViewColumn {

  @Extension
  public static final Descriptor<ListViewColumn> DESCRIPTOR= new JobExportColumnDescriptor();
  
  @Override
  public Descriptor<ListViewColumn> getDescriptor(){
    return DESCRIPTOR;
  }
  
  /**
     * Descriptor should be singleton.
     */
    private static final class JobExportColumnDescriptor extends Descriptor<ListViewColumn> {
        
        @Override
        public String getDisplayName() {
            return "Export Job";
        }
        
        /**
         * Creates a new column instance for each form submission.
         */
        @Override
        public ListViewColumn newInstance(StaplerRequest request, JSONObject formData) throws FormException {
            // The form data is ignored because the column has no settings.
            return new JobExport();
        }
    }
    
}
