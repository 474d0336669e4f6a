/*
 * Gives a command a fixed activity, view and action. Subclasses supply a name, a display name and
 * the execute hook. Execute runs the pre, execute and post hooks in that order, and skips the last
 * two when the pre hook returns false. Subclasses can record key-value details that callers read
 * through getCommandInfo.
 */
package com.syvetro.app;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;

import java.util.HashMap;

public abstract class Command<Param> {
	private Activity mContext;
	private View mSender;
	private Action mAction;
	private HashMap<String, String> mInfo;

	public Command(final Activity context, final View sender,
			final Action action) {
		this.mContext = context;
		this.mSender = sender;
		this.mAction = action;
		this.mInfo = new HashMap<String, String>();
	}

	/**
	 * 获取命令的类型
	 */
	public abstract String getName();

	/**
	 * 获取命令的描述
	 */
	public abstract String getDisplayName();

	/**
	 * Run before executing.
	 */
	protected boolean OnPreExecute(final Activity context, final View sender,
			final Action action, final Param... params) {
		// By default every command goes on to run.
		return true;
	}

	/**
	 * Run in executing.
	 */
	protected abstract void OnExecute(final Activity context,
			final View sender, final Action action, final Param... params);

	/**
	 * Run after executing.
	 */
	protected void OnPostExecute(final Activity context, final View sender,
			final Action action, final Param... params) {
	}

	protected final void Execute(final Param... params) {
		if (OnPreExecute(mContext, mSender, mAction, params)) {
			OnExecute(mContext, mSender, mAction, params);
			OnPostExecute(mContext, mSender, mAction, params);
		}
		// These are cleared whether or not the hooks ran, so the instance stops holding the
		// activity and view. A second call passes null for both.
		mContext = null;
		mSender = null;
	}

	protected final void addCommandInfo(final String key, final String value) {
		// A null or empty key is dropped without notice.
		if (!TextUtils.isEmpty(key)) {
			mInfo.put(key, value);
		}
	}

	public final HashMap<String, String> getCommandInfo() {
		return mInfo;
	}

	/**
	 * event types.
	 */
	public enum Action {
		Tap,
	}
}
