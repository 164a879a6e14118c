package com.weltaria.photo4nex.utils;

/**
 * Runs doTask for a WeakAsyncTask subclass and reports its progress to a listener: the one passed
 * in, or else the weak target if it implements INetworkAsyncTaskListener. beforeAsync, doTask and
 * endAsync run in that order, and an exception from any of them goes to the listener's
 * handException and then to the overridable handException hook.
 */
public abstract class NetworkWeakAsyncTask<Params, Progress, Result, WeakTarget> extends WeakAsyncTask<Params, Progress, Result, WeakTarget> {
	
	private INetworkAsyncTaskListener listener;

	public NetworkWeakAsyncTask(WeakTarget target) {
		super(target);
	}
	
	public NetworkWeakAsyncTask(WeakTarget target, INetworkAsyncTaskListener listener){
		super(target);
		this.listener = listener;
	}

	@Override
	protected Result doInBackground(WeakTarget weaktarget,Params... params) {
		INetworkAsyncTaskListener exceptionTarget = null;
		if (listener!=null){
			exceptionTarget = listener;
		}
		else if (weaktarget instanceof INetworkAsyncTaskListener){
			exceptionTarget = (INetworkAsyncTaskListener)weaktarget;
		}
		
		try {
			
			if (exceptionTarget!=null) exceptionTarget.beforeAsync();
			Result result = doTask(weaktarget, params);
			if (exceptionTarget!=null) exceptionTarget.endAsync(result);
		} catch (Exception e) {
			// Exceptions are always caught. The listener, if any, hears of them, then the
			// handException hook and the log.
			if (exceptionTarget!=null) {
		        exceptionTarget.handException(e,params);
		    }
			handException(weaktarget, e);
			e.printStackTrace();
		}
		// Returns null on every path, so the task's result reaches code only through endAsync. An
		// exception thrown by endAsync itself also lands in handException.
		return null;
	}
	
	protected abstract Result doTask(WeakTarget weaktarget,Object... params);
	
	protected void handException(WeakTarget weaktarget,Exception e){
		return;
	}

}
