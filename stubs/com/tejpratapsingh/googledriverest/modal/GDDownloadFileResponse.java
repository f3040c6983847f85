/*
 * Stand-in for the Google-Drive REST helper library: the listener of an asynchronous download.
 */
package com.tejpratapsingh.googledriverest.modal;

import com.tejpratapsingh.googledriverest.Helper.GDException;

import java.io.File;

public class GDDownloadFileResponse {

    public interface OnDownloadFileCompleteListener {
        void onSuccess(File file);

        void onError(GDException exception);
    }
}
