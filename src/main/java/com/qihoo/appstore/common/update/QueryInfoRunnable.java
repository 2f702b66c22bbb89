/*
 * Passes a finished query's results to the engine while the request still has a callback, then
 * clears that callback so the request is answered only once.
 */
package com.qihoo.appstore.common.update;

class QueryInfoRunnable implements Runnable {
    final QueryInfoTask task;

    QueryInfoRunnable(QueryInfoTask queryInfoTask) {
        this.task = queryInfoTask;
    }

    @Override
    public void run() {
        if (this.task.engine.hasCallback(this.task.request)) {
            this.task.engine.onQueryResult(this.task.request, this.task.results);
            this.task.request.callback = null;
        }
    }
}
