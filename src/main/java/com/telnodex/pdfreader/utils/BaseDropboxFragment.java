/*
 * Base fragment that finds a Dropbox access token and stores it in the app preferences. Once a
 * token exists, it sets up the shared Dropbox and Picasso clients and then calls the subclass's
 * loadData. The token sits in the static TOKEN so DownloadFileTask can read it for its
 * Authorization header.
 */
package com.telnodex.pdfreader.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;

import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.DbxClientV2;

public abstract class BaseDropboxFragment extends Fragment {

    public static String TOKEN;
    private boolean isConnect = false;
    private static final String TAG = "BaseDropboxFragment";

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Only the connected flag is set here; no client is built until onResume.
        TOKEN = AIUtil.getAIBookSharedPreferences(getContext()).getString("access-token", null);

        if(TOKEN == null){
            isConnect = false;
        }else{
            isConnect = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        SharedPreferences prefs = AIUtil.getAIBookSharedPreferences(getContext());
        SharedPreferences.Editor edit = prefs.edit();
        TOKEN = prefs.getString("access-token", null);

        if (TOKEN == null) {
            // With nothing stored, this takes the token from a finished Dropbox sign-in flow. It
            // stays null if the user has not signed in, and then loadData is not called.
            TOKEN = Auth.getOAuth2Token();

            if (TOKEN != null) {
                isConnect = true;
                edit.putString("access-token", TOKEN).apply();
                initAndLoadData(TOKEN);
            }
        } else {
            initAndLoadData(TOKEN);
        }

        String uId = Auth.getUid();
        String storedUid = prefs.getString("user-id", null);
        if (uId != null && !uId.equals(storedUid)) {
            edit.putString("user-id", uId).apply();
        }

        edit.commit();
    }

    private void initAndLoadData(String accessToken) {
        DropboxClientFactory.init(accessToken);
        DbxClientV2 dbxClient = DropboxClientFactory.getClient();

        if (dbxClient != null) {
            PicassoClient.init(getContext(),dbxClient);
        }

        loadData();
    }

    protected abstract void loadData();

    public boolean isConnect() {
        return isConnect;
    }
}
