/*
 * Handles uncaught exceptions by checking them against a list of rules. The first rule that
 * matches passes the exception to its callback and stops the search. When no rule matches, the
 * exception goes to the handler that was the default when this object was built.
 */
package sgt.o8app.main;

import android.text.TextUtils;

import java.util.ArrayList;

public class ExceptionDispatcher implements Thread.UncaughtExceptionHandler {
	private Thread.UncaughtExceptionHandler defaultHandler;
	private ArrayList<ExceptionRule> rules;

	public ExceptionDispatcher(ArrayList<ExceptionRule> rules) {
		// The previous default is read at construction, so the dispatcher must be created before
		// it is installed as the default handler.
		this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		this.rules = rules;
	}

	public void uncaughtException(Thread thread, Throwable exception) {
		boolean handled = false;
		for (ExceptionRule rule : rules) {
			if (rule.exceptionClass != null) {
				// Matching compares canonical class names exactly, so a subclass of the rule's
				// class does not match. A null or empty filter matches any message. A non-empty
				// filter needs a non-null message that contains it.
				if (TextUtils.equals(exception.getClass().getCanonicalName(), rule.exceptionClass.getCanonicalName()))
					if (!TextUtils.isEmpty(rule.messageFilter)) {
						if (exception.getMessage() != null && exception.getMessage().contains(rule.messageFilter)) {
							handled = true;
							if (rule.callback != null) {
								rule.callback.onException(exception);
							}
							break;
						}
					} else {
						handled = true;
						if (rule.callback != null) {
							rule.callback.onException(exception);
						}
						break;
					}

			}
		}

		// A matching rule with a null callback still counts as handled, so that exception never
		// reaches the saved handler.
		if (!handled) {
			defaultHandler.uncaughtException(thread, exception);
		}
	}

	public static class ExceptionRule {
		Class exceptionClass;
		String messageFilter;
		ExceptionCallback callback;

		public ExceptionRule(Class exceptionClass, String messageFilter, ExceptionCallback callback) {
			this.exceptionClass = exceptionClass;
			this.messageFilter = messageFilter;
			this.callback = callback;
		}
	}

	interface ExceptionCallback {
		void onException(Throwable exception);
	}
}
