package com.telnodex.pdfreader.utils;

import com.dropbox.core.DbxDownloader;
import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ThumbnailFormat;
import com.dropbox.core.v2.files.ThumbnailSize;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.IOException;

import okio.Okio;

/**
 * Lets Picasso load Dropbox thumbnails: it handles dropbox://dropbox/<path> URIs by fetching the
 * file's thumbnail from Dropbox.
 */
public class FileThumbnailRequestHandler extends RequestHandler {

    public static final String SCHEME = "dropbox";
    public static final String HOST = "dropbox";

    // The client is read at load time: DropboxFragment builds its Picasso before connecting, when
    // the client passed here is still null.
    public FileThumbnailRequestHandler(DbxClientV2 dbxClient) {
    }

    @Override
    public boolean canHandleRequest(Request data) {
        return SCHEME.equals(data.uri.getScheme()) && HOST.equals(data.uri.getHost());
    }

    @Override
    public Result load(Request request, int networkPolicy) throws IOException {
        try {
            DbxDownloader<FileMetadata> downloader = DropboxClientFactory.getClient().files().getThumbnailBuilder(request.uri.getPath())
                    .withFormat(ThumbnailFormat.JPEG)
                    .withSize(ThumbnailSize.W64H64)
                    .start();
            return new Result(Okio.source(downloader.getInputStream()), Picasso.LoadedFrom.NETWORK);
        } catch (DbxException e) {
            throw new IOException(e);
        }
    }
}
