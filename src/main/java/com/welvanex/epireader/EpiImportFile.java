/*
 * Wraps a physical file with two independent mutable flags, selection and library membership, both
 * false until their setters run.
 */
package com.welvanex.epireader;

import com.lanvotor.epilibrary.core.filesystem.ZLPhysicalFile;

import java.io.File;

public class EpiImportFile extends ZLPhysicalFile {
    private boolean isChecked;
    private boolean isInLibrary;

    /**
     * Package-private, so only code in this package can build one from a path string.
     */
    EpiImportFile(String path) {
        super(path);
    }

    public EpiImportFile(File file) {
        super(file);
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    public boolean isInLibrary() {
        return isInLibrary;
    }

    public void setInLibrary(boolean inLibrary) {
        isInLibrary = inLibrary;
    }
}
