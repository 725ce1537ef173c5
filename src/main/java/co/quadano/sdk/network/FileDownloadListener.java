package co.quadano.sdk.network;

import java.io.InputStream;

/**
 * Receives a downloaded file. The stream is null when the download failed; a non-null stream
 * belongs to the listener, which closes it.
 */
public interface FileDownloadListener {
    void onSuccess(InputStream stream);
}
