package me.welvilix.newgirl;

import java.lang.reflect.Method;
import java.util.Map;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric's runner with the local server's classes left outside its sandboxes (one a configuration), so that one
 * server and its data serve every test of the JVM.
 */
public class AppTestRunner extends RobolectricTestRunner {

	public AppTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("me.welvilix.server").build();
	}

	/**
	 * Waits (at most 20 s) for the background work that the test's screens started, such as the main menu's update
	 * check or a catalog load, before Robolectric resets the state: left running, it would clear the next test's
	 * catalog, store versions in its preferences or start its services. Timers that sleep between messages to their
	 * own screen (danmaku, loading view) are not waited for.
	 */
	@Override
	protected void afterTest(FrameworkMethod method, Method bootstrappedMethod) {
		long end = System.currentTimeMillis() + 20000;
		try {
			while (appWorkRuns() && System.currentTimeMillis() < end) Thread.sleep(20);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		super.afterTest(method, bootstrappedMethod);
	}

	/** Whether a thread other than this one runs the app's code and is not asleep. */
	private static boolean appWorkRuns() {
		for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
			if (t.getKey() == Thread.currentThread()) continue;
			boolean asleep = false;
			for (StackTraceElement f : t.getValue()) {
				String c = f.getClassName();
				if (c.equals("java.lang.Thread") && f.getMethodName().startsWith("sleep")) asleep = true;
				else if (c.startsWith("me.welvilix.") && !c.startsWith("me.welvilix.server.")) {
					if (!asleep) return true;
					break;
				}
			}
		}
		return false;
	}
}
