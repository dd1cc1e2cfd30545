package jp.telbevo.reader.worker;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.util.LogUtil2;
import jp.telbevo.reader.control.helper.LocalFileManager;

/**
 * Deletes the local files (contents and resume data) of the contents ids given under
 * {@link #KEY_CONTENTS_IDS}; the database upgrade to version 72 enqueues it for books whose
 * format is no longer supported.
 */
public class FileDeleteWorker extends Worker {

    public static final String KEY_CONTENTS_IDS = "KEY_CONTENTS_IDS";

    public FileDeleteWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        String[] ids = getInputData().getStringArray(KEY_CONTENTS_IDS);
        if (ids == null) {
            return Result.success();
        }
        LocalFileManager files = LocalFileManager.getInstance(getApplicationContext());
        for (String id : ids) {
            try {
                files.removeContents(id);
                files.removeResumeFromAll(id);
            } catch (RuntimeException e) {
                LogUtil2.logException(e);
            }
        }
        return Result.success();
    }
}
