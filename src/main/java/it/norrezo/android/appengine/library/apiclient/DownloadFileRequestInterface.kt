package it.norrezo.android.appengine.library.apiclient

import V3.E

import n4.d_2

import p4.f_2
import p4.y

public interface DownloadFileRequestInterface {
    /**
     * APIClient.downloadFile passes the complete URL here, not a relative path.
     */
    @f_2
    fun downloadFileWithDynamicUrlAsync(
        @y fileUrl: String
    ): d_2<E>
}
