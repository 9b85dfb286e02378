/*
 * Holds one CollectionBooks link row as text: a book code, the collection code it belongs to, when
 * the link was made and its position. The no-argument getBookInCollection() fills one of these per
 * row.
 */
package com.telnodex.pdfreader.model;

public class BookInCollection {

    private String bookCode;
    private String collectionCode;
    private String createDate;
    /**
     * Read with getString, so the INTEGER position arrives as decimal text, such as "0".
     */
    private String theOrder;


    public String getBookCode() {
        return bookCode;
    }

    public void setBookCode(String bookCode) {
        this.bookCode = bookCode;
    }

    public String getCollectionCode() {
        return collectionCode;
    }

    public void setCollectionCode(String collectionCode) {
        this.collectionCode = collectionCode;
    }

    public String getCreateDate() {
        return createDate;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    public String getTheOrder() {
        return theOrder;
    }

    public void setTheOrder(String theOrder) {
        this.theOrder = theOrder;
    }
}
