/*
 * Runs a background count from 0 to 100, pausing 50 ms per step (about 5 seconds over 101 steps),
 * with each step shown in a ProgressDialogFragment tagged "task_progress". Dialog updates and
 * dismissal are skipped after detachActivity clears the activity. When the count finishes, the
 * task removes itself from TaskHelper under "task".
 */
package de.seltatec.android.view.common;

import android.os.AsyncTask;

import androidx.fragment.app.FragmentActivity;

public class Task extends AsyncTask<Void, Integer, Void> {

    private ProgressDialogFragment progressDialog;

    private FragmentActivity activity;

    public Task(FragmentActivity activity) {
        this.activity = activity;
    }

    public void detachActivity() {
        this.activity = null;
    }
    @Override
    protected void onPreExecute() {
        super.onPreExecute();


        progressDialog = new ProgressDialogFragment.Builder().setMessage("Working...").build();
        // The activity is used here without a null check, so it must still be attached when the
        // task is executed.
        progressDialog.show(activity.getSupportFragmentManager(), "task_progress");



    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            for (int i = 0; i <= 100; i++) {
                publishProgress(i);
                Thread.sleep(50);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        if (activity != null) {
            progressDialog.dismissDialog(activity.getSupportFragmentManager());
        }
        // This runs even when the activity was detached, so the task is always unregistered.
        TaskHelper.getInstance().removeTask("task");

    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        if (activity != null) {
            progressDialog.updateProgress(activity.getSupportFragmentManager(), values[0]);
        }
    }
}
