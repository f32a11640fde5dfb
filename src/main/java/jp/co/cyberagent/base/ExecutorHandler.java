/*
 * Runs library initialization and plugin tasks on a worker named BaseExecutor. startOnMainThread
 * runs BaseInitializer.initialize on the main looper thread. requestInitialize queues the
 * asynchronous part of initialization on the worker, and execute queues plugin tasks; onMessage
 * dispatches both by message code. destroy posts the network-monitor stop to the main thread and
 * then shuts the worker down.
 */
package jp.co.cyberagent.base;

class ExecutorHandler extends WorkerBase {
    private static final int MSG_INITIALIZE = -2;
    private static final int MSG_EXECUTE = 1;

    ExecutorHandler() {
        super("BaseExecutor", 1);
    }

    @Override
    void onMessage(int what, final Object arg) {
        // Message codes other than the two constants are ignored.
        switch (what) {
            case MSG_INITIALIZE:
                handleInitialize((Base) arg);
                break;
            case MSG_EXECUTE:
                handleTask((TaskMessage) arg);
                break;
        }
    }

    public void startOnMainThread(final Base base) {
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                BaseInitializer.initialize(base, ExecutorHandler.this);
            }
        };

        // On the main thread the task runs at once, so initialize finishes before this method
        // returns. From any other thread it is only queued and runs later.
        if (Base.MAIN_HANDLER.getLooper().getThread() == Thread.currentThread()) {
            task.run();
        } else {
            Base.MAIN_HANDLER.post(task);
        }
    }

    public void requestInitialize(Base base) {
        postMessage(MSG_INITIALIZE, base);
    }

    public void destroy(Base base) {
        Base.MAIN_HANDLER.post(new Runnable() {
            @Override
            public void run() {
                BaseInitializer.stopNetworkMonitor();
            }
        });
        shutdown();
    }

    private void handleInitialize(Base base) {
        BaseInitializer.initializeAsync(base);
    }

    public void execute(final Plugin plugin, final Object arg) {
        postMessage(MSG_EXECUTE, new TaskMessage(plugin, arg));
    }

    private void handleTask(TaskMessage message) {
        // A null message or a message without a plugin is dropped without calling anything.
        if (message == null || message.plugin == null) {
            return;
        }
        message.plugin.onExecuteTask(message.data);
    }

    private static class TaskMessage {
        final Plugin plugin;
        final Object data;

        TaskMessage(Plugin plugin, Object data) {
            this.plugin = plugin;
            this.data = data;
        }
    }
}
