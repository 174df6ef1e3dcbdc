/*
 * A non-reentrant binary lock built on the object's monitor: inuse marks ownership, Wait takes it
 * and blocks while it is held, and Signal clears it and wakes one waiter. Any thread may call
 * Signal, not only the holder.
 */
package com.telnobex;

public class ZMutex
{
    protected boolean inuse = false;

    public void Wait()
    {
        // A thread whose interrupt flag is already set returns without taking the lock, and this
        // check clears the flag.
        if(Thread.interrupted() == false)
        {
            synchronized(this)
            {
                try {
            	    for(;;)
	            {
                        if (inuse)
                            wait();
                        else
                        {
                            inuse = true;
                            return;
                        }
                    }
                } catch (InterruptedException ex) { 
                // Passes the wakeup on to another waiter, since this thread leaves without the
                // lock.
                notify();
                    System.out.println("Mutex::Wait() exception: " + ex.getMessage());
                }
            }
        }
    }

    public synchronized void Signal()
    {
        inuse = false;
        notify();
    }
    
    // return false if timeout
    public boolean Wait(long msecs)
    {
        long waittime, start;
        if(Thread.interrupted() == false)
        {
            synchronized(this)
            {
                // When the lock is held and msecs is zero or negative, this returns false at once.
                if(!inuse)
                {
                    inuse = true;
                    return true;
                } else if(msecs > 0) {
                    waittime = msecs;
                    start = System.currentTimeMillis();
                    try {
                        for(;;)
                        {
                            wait(waittime);
                            if(!inuse)
                            {
                                inuse = true;
                                return true;
                            } else {
                                // Remaining time is measured from the first wait, so wakeups do
                                // not extend the total: with msecs 100 and a wakeup at 30 ms, the
                                // next wait is 70 ms.
                                waittime = msecs - (System.currentTimeMillis() - start);
                                if(waittime <= 0) {
                                    return false;
                                }
                            }
                        }
                    } catch(InterruptedException ex) {
                        notify();
                        System.out.println("Mutex::Wait(" + msecs + ") exception: " + ex.getMessage());
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
