/*
 * Scans a folder tree for files whose names end with one of the configured suffixes. For each
 * match it collects a PdfFileObject holding the name, parent folder, a formatted size and the
 * last-modified time. Call setPattern before loadFile. Results build up in listFileObject across
 * loadFile calls and are read with getListFileObject.
 */
package com.telnodex.pdfreader.common;

import android.os.Environment;

import com.telnodex.pdfreader.model.PdfFileObject;
import com.telnodex.pdfreader.utils.AIUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Finds book files on storage and turns a file into a PdfFileObject.
 */
public class FilesFactory {
    /**
     * The pattern PdfFileObject.TimeComparator parses.
     */
    public static final String TIME_PATTERN = "HH:mm dd/MM/yyyy";

    /**
     * With this default empty array, loadFile matches nothing and adds no files.
     */
    private String[] pattern = new String[0];
    private ArrayList<PdfFileObject> listFileObject = new ArrayList<PdfFileObject>();

    public static PdfFileObject getFileObject(File file) {
        PdfFileObject fileObject = new PdfFileObject();
        fileObject.setName(file.getName());
        fileObject.setFolder(file.getParent());
        fileObject.setCapacity(AIUtil.convertFileSize(file.length()));
        // Formats the time with TIME_PATTERN in the default time zone, giving for example "09:00
        // 01/02/2020". The value is kept only to the minute.
        fileObject.setTimeCreation(new SimpleDateFormat(TIME_PATTERN).format(new Date(file.lastModified())));
        return fileObject;
    }

    public void setPattern(String[] pattern) {
        this.pattern = pattern;
    }

    public boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        // A read-only mount also counts as readable.
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * Walks the folder tree and keeps every file whose name ends with one of the patterns.
     */
    public void loadFile(File folder) {
        File[] children = folder.listFiles();
        // listFiles returns null for a path that is not a directory or cannot be read. That folder
        // is skipped and the rest of the walk continues.
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                loadFile(child);
            } else {
                for (String suffix : pattern) {
                    // endsWith is case-sensitive. The break adds each file only once, even when
                    // several suffixes match.
                    if (child.getName().endsWith(suffix)) {
                        listFileObject.add(getFileObject(child));
                        break;
                    }
                }
            }
        }
    }

    public List<PdfFileObject> getListFileObject() {
        return listFileObject;
    }
}
