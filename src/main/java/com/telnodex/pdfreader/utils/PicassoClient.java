/*
 * Holds a shared Picasso instance that downloads through OkHttp3 and adds a
 * FileThumbnailRequestHandler built on the given Dropbox client. Each init replaces the previous
 * instance, and getPicasso returns null before the first one.
 */
package com.telnodex.pdfreader.utils;

import android.content.Context;

import com.dropbox.core.v2.DbxClientV2;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

public class PicassoClient {

    private static Picasso sPicasso;

    public static void init(Context context, DbxClientV2 dbxClient) {
        sPicasso = new Picasso.Builder(context)
                .downloader(new OkHttp3Downloader(context))
                .addRequestHandler(new FileThumbnailRequestHandler(dbxClient))
                .build();
    }

    public static Picasso getPicasso() {
        return sPicasso;
    }
}
