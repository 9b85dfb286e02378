package com.artifex.mupdfdemo;

import android.content.Context;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for MuPDF's document core (a renderer, not rebuilt here). Only the password check is
 * kept, and it is real: it hands on to Apache PDFBox.
 */
public class MuPDFCore {
    private final File file;

    public MuPDFCore(Context context, String path) throws IOException {
        file = new File(path);
        if (!file.isFile()) {
            throw new IOException("Cannot open " + path);
        }
    }

    public boolean needsPassword() {
        return !authenticatePassword("");
    }

    public boolean authenticatePassword(String password) {
        try {
            Loader.loadPDF(file, password).close();
            return true;
        } catch (InvalidPasswordException e) {
            return false;
        } catch (IOException e) {
            // Not a PDF PDFBox can read (an EPUB, say): nothing to unlock.
            return true;
        }
    }
}
