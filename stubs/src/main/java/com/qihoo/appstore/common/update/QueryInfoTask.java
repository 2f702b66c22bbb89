package com.qihoo.appstore.common.update;

/**
 * Stand-in for the app-store SDK's query task (the SDK is not served by a registry). It would ask
 * the store for the package's update info; with no store to ask, the answer holds no update.
 */
class QueryInfoTask implements Runnable {
    final UpdateEngine engine;
    final UpdateRequest request;
    final Boolean[] results;

    QueryInfoTask(UpdateEngine engine, UpdateRequest request, Boolean[] results) {
        this.engine = engine;
        this.request = request;
        this.results = results;
    }

    @Override
    public void run() {
        request.infos.clear();
        engine.mainHandler.post(new QueryInfoRunnable(this));
    }
}
