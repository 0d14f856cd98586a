/*
 * Serves as the plugin entry point: it adds the root-page link on startup and serves three
 * administrator-only web actions, which export one job as a zip, import one job from an uploaded
 * zip under a new name, and import every job folder found in an uploaded zip. Each action stages
 * files at temporary paths under the Jenkins jobs directory, packs or unpacks them with MyZip, and
 * hands config.xml to Jenkins, copying any workspace/scripts folder alongside it. delFile is the
 * shared cleanup step: it deletes the zip file and removes the staging directory by running an
 * operating-system command.
 */
package com.huawei.jenkins.plugins;

import hudson.Functions;
import hudson.Plugin;
import hudson.Util;
import hudson.model.Failure;
import hudson.model.Hudson;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.UUID;
import java.util.logging.Logger;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletException;

import jenkins.model.Jenkins;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.io.FileUtils;
import org.kohsuke.stapler.HttpResponse;
import org.kohsuke.stapler.HttpResponses;
import org.kohsuke.stapler.StaplerRequest;
import org.kohsuke.stapler.StaplerResponse;

public class JobPlugin extends Plugin {
  
  private static final Logger LOGGER = Logger.getLogger(JobPlugin.class.getName());
  
  @Override
  public void start() throws Exception{
    // Loads this plugin's saved configuration, if there is any, before the link is added.
    load();
    LinkAction action = new LinkAction();
    // Adding the action to the root action list is what makes the link show on the top-level
    // Jenkins page.
    Jenkins.getInstance().getActions().add(action);
  }
  
  /**
   * Exports a single job, named by the jobName query parameter, in the same way as the export-all
   * action but for one folder only.
   */
  public void doExportJob(final StaplerRequest req, final StaplerResponse rsp) throws ServletException {
    Jenkins.getInstance().checkPermission(Hudson.ADMINISTER);
    rsp.setContentType("application/zip;charset=UTF-8"); 
    String jobName = req.getParameter("jobName");   
    // Throws Failure for a null or empty name, or for a name Jenkins does not accept as an item
    // name, before the name reaches the header and the paths.
    Jenkins.checkGoodName(jobName);
    rsp.setHeader("Content-Disposition","attachment;filename=" + jobName + ".zip");
    String jobPath = Jenkins.getInstance().getRootDir().getAbsolutePath() + File.separator + "jobs" + File.separator + jobName;
    // The staging folder and the zip are placed inside the job's own directory; for job "build"
    // they become jobs/build/exportTemp<uuid> and jobs/build/build<uuid>.zip.
    String expTempDir = jobPath + File.separator + "exportTemp" + UUID.randomUUID();
    byte[] buf = new byte[1024];
    String zipFile = jobPath + File.separator + jobName + UUID.randomUUID() + ".zip";
    boolean isWindows = Functions.isWindows();
    ZipOutputStream zout = null;
    FileInputStream fileIn = null;
    try {
      Util.copyFile(new File(jobPath + File.separator + "config.xml"), new File(expTempDir + File.separator + "config.xml"));
      
      String srcScript = jobPath + File.separator + "workspace" + File.separator + "scripts"; 
      String dstScript = expTempDir + File.separator + "workspace" + File.separator + "scripts";
      File srcScriptFile = new File(srcScript);
      File dstScriptFile = new File(dstScript);
      // The scripts folder is optional, and when it is absent the archive holds only config.xml.
      if(srcScriptFile.exists()){
          if(!dstScriptFile.exists()){
              dstScriptFile.mkdirs();
          }
          FileUtils.copyDirectory(srcScriptFile, dstScriptFile);
      }
          
      MyZip zip = new MyZip();
      
      File dir = new File(expTempDir);
      File dst = new File(zipFile);
      zout = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(dst)));
      zip.Zip(dir, zout, "");
      // Closing finishes the zip file on disk, and this must happen before the file is reopened
      // for streaming.
      zout.close();
      
      fileIn = new FileInputStream(zipFile);
      int readedBytes;
      while ((readedBytes = fileIn.read(buf)) > 0) {
          rsp.getOutputStream().write(buf, 0, readedBytes);
      }
      fileIn.close();
      delFile(isWindows, expTempDir, zipFile);
    }  catch (IOException e) {
      LOGGER.warning("Export Job Config fail."+e.getMessage());
      delFile(isWindows, expTempDir, zipFile);
      throw new ServletException(e);
    } catch (Exception e) {
      LOGGER.warning("Export Job Config fail."+e.getMessage());
      delFile(isWindows, expTempDir, zipFile);
      throw new ServletException(e);
    } finally {
        try{
            if(null!=zout) zout.close();
            if(null!=fileIn) fileIn.close();
        }catch(IOException e) {
        }
    }
  }
  
  /**
   * Deletes zipFile directly, ignoring the result, then removes the directory tree at expTempDir
   * with rm -rf, or with rd /s /q under cmd on Windows. An IOException from starting or reading
   * the command is logged and not thrown, so cleanup does not replace the caller's own error.
   */
  public static void delFile(boolean isWindows, String expTempDir, String zipFile){
    File delFile = new File(zipFile);
    delFile.delete();
    // The path is passed as a single argument so that spaces in it are not split apart
    String[] delCmd;
    if (!isWindows) {
      delCmd = new String[] {"rm", "-rf", expTempDir};
    } else {
      delCmd = new String[] {"cmd", "/c", "rd", "/s", "/q", expTempDir};
    }
    try {
      exeCmd(delCmd);
    } catch (IOException e) {
      LOGGER.warning("delete temp file fail." + e.getMessage());
    }
  }
  
  /**
   * Runs the command and logs each line of its standard output at FINEST until the output stream
   * ends, which keeps this call waiting while the process writes output. The exit status is not
   * read.
   */
  private static void exeCmd(String[] commands) throws IOException {
    InputStreamReader ir = null;
    BufferedReader input = null;
    try {
        Process process = java.lang.Runtime.getRuntime().exec(commands);
        ir = new InputStreamReader(process.getInputStream());
        input = new BufferedReader(ir);
        String line = "";
        while ((line = input.readLine()) != null){
            LOGGER.finest(line);
        }
    } catch (IOException e) {
        LOGGER.warning("execute commond"+ Arrays.toString(commands)+" fail."+e.getMessage());
        throw e;           
    } finally {
        // The BufferedReader is closed before the InputStreamReader it wraps.
        if(null!=input) input.close();
        if(null!=ir) ir.close();
    }
  }
  
  /**
   * Creates a new job named by the form's jobName from the config.xml inside a zip uploaded in the
   * file field "name", copies any workspace/scripts into the job's workspace, and redirects to the
   * job page. The checks for permission, name syntax, a taken name, a missing file and the
   * extension all run before anything is written, and they throw their own localized Failure
   * messages.
   */
  public HttpResponse doImportJobConfig(final StaplerRequest req) throws IOException, ServletException {
    Jenkins jenkins = Jenkins.getInstance();
    jenkins.checkPermission(Hudson.ADMINISTER);
    boolean isWindows = Functions.isWindows();    
    String jobPath = "";
    String fileName = "";
    String zipFile = "";
    String jobTemp = "";
    // A blank name becomes null here, and checkGoodName then rejects it.
    String jobName = Util.fixEmptyAndTrim((String)req.getSubmittedForm().get("jobName"));
    Jenkins.checkGoodName(jobName);
    if (jenkins.getJobNames().contains(jobName)) {
      LOGGER.warning(Messages.JobNameExist());
      throw new Failure(Messages.JobNameExist());
    }
    FileItem fileItem = req.getFileItem("name");
    if (null != fileItem) {
        // Util.getFileName keeps only the last path segment of the client's file name, so
        // "C:\\dir\\job.zip" becomes "job.zip".
        fileName = Util.getFileName(fileItem.getName());
    }
    // fileName stays empty when no file part was sent, so a missing upload and a nameless upload
    // both stop here.
    if("".equals(fileName)) {
        LOGGER.warning(Messages.NoFile());
        throw new Failure(Messages.NoFile());
    }
    if (!fileName.endsWith(".zip")) {
      LOGGER.warning(Messages.NoZipFile());
      throw new Failure(Messages.NoZipFile());
    }
    FileInputStream fileIn = null;
    try {
      // The trailing separator lets later concatenations such as jobPath + "temp" and jobPath +
      // fileName land inside the job directory.
      jobPath = Jenkins.getInstance().getRootDir().getAbsolutePath() + File.separator + "jobs" + File.separator + jobName + File.separator;
      jobTemp = jobPath + "temp";
      File jobFile = new File(jobPath);
      if (!jobFile.isDirectory()) {
          jobFile.mkdirs();
      }  
      // The upload is saved into the new job's directory, unpacked into its temp subfolder, and
      // removed again by delFile.
      fileItem.write(new File(jobPath, fileName));
      fileItem.delete();
      zipFile = jobPath + fileName;
      
      MyZip zip = new MyZip();
      
      zip.Unzip(zipFile, jobTemp);
      File configFile = new File(jobTemp + File.separator + "config.xml");
      // An empty or unreadable config is rejected. Because this Failure is thrown inside the try,
      // the catch below replaces it, and the user sees ImportError.
      if (!configFile.exists() || 0L >= configFile.length() || !configFile.canRead()) {
        LOGGER.warning(Messages.ErrorFile());
        throw new Failure(Messages.ErrorFile());
      }
      fileIn = new FileInputStream(configFile);
      // The job takes its name from the form, not from the archive.
      jenkins.createProjectFromXML(jobName, fileIn);
      fileIn.close();

      File scriptsFile = new File(jobTemp + File.separator + "workspace/scripts");
      if(scriptsFile.isDirectory() && scriptsFile.exists()) {
              File scriptsFileOnWorkspace = new File(jobPath+"workspace/scripts");
              if(!scriptsFileOnWorkspace.exists()) {
                  scriptsFileOnWorkspace.mkdirs();
              }
              FileUtils.copyDirectory(scriptsFile, scriptsFileOnWorkspace);
      }
      
      // On success only the staging folder and the uploaded zip are removed; the new job directory
      // stays.
      delFile(isWindows, jobTemp, zipFile);
      
      return HttpResponses.redirectViaContextPath("job/"+jobName);
    } catch (IOException e) {
      LOGGER.warning("Import Job Config fail."+e.getMessage());
      // If Jenkins has already registered the job, only the staging folder is removed. Otherwise
      // the whole job directory created above is deleted, so a failed import leaves no job folder
      // behind.
      delFile(isWindows, jenkins.getJobNames().contains(jobName) ? jobTemp : jobPath, zipFile);
      throw new Failure(Messages.ImportError());
    } catch (Exception e) {
      LOGGER.warning("Import Job Config fail."+e.getMessage());
      delFile(isWindows, jenkins.getJobNames().contains(jobName) ? jobTemp : jobPath, zipFile);
      throw new Failure(Messages.ImportError());
    } finally {
        try{
            if(null!=fileIn) fileIn.close();
          }catch(IOException e) {
          }  
    }
  }
  
  /**
   * Unpacks a zip uploaded in the field "allName" into jobs/tempAll and creates one job per
   * top-level folder, named after that folder, with its config.xml and any workspace/scripts. It
   * then redirects to the Jenkins root.
   */
  public HttpResponse doImportAllJobConfig(final StaplerRequest req) throws IOException, ServletException {
      Jenkins jenkins = Jenkins.getInstance();
      jenkins.checkPermission(Hudson.ADMINISTER);
      boolean isWindows = Functions.isWindows();    
      String jobsPath = "";
      String fileName = "";
      String zipFile = "";
      String jobsTemp = "";
      String curJobPath = "";
      
      FileItem fileItem = req.getFileItem("allName");
      if (null != fileItem) {
          fileName = Util.getFileName(fileItem.getName());
      }
      if("".equals(fileName)) {
          LOGGER.warning(Messages.NoFile());
          throw new Failure(Messages.NoFile());
      }
      if (!fileName.endsWith(".zip")) {
        LOGGER.warning(Messages.NoZipFile());
        throw new Failure(Messages.NoZipFile());
      }
      FileInputStream fileIn = null;
      try {
        jobsPath = Jenkins.getInstance().getRootDir().getAbsolutePath() + File.separator + "jobs" + File.separator;
        
        jobsTemp = jobsPath + "tempAll";
        fileItem.write(new File(jobsPath, fileName));
        fileItem.delete();
        zipFile = jobsPath + fileName;
        MyZip zip = new MyZip();
        
        zip.Unzip(zipFile, jobsTemp);
        
        // Each directory at the top of the archive stands for one job, and plain files there are
        // ignored.
        for (File jobTempDir : new File(jobsTemp).listFiles()) {
          if (!jobTempDir.isFile()) {
              curJobPath = jobsPath + jobTempDir.getName();
              File jobFile = new File(curJobPath);
               // A folder whose name already exists under jobs is skipped silently, so an existing
               // job is not overwritten.
               if (!jobFile.exists()) {
                   if(!jobFile.isDirectory()) {
                       jobFile.mkdirs();
                   }
                   File configFile = new File(jobTempDir + File.separator + "config.xml");
                   // A bad config aborts the whole import, but jobs created earlier in the loop
                   // stay registered.
                   if (!configFile.exists() || 0L >= configFile.length() || !configFile.canRead()) {
                       LOGGER.warning(Messages.ErrorFile());
                       throw new Failure(Messages.ErrorFile());
                   }
                   fileIn = new FileInputStream(configFile);
                   jenkins.createProjectFromXML(jobTempDir.getName(), fileIn);   
                   fileIn.close();
                 
                   File scriptsFile = new File(jobTempDir + File.separator + "workspace/scripts");
                   if(scriptsFile.isDirectory() && scriptsFile.exists()) {
                       File scriptsFileOnWorkspace = new File(curJobPath + File.separator + "workspace/scripts");
                       if(!scriptsFileOnWorkspace.exists()) {
                           scriptsFileOnWorkspace.mkdirs();
                       }
                       FileUtils.copyDirectory(scriptsFile, scriptsFileOnWorkspace);
                  }
               }
          }
        }
        
        delFile(isWindows, jobsTemp, zipFile);
        
        return HttpResponses.redirectViaContextPath("/");
      } catch (IOException e) {
        LOGGER.warning("Import Job Config fail."+e.getMessage());
        delFile(isWindows, jobsTemp, zipFile);
        // curJobPath holds the folder being processed when the failure happened, and it is deleted
        // only if Jenkins did not register it. For an archive with folders A and B where B has an
        // empty config, A stays while jobs/B, tempAll and the zip are removed.
        if (!jenkins.getJobNames().contains(new File(curJobPath).getName())) {
            delFile(isWindows, curJobPath, zipFile);
        }
        throw new Failure(Messages.ImportError());
      } catch (Exception e) {
        LOGGER.warning("Import Job Config fail."+e.getMessage());
        delFile(isWindows, jobsTemp, zipFile);
        if (!jenkins.getJobNames().contains(new File(curJobPath).getName())) {
            delFile(isWindows, curJobPath, zipFile);
        }
        throw new Failure(Messages.ImportError());
      } finally {
          try{
              if(null!=fileIn) fileIn.close();
            }catch(IOException e) {
            }    
      }
     }

}
