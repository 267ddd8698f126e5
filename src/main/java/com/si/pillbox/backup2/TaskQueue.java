/*
 * Runs queued tasks one at a time in FIFO order and reports progress to an optional listener.
 * start fixes the total from the queue size and runs the first task; each task receives the queue,
 * and the following task runs only when next is called again. Once next finds the queue empty it
 * reports total of total.
 */
package com.si.pillbox.backup2;

import java.util.LinkedList;
import java.util.Queue;

public class TaskQueue
{
    private Queue<Task> tasks = new LinkedList<>();
    private ProgressListener listener;
    private int completedCount;
    private int totalCount;

    private void notifyProgress( int position, int total )
    {
        if( listener!=null )
        {
            listener.onProgress( position, total );
        }
    }

    public void reset()
    {
        tasks.clear();
        totalCount = completedCount = 0;
        // Both values are zero here, so the listener sees 0 of 0.
        notifyProgress(totalCount, completedCount);
    }

    public void enqueue( Task task )
    {
        tasks.add( task );
    }

    public void setListener( ProgressListener listener )
    {
        this.listener = listener;
    }

    public void start()
    {
        totalCount = tasks.size();
        completedCount = 0;
        next();
    }

    public void next()
    {
        Task nextTask = tasks.poll();
        if( nextTask != null )
        {
            nextTask.run( this );
            // Reports the count before incrementing it, so with three tasks the first reports 0 of
            // 3, and completion comes from the empty-queue branch as 3 of 3.
            notifyProgress( completedCount++, totalCount );
        }
        else
        {
            notifyProgress( totalCount, totalCount );
        }
    }

    public interface ProgressListener
    {
        void onProgress( int position, int total );
    }

    public interface Task
    {
        void run( TaskQueue taskQueue );
    }
}
