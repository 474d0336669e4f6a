package com.syvetro.app;

import android.app.Activity;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Maps an activity, view id and action to a command class. Commands are built by reflection, so
 * each needs a public (Activity, View, Action) constructor.
 */
public class CommandDispatcher {
	public static final String TAG = "CommandDispatcher";
	private static HashMap<Class<? extends Activity>, Byte> sContextCode = new HashMap<Class<? extends Activity>, Byte>();
	private static HashMap<Class<? extends Command>, ArrayList<Class<? extends Activity>>> sCommandContext = new HashMap<Class<? extends Command>, ArrayList<Class<? extends Activity>>>();
	private static SparseIntArray sSenderCode = new SparseIntArray();
	private static SparseArray<Class<? extends Command>> sCommands = new SparseArray<Class<? extends Command>>();

	/**
	 * 分发相应事件事件.
	 */
	@SuppressWarnings("unchecked")
	public static <Param> boolean dispatch(Activity context, View sender,
			Command.Action action, Param... params) {
		// The activity-specific binding is looked up first, so it wins over a global binding for
		// the same view and action.
		// An activity without a context code has only global bindings.
		Class<? extends Command<Param>> command = null;
		if (sContextCode.containsKey(context.getClass())) {
			int id = getCommandId(context.getClass(), sender.getId(), action,
					false);
			command = (Class<? extends Command<Param>>) sCommands.get(id);
		}
		if (command == null) {
			int id = getCommandId(context.getClass(), sender.getId(), action,
					true);
			command = (Class<? extends Command<Param>>) sCommands.get(id);
		}
		if (command == null) {
			return false;
		}
		try {
			Command<Param> cmd = command
					.getConstructor(Activity.class, View.class, Command.Action.class)
					.newInstance(context, sender, action);
			cmd.Execute(params);
			return true;
		} catch (NoSuchMethodException | InstantiationException | IllegalAccessException
				| InvocationTargetException e) {
			// Only a command that cannot be built is reported here; errors from its hooks reach
			// the caller.
			Log.e(TAG, e.getMessage() + "");
			Log.e(TAG, String.format(
					"can't find command.(Activity: %s, View: %s, Action: %s)",
					context.getClass().getName(), sender.getId(), action));
			return false;
		}
	}

	/**
	 * 添加上下文代码.
	 */
	public static void addContextCode(Class<? extends Activity> context,
			byte code) {
		if (!sContextCode.containsKey(context)) {
			sContextCode.put(context, code);
		} else {
			throw new RuntimeException("context already exists");
		}
	}

	/**
	 * 添加View代码.
	 */
	public static void addSenderCode(int sender, short code) {
		if (sSenderCode.indexOfKey(sender) < 0) {
			sSenderCode.put(sender, code);
		} else {
			throw new RuntimeException("sender already exists");
		}
	}

	/**
	 * 获取命令的上下文
	 */
	public static <Param> ArrayList<Class<? extends Activity>> getCommandContext(
			Class<? extends Command<Param>> command) {
		return sCommandContext.get(command);
	}

	/**
	 * 绑定命令.
	 */
	public static <Param> void bindCommand(
			Class<? extends Activity> context,
			int sender,
			Command.Action action,
			Class<? extends Command<Param>> command) {
		try {
			Global global = command.getAnnotation(Global.class);
			// Global commands take context code 0 and are not listed in sCommandContext.
			int id = getCommandId(context, sender, action, global != null);
			sCommands.put(id, command);
			if (global == null) {
				ArrayList<Class<? extends Activity>> activities = sCommandContext
						.get(command);
				if (activities == null) {
					activities = new ArrayList<Class<? extends Activity>>();
					sCommandContext.put(command,activities);
				}
				activities.add(context);
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage() + "");
			throw new RuntimeException(e);
		}
	}

	private static int getCommandId(Class<? extends Activity> context,
			int sender, Command.Action action, boolean isGlobal) {
		// Unless the lookup is global, the activity must be registered through addContextCode, or
		// unboxing null throws. A context registered with code 0 shares ids with global bindings.
		int contextId = isGlobal ? 0 : sContextCode.get(context);
		// A view with no registered code gets sender code 0.
		int senderId = sSenderCode.get(sender) & 0xffff;
		int actionId = action.ordinal() & 0xff;
		// The context code sits in the top byte, the 16-bit sender code in the two bytes below it,
		// and the action ordinal in the low byte. For example, context 2, sender 3 and Tap give
		// 0x02000300.
		return (contextId << 24) + (senderId << 8) + actionId;
	}
}
