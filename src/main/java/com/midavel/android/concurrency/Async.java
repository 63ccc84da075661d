/*
 * Runs a user action on an executor while its optional before and after steps and exception
 * callback run through an Android Handler, by default the main thread. Task is configured fluently
 * with before, action, after and onException, then started by execute. The before step runs on the
 * handler and, only if it completes, submits the action. The action's outcome posts after and then
 * onException to the handler. Tasks built without an explicit executor share one static
 * single-thread queue.
 */
package com.midavel.android.concurrency;

import android.os.Handler;
import android.os.Looper;

import com.midavel.android.functional.Fn;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Async{
    /**
     * Shared by default-constructed Tasks, so their actions run one at a time in submission order.
     */
    private static final ExecutorService taskQueue = Executors.newSingleThreadExecutor();

    public static class Task{
        private final Handler handler;
        private final ExecutorService executorService;
        private Runnable
                beforeAction = null,
                action = null,
                afterAction = null;
        private Fn.VoidUnary<Throwable> onException = null;

        public Task(Handler handler, ExecutorService executorService){
            this.handler = handler;
            this.executorService = executorService;
        }

        public Task(){
            this(new Handler(Looper.getMainLooper()));
        }

        public Task(Handler handler){
            this(handler, taskQueue);
        }

        public Task(ExecutorService executorService){
            this(new Handler(Looper.getMainLooper()), executorService);
        }

        public Task before(Runnable action){
            beforeAction = action;
            return this;
        }

        public Task action(Runnable action){
            this.action = action;
            return this;
        }

        public Task after(Runnable action){
            afterAction = action;
            return this;
        }

        public Task onException(Fn.VoidUnary<Throwable> action){
            onException = action;
            return this;
        }


        /**
         * Posts the action to the handler; anything it throws goes to onException through a second
         * post, or is dropped if none is set.
         */
        protected void postWithErrorHandling(Runnable action){
            synchronized(handler){
                handler.post(
                        () -> {
                            try {
                                action.run();
                            }  catch (Throwable e){
                                if(onException != null)
                                    handler.post(() -> onException.apply(e));
                            }
                        }
                );
            }
        }

        /**
         * Throws at once if no action was set.
         */
        public void execute(){
            if(action == null)
                throw new IllegalStateException("action is not set");
            if(beforeAction != null)
                postWithErrorHandling(
                        () -> {
                            beforeAction.run();
                            // doAction is inside the wrapped runnable, so if the before step
                            // throws, the action and after step never run.
                            doAction();
                        }
                );
            else
                doAction();
        }

        private void doAction(){
            synchronized(executorService){
                executorService.submit(
                        () -> {
                            try{
                                action.run();
                                // After runs whether the action succeeded or threw. On failure it
                                // is posted before onException, so the handler runs it first.
                                if(afterAction != null)
                                    postWithErrorHandling(afterAction);
                            } catch(Throwable e){
                                e.printStackTrace();
                                if(afterAction != null)
                                    postWithErrorHandling(afterAction);
                                if(onException != null)
                                    handler.post(() -> onException.apply(e));
                            }
                        }
                );
            }
        }
    }
}
