/*
 * Runs b_2 tasks one at a time, in the order they are enqueued. enqueue hands this queue to task.a
 * and starts the head task whenever none is current. The callback a(b_2) clears the current task
 * and starts the next one. Each task is started by passing the single-thread executor to its a
 * method.
 */
package com.iab.omid.library.unity3d.walking.async;

import java.util.ArrayDeque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AsyncTaskQueue implements b_2.a_2
{
    private final ArrayDeque pendingTasks;
    private b_2 currentTask;
    private final BlockingQueue workQueue;
    private final ThreadPoolExecutor executor;

    public AsyncTaskQueue()
    {
        super();
        this.pendingTasks = new ArrayDeque();
        this.currentTask = null;
        this.workQueue = new LinkedBlockingQueue();
        // Has one worker and an unbounded queue. Keep-alive applies only to threads above the core
        // size, so the single thread is not timed out.
        this.executor = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, this.workQueue);
    }

    public void enqueue(b_2 task)
    {
        task.a(((b_2.a_2)this));
        this.pendingTasks.add(task);
        // A non-null currentTask means a task is outstanding, so the new task waits in
        // pendingTasks.
        if(this.currentTask == null) {
            this.runNextTask();
        }
    }

    private void runNextTask()
    {
        // poll returns null when the queue is empty, which leaves currentTask null so the next
        // enqueue starts at once.
        this.currentTask = ((b_2)this.pendingTasks.poll());
        if(this.currentTask != null) {
            this.currentTask.a(this.executor);
        }
    }

    @Override
    public void a(b_2 task)
    {
        // Ignores which task is passed and always moves on to the next pending one.
        this.currentTask = null;
        this.runNextTask();
    }
}
