/*
 * Gives typed access to localized strings from the resource bundle that ResourceBundleHolder
 * resolves for this class. Each key has a pair of methods: the plain one formats the text at once
 * in the current locale, and the underscore-prefixed one returns a Localizable that formats later
 * in whatever locale it is asked for. Method names match bundle keys exactly, so renaming a key
 * means renaming its pair here.
 */
package com.huawei.jenkins.plugins;

import org.jvnet.localizer.Localizable;
import org.jvnet.localizer.ResourceBundleHolder;

public class Messages {

    /**
     * The holder is resolved once from this class and shared by every accessor.
     */
    private final static ResourceBundleHolder holder = ResourceBundleHolder.get(Messages.class);

    public static String ImportAllMsg() {
        // Formatting with no arguments returns the text stored under the key.
        return holder.format("ImportAllMsg");
    }

    public static Localizable _ImportAllMsg() {
        // The Localizable keeps only the holder and the key, and the text is produced when it is
        // converted to a string.
        return new Localizable(holder, "ImportAllMsg");
    }

    public static String ErrorFile() {
        return holder.format("ErrorFile");
    }

    public static Localizable _ErrorFile() {
        return new Localizable(holder, "ErrorFile");
    }
    
    public static String ImportError() {
        return holder.format("ImportError");
    }

    public static Localizable _ImportError() {
        return new Localizable(holder, "ImportError");
    }  
    
    public static String JobName() {
        return holder.format("JobName");
    }

    public static Localizable _JobName() {
        return new Localizable(holder, "JobName");
    }
    
    public static String linkName() {
        return holder.format("linkName");
    }

    public static Localizable _linkName() {
        return new Localizable(holder, "linkName");
    }

    public static String JobNameEmpty() {
        return holder.format("JobNameEmpty");
    }

    public static Localizable _JobNameEmpty() {
        return new Localizable(holder, "JobNameEmpty");
    }
    
    /**
     * This name does not clash with java.io.File because the class does not import that type.
     */
    public static String File() {
        return holder.format("File");
    }

    public static Localizable _File() {
        return new Localizable(holder, "File");
    }
    
    public static String JobNameExist() {
        return holder.format("JobNameExist");
    }

    public static Localizable _JobNameExist() {
        return new Localizable(holder, "JobNameExist");
    }  
    
    public static String typeSingle() {
        return holder.format("typeSingle");
    }

    public static Localizable _typeSingle() {
        return new Localizable(holder, "typeSingle");
    }
    
    public static String ImportJob() {
        return holder.format("ImportJob");
    }

    public static Localizable _ImportJob() {
        return new Localizable(holder, "ImportJob");
    }
    
    public static String Back() {
        return holder.format("Back");
    }

    public static Localizable _Back() {
        return new Localizable(holder, "Back");
    }
    
    public static String typeAll() {
        return holder.format("typeAll");
    }

    public static Localizable _typeAll() {
        return new Localizable(holder, "typeAll");
    }
    
    public static String NoZipFile() {
        return holder.format("NoZipFile");
    }

    public static Localizable _NoZipFile() {
        return new Localizable(holder, "NoZipFile");
    }
    
    public static String NoFile() {
        return holder.format("NoFile");
    }

    public static Localizable _NoFile() {
        return new Localizable(holder, "NoFile");
    }
    
}
