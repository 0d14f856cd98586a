/*
 * Adds a root-page link to the plugin's page at /plugin/hwjobBak; the icon, and with it the
 * sidebar entry, appears only for users holding CONFIGURE, because a null icon hides a RootAction.
 */
package com.huawei.jenkins.plugins;

import hudson.model.RootAction;
import hudson.security.Permission;

import jenkins.model.Jenkins;

public class LinkAction implements RootAction {
    
    public static final Permission PERMISSION = Permission.CONFIGURE;
    
    public LinkAction() {
    }
    
    @Override
    public String getIconFileName() {
        return Jenkins.getInstance().hasPermission(PERMISSION) ? "up.png" : null;
    }
    
    @Override
    public String getDisplayName() {
        return Messages.linkName();
    }
    
    @Override
    public String getUrlName() {
        return "/plugin/hwjobBak";
    }
    
}
