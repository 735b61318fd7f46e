// Stands for the Facebook Android SDK 3.x (not served by any registry): a plain stand-in that lets the code run.
// No session ever opens here (sign-in services are not rebuilt), so nothing is posted.
package com.facebook;

import android.os.Bundle;

import java.io.File;
import java.io.FileNotFoundException;

public class Request {
    private final Bundle parameters = new Bundle();

    public interface Callback {
        void onCompleted(Response response);
    }

    public static Request newUploadPhotoRequest(Session session, File file, Callback callback) throws FileNotFoundException {
        if (!file.exists()) throw new FileNotFoundException(file.getPath());
        return new Request();
    }

    public Bundle getParameters() { return parameters; }

    public void executeAsync() { }
}
