/*
 * Adds an administrator-only entry to the Manage Jenkins page whose export action copies each
 * job's config.xml, plus its workspace/scripts folder when one exists, into a temporary folder
 * under the jobs directory. It zips that folder into a temporary file, streams the file to the
 * browser as AllJobs.zip, and removes both temporaries through JobPlugin.delFile, on success and
 * on failure alike. Requests to this object go through getTarget, which checks the ADMINISTER
 * permission first.
 */
package com.huawei.jenkins.plugins;

import hudson.Extension;
import hudson.Functions;
import hudson.Util;
import hudson.model.Describable;
import hudson.model.Descriptor;
import hudson.model.Hudson;
import hudson.model.ManagementLink;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;
import java.util.logging.Logger;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletException;

import jenkins.model.Jenkins;

import org.apache.commons.io.FileUtils;
import org.kohsuke.stapler.StaplerProxy;
import org.kohsuke.stapler.StaplerRequest;
import org.kohsuke.stapler.StaplerResponse;

@Extension
// This class is instantiated once per Jenkins, and provides a page that
// appears on the "Manage Jenkins" page.
public class JobAllExport extends ManagementLink implements StaplerProxy,Describable<JobAllExport> {
    private static final Logger LOGGER = Logger.getLogger(JobAllExport.class.getName());
    
    @Override
    public String getDisplayName() {
        return "Export All Jobs";
    }
    
    @Override
    public String getIconFileName() {
        // The path is relative to the Jenkins context and points into this plugin's bundled static
        // resources.
        return "/plugin/hwjobBak/img/export.png";
    }
    
    @Override
    public String getUrlName() {
        // This is the URL segment under the manage page, so Stapler reaches doExportAllJobs at
        // manage/hwExportAllJobs/exportAllJobs.
        return "hwExportAllJobs";
    }
    
    @Override
    public Object getTarget() {
        // Stapler resolves this proxy before it dispatches to any web method, so a user without
        // ADMINISTER gets an access error before any export code runs.
        Jenkins.getInstance().checkPermission(Jenkins.ADMINISTER);
        return this;
    }
    
    @Override
    public String getDescription() {
        return "All the jobs will be exported to a zip package";
    }
    
    @Override
    public Descriptor<JobAllExport> getDescriptor() {
        // Returns the single DescriptorImpl instance that its @Extension annotation registers with
        // Jenkins.
        return Jenkins.getInstance().getDescriptorByType(DescriptorImpl.class);
    }
    
    public void doExportAllJobs(final StaplerRequest req, final StaplerResponse rsp) throws ServletException {
        rsp.setContentType("application/zip;charset=UTF-8");
        rsp.setHeader("Content-Disposition","attachment;filename=" + "AllJobs.zip");
        // Both temporaries sit inside the jobs directory itself, and each name carries a fresh
        // UUID, for example jobs/exportAllTemp<uuid> and jobs/AllJobs<uuid>.zip, so concurrent
        // exports do not share paths.
        String jobsPath = Hudson.getActiveInstance().getRootDir().getAbsolutePath() + File.separator + "jobs";
        String expTempDir = jobsPath + File.separator + "exportAllTemp" + UUID.randomUUID();
        byte[] buf = new byte[1024];
        String zipFile = jobsPath + File.separator + "AllJobs" + UUID.randomUUID() + ".zip";
        boolean isWindows = Functions.isWindows();
        ZipOutputStream zout = null;
        FileInputStream fileIn = null;
        try {
            
            // Plain files at the top level are skipped. A job folder without config.xml is left
            // out entirely, and so are its scripts.
            for (File jobFile : new File(jobsPath).listFiles()) {
                if (!jobFile.isFile()) {
                    File configFile = new File(jobFile + File.separator + "config.xml");
                    if(configFile.exists()){
                        Util.copyFile(configFile, new File(expTempDir + File.separator + jobFile.getName() + File.separator + "config.xml"));
                        File srcScriptFile = new File(jobFile + File.separator + "workspace" + File.separator + "scripts");
                        File dstScriptFile = new File(expTempDir + File.separator + jobFile.getName() + File.separator + "workspace" + File.separator + "scripts");
                        if(srcScriptFile.exists()){
                            if(!dstScriptFile.exists()){
                                dstScriptFile.mkdirs();
                            }
                            FileUtils.copyDirectory(srcScriptFile, dstScriptFile);
                        }
                    }
                }
            }
              
            MyZip zip = new MyZip();
            
            File dir = new File(expTempDir);
            File dst = new File(zipFile);
            zout = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(dst)));
            // The stream is closed right after writing so that the buffered bytes and the zip
            // central directory reach the file before it is read back.
            zip.Zip(dir, zout, "");
            zout.close();
            
            fileIn = new FileInputStream(zipFile);
            int readedBytes;
            // Copies the finished archive to the response in 1024-byte chunks until read signals
            // end of file.
            while ((readedBytes = fileIn.read(buf)) > 0) {
                rsp.getOutputStream().write(buf, 0, readedBytes);
            }
            fileIn.close();
            JobPlugin.delFile(isWindows, expTempDir, zipFile);
        }  catch (IOException e) {
            LOGGER.warning("Export Job Config fail."+e.getMessage());
            // Cleanup also runs on failure, and the cause is then rethrown wrapped in a
            // ServletException.
            JobPlugin.delFile(isWindows, expTempDir, zipFile);
            throw new ServletException(e);
        } catch (Exception e) {
            LOGGER.warning("Export Job Config fail."+e.getMessage());
            JobPlugin.delFile(isWindows, expTempDir, zipFile);
            throw new ServletException(e);
        } finally {
            try{
                // These closes only do work when an exception left a stream open, because closing
                // an already closed stream has no effect.
                if(null!=zout) zout.close();
                if(null!=fileIn) fileIn.close();
            }catch(IOException e) {
            }
        }
    }
    
    /**
     * Descriptor for {@link JobAllExport}. Used as a singleton. The class is
     * marked as public so that it can be accessed from views.
     */
    @Extension
    public static final class DescriptorImpl extends Descriptor<JobAllExport> {
        
        @Override
        public String getDisplayName() {
            // A null name means this descriptor supplies no display text of its own.
            return null;
        }
    }
    
}
