/*
 * Describes one PDF book as the book lists and the database see it: file folder and name, size
 * text, creation time, cover, reading progress and position in a collection. DBAIBookProcess fills
 * these objects from the Books, RecentBooks and collection-join queries. Its insert methods write
 * the new row id back into code. Two static comparators sort lists either by parsed creation time
 * or by name.
 */
package com.telnodex.pdfreader.model;

import android.graphics.Bitmap;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

public class PdfFileObject implements Serializable {
    /**
     * code holds, as decimal text, the row id of whichever table last stored or matched this
     * object. name and folder together are what the lookups use to find a file's row.
     */
    private String code, name, folder, capacity, timeCreation, html, coverBook;
    private boolean isCheck;
    /**
     * Position within one collection, set only from the CollectionBooks join; it stays 0 unless
     * set.
     */
    private int theorder;
    private int curentPage, countPage;
    private Bitmap bitmap;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public int getCurentPage() {
        return curentPage;
    }

    public void setCurentPage(int curentPage) {
        this.curentPage = curentPage;
    }

    public int getCountPage() {
        return countPage;
    }

    public void setCountPage(int countPage) {
        this.countPage = countPage;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFolder() {
        return folder;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    public String getCapacity() {
        return capacity;
    }

    public void setCapacity(String capacity) {
        this.capacity = capacity;
    }

    public String getTimeCreation() {
        return timeCreation;
    }

    public void setTimeCreation(String timeCreation) {
        this.timeCreation = timeCreation;
    }

    public String getHtml() {
        return html;
    }

    public void setHtml(String html) {
        this.html = html;
    }

    public boolean isCheck() {
        return isCheck;
    }

    public void setCheck(boolean check) {
        isCheck = check;
    }

    public String getCoverBook() {
        return coverBook;
    }

    public void setCoverBook(String coverBook) {
        this.coverBook = coverBook;
    }

    public int getTheorder() {
        return theorder;
    }

    public void setTheorder(int theorder) {
        this.theorder = theorder;
    }

    /**
     * Orders by creation time, earliest first, parsing both strings on every comparison. "09:00
     * 01/01/2021" sorts before "08:00 02/01/2021" because the parsed dates are compared, whereas
     * plain text comparison would put the second one first.
     */
    public static Comparator<PdfFileObject> TimeComparator = new Comparator<PdfFileObject>() {

        public int compare(PdfFileObject pdfa, PdfFileObject pdfb) {
            String date1 = pdfa.getTimeCreation();
            String date2 = pdfb.getTimeCreation();

            // A new formatter is built on each compare because SimpleDateFormat is not
            // thread-safe. The 24-hour pattern is the one FilesFactory writes, so "13:15 03/04/2021"
            // parses to 1:15 PM on 3 April 2021.
            SimpleDateFormat format = new SimpleDateFormat("HH:mm dd/MM/yyyy");
            Date d1 = null;
            Date d2 = null;

            try {
                d1 = format.parse(date1);
                d2 = format.parse(date2);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            return d1.compareTo(d2);
        }
    };
    /**
     * Orders by name with String.compareTo, which compares UTF-16 code units, so it is
     * case-sensitive and "Zebra" sorts before "apple". Both names must be non-null.
     */
    public static Comparator<PdfFileObject> NameComparator = new Comparator<PdfFileObject>() {

        public int compare(PdfFileObject pdfa, PdfFileObject pdfb) {
            String name1 = pdfa.getName();
            String name2 = pdfb.getName();
            return name1.compareTo(name2);
        }
    };



}
