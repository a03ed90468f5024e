/*
 * Run with execute(paths...): the paths are deleted on AsyncTask's background thread, and the
 * combined result goes to the callback on the main thread. A null callback simply drops the
 * result.
 */
package com.welletec.biblia.nvi.emportugues;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths off the main thread and reports on the main thread whether
 * every one of them is gone.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteCallback
    {
        void onDeleted(boolean deleted);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        boolean deleted = true;
        for (String path : paths) {
            final File f = new File(path);
            // A path that does not exist counts as deleted, so the result is false only when a
            // file exists and delete() fails. The loop still tries every later path. No paths at
            // all gives true.
            if (f.exists() && !f.delete()) {
                deleted = false;
            }
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted)
    {
        if (callback != null) {
            callback.onDeleted(deleted);
        }
    }
}
