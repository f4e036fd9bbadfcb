/*
 * Moves chat photo files to and from one S3 bucket, building a fresh client on each call from
 * fixed credentials and an optional endpoint setting. Downloads land at
 * FileUtils.getResizedImageLocationUrl(null) plus the key, so a key "channel/file" maps straight
 * into that channel's image folder. A listener wrapper holds back the completion event until the
 * file has been written.
 */
package com.mideno.mideno.utils.manager;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.event.ProgressEvent;
import com.amazonaws.event.ProgressListener;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.mideno.mideno.utils.FileUtils;

import java.io.File;

/**
 * Photo attachments travel through one S3 bucket, keyed by the attachment url of their message
 * ("<channel>/<file>"); the local copy lives at the same path under
 * FileUtils.getResizedImageLocationUrl(null). All calls block, so they run off the main thread.
 */
public class AmazonS3ClientManager {

    private static final String ACCESS_KEY = "AWS_ACCESS_KEY";
    private static final String SECRET_KEY = "AWS_SECRET_KEY";
    private static final String BUCKET_NAME = "mideno-chat-images";

    /**
     * Setting with the endpoint URL of an S3-compatible server, addressed path-style; unset, the
     * SDK's own S3 endpoint is used.
     */
    private static final String ENDPOINT_PROPERTY = "mideno.s3.endpoint";

    private static AmazonS3Client getClient() {
        // A new client is built on every call, so the endpoint property is read each time and a
        // change takes effect with the next transfer.
        AmazonS3Client client = new AmazonS3Client(new BasicAWSCredentials(ACCESS_KEY, SECRET_KEY));
        String endpoint = System.getProperty(ENDPOINT_PROPERTY);
        if (endpoint != null) {
            client.setEndpoint(endpoint);
            // Path-style access puts the bucket name in the URL path instead of the host name,
            // which servers without per-bucket host names need.
            client.setS3ClientOptions(new S3ClientOptions().withPathStyleAccess(true));
        }
        return client;
    }

    public static void uploadFileToS3(String s3Key, String localPath) throws Exception {
        getClient().putObject(BUCKET_NAME, s3Key, new File(localPath));
    }

    /**
     * Downloads the object to its local path. The listener gets the SDK's transfer events, and
     * COMPLETED only once the file is written and closed.
     */
    public static void downloadFileFromS3(String s3Key, final ProgressListener progressListener) throws Exception {
        // Example: the key "abc/IMG_1.jpg" becomes root + app dir + "Images/abc/IMG_1.jpg".
        File file = new File(FileUtils.getResizedImageLocationUrl(null) + s3Key);
        // getObject writes straight to this file, so the channel folder must exist first.
        file.getParentFile().mkdirs();

        GetObjectRequest request = new GetObjectRequest(BUCKET_NAME, s3Key);
        request.setGeneralProgressListener(new ProgressListener() {
            @Override
            public void progressChanged(ProgressEvent progressEvent) {
                // The SDK's own completed event is dropped here and sent again after getObject
                // returns, once the file is on disk.
                if (progressEvent.getEventCode() != ProgressEvent.COMPLETED_EVENT_CODE) {
                    progressListener.progressChanged(progressEvent);
                }
            }
        });
        getClient().getObject(request, file);
        // Reached only when getObject did not throw, so a failed download never reports
        // completion. The byte count is 0 because this event carries no transfer amount.
        progressListener.progressChanged(new ProgressEvent(ProgressEvent.COMPLETED_EVENT_CODE, 0));
    }

    public static void deleteFileFromS3(String s3Key) throws Exception {
        getClient().deleteObject(BUCKET_NAME, s3Key);
    }
}
