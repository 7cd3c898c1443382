/*
 * Makes Robolectric's test lifecycle set SystemClock to the host's current wall-clock time before
 * each test.
 */
package com.misania.tachl.tensiontamer;

import android.os.SystemClock;

import java.lang.reflect.Method;
import java.time.Instant;

import org.junit.runners.model.InitializationError;
import org.robolectric.DefaultTestLifecycle;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.TestLifecycle;

/**
 * Robolectric, with its clock (which the app reads, see robolectric.properties) started at the
 * present date before each test or start, so that sessions are dated today.
 */
public class HostClockRunner extends RobolectricTestRunner {

	public HostClockRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected Class<? extends TestLifecycle> getTestLifecycleClass() {
		return Today.class;
	}

	public static class Today extends DefaultTestLifecycle {
		@Override
		public void beforeTest(Method method) {
			// The clock is set before the default lifecycle's own beforeTest runs.
			SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
			super.beforeTest(method);
		}
	}
}
