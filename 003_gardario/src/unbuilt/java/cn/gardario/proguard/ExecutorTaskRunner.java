/*
 * Concrete executor task that hands its ExecutorService to the base class and reports a fixed
 * priority of zero.
 */
package cn.gardario.proguard;

import java.util.concurrent.ExecutorService;

public class ExecutorTaskRunner extends BaseExecutorTask{
    
    public ExecutorTaskRunner(ExecutorService service) {
        super(service);
    }

    @Override
    public int getPriority() {
        return 0;
    }

}
