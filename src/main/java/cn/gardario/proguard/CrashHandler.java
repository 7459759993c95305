/*
 * Installs a process-wide uncaught-exception handler that passes crashes to CrashReporter and then
 * to whatever handler was installed before it. The static enabled flag gates both installing and
 * reporting.
 */
package cn.gardario.proguard;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    /**
     * Captured when the instance is created inside install, so it holds the handler that was
     * current just before this one replaced it.
     */
    private Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    private static boolean enabled = false;
    
    static void setEnabled(boolean value) {
    	enabled = value;
    }

    private CrashHandler() {
    }

    /**
     * Does nothing unless setEnabled(true) was called first. Handlers are compared by class name,
     * so calling install twice does not wrap one CrashHandler in another.
     */
    public static void install() {
    	if (!enabled) {
    		return;
    	}
    	
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        if (handler != null && CrashHandler.class.getName()
                .equals(handler.getClass().getName())) {
            // Already registered. Don't do anything
            return;
        }
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
    	// Checked again here, so setting enabled back to false after install stops reporting but
    	// still lets the previous handler run.
    	if (enabled) {
    		CrashReporter.getInstance().handleUncaughtException(thread, ex);
    	}

        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }

}
