// Stand-in for the AWS SDK for Android (com.amazonaws:aws-android-sdk-core): the exception the
// SDK throws when a service can't be reached.
package com.amazonaws;

public class AmazonClientException extends RuntimeException {
    public AmazonClientException(String message) {
        super(message);
    }
}
