// Stand-in for the AWS SDK for Android (aws-android-sdk-kinesis): KinesisRecorder keeps records
// in its directory until they are submitted. Amazon Kinesis is not reachable here, so
// submitAllRecords fails as it does offline and the records stay on disk.
package com.amazonaws.mobileconnectors.kinesis.kinesisrecorder;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Regions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class KinesisRecorder {
    private final File directory;

    public KinesisRecorder(File directory, Regions region, CognitoCachingCredentialsProvider provider) {
        this.directory = directory;
        directory.mkdirs();
    }

    /** Stores one record for the stream. */
    public void saveRecord(byte[] data, String streamName) {
        File file = new File(directory, streamName + "-" + System.nanoTime() + ".rec");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        } catch (IOException e) {
            throw new AmazonClientException("record not saved: " + e.getMessage());
        }
    }

    /** Sends the stored records to Amazon Kinesis. */
    public void submitAllRecords() {
        throw new AmazonClientException("Amazon Kinesis is not reachable");
    }
}
