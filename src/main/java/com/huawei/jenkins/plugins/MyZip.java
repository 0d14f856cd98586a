package com.huawei.jenkins.plugins;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;

public class MyZip {
    
    /**
     * Writes the files under dir to zout, each entry named by base and its path below dir.
     */
    public void Zip(File dir, ZipOutputStream zout, String base) throws IOException {
        // Each level adds the folder's name and "/" to base, so entry names use forward slashes on
        // every platform. A folder holding no files gets no entry.
        for (File file : dir.listFiles()) {
            if (file.isDirectory()) {
                Zip(file, zout, base + file.getName() + "/");
            } else {
                zout.putNextEntry(new ZipEntry(base + file.getName()));
                FileUtils.copyFile(file, zout);
                // Ends this entry so the next putNextEntry starts a new one.
                zout.closeEntry();
            }
        }
    }
    
    /**
     * Writes every entry of zipFile back under destDir, making folders as needed.
     */
    public void Unzip(String zipFile, String destDir) throws IOException {
        ZipFile zip = new ZipFile(zipFile);
        try {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // Entry names are resolved below destDir, and "/" in a name becomes a subfolder.
                File file = new File(destDir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    // Creates any missing parent folders, so this works even when no folder entry
                    // came first.
                    FileUtils.copyInputStreamToFile(zip.getInputStream(entry), file);
                }
            }
        } finally {
            // Runs even when an entry fails, so the archive is always closed.
            zip.close();
        }
    }
    
}
