/*
 * Holds one process-wide Dropbox client built on OkHttp3. init creates it on the first call only,
 * so later calls keep the first token. getClient returns null until init has run.
 */
package com.telnodex.pdfreader.utils;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;

public class DropboxClientFactory {

    private static DbxClientV2 sDbxClient;

    public static void init(String accessToken) {
        if(sDbxClient == null){
            DbxRequestConfig requestConfig = DbxRequestConfig.newBuilder("aibookdemo2")
                    .withHttpRequestor(new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient()))
                    .build();
            sDbxClient = new DbxClientV2(requestConfig, accessToken);
        }
    }

    public static DbxClientV2 getClient() {
        return sDbxClient;
    }
}
