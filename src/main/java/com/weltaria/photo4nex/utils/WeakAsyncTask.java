/*
 * An AsyncTask that holds its target through a WeakReference and forwards each lifecycle step to
 * an overload taking that target, only while it is still reachable. The final overrides look up
 * the target; subclasses implement doInBackground(target, params) and may override the
 * target-taking pre and post hooks. If the target has been collected, the step is skipped and the
 * background result is null.
 */
package com.weltaria.photo4nex.utils;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;

public abstract class WeakAsyncTask<Params, Progress, Result, WeakTarget>
        extends
        AsyncTask<Params, Progress, Result> {

    protected WeakReference<WeakTarget> mTarget;

    public WeakAsyncTask(WeakTarget target) {
        mTarget = new WeakReference<WeakTarget>(target);
    }

    @Override
    protected final void onPreExecute() {
        final WeakTarget target = mTarget.get();
        if (target != null) {
            this.onPreExecute(target);
        }
    }

    @Override
    protected final Result doInBackground(Params... params) {

        Result result = null;

        // The target is fetched again on each step because it can be collected between the
        // UI-thread and background steps.
        final WeakTarget target = mTarget.get();
        if (target != null) {
            result = this.doInBackground(target, params);
        }

        return result;
    }

    @Override
    protected final void onPostExecute(Result result) {
        final WeakTarget target = mTarget.get();
        if (target != null) {
            this.onPostExecute(target, result);
        }
    }

    protected void onPreExecute(WeakTarget target) {
    }

    protected void onPostExecute(WeakTarget target, Result result) {
    }

    protected abstract Result doInBackground(WeakTarget target, Params... params);

}
