package com.telnodex.pdfreader.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One folder of the local list and its files. Serializable because it travels in intent extras.
 */
public class PdfFolderObject implements Serializable {
    private String folderName;
    private List<PdfFileObject> files = new ArrayList<PdfFileObject>();

    public String getFolderName() {
        return folderName;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    public List<PdfFileObject> getFiles() {
        return files;
    }

    public void setFiles(List<PdfFileObject> files) {
        this.files = files;
    }
}
