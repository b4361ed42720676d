package com.caldavio.SHDA.carinsurancequotesonline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths in the background and reports on the main thread whether every one of
 * them is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteCallback {

        void onComplete(boolean ok);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {

        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {

        boolean ok = true;
        for (String path : paths)
            ok &= new File(path).delete();
        return ok;
    }

    @Override
    protected void onPostExecute(Boolean ok) {

        if (callback != null)
            callback.onComplete(ok);
    }
}
