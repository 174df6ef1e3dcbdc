/*
 * A thread base class whose worker does not run Main until Resume is called. The named constructor
 * starts the thread immediately, and run polls status every 100 ms. WaitForTermination sets
 * terminate, resumes a thread that may never have been resumed, and joins it, so Main must watch
 * terminate for the join to return.
 */
package com.telnobex;

public abstract class ZThread extends Thread
{
    public boolean terminate = false;
    public String  name      = "?";
    int            status    = 0;
    
    /**
     * This constructor does not call start.
     */
    public ZThread()
    {
        super();
        if(Debug.ON) {
            System.out.println("ZThread(" + name + ") created.");
        }
    }
    
    public ZThread(int Priority, String Name)
    {
        super(Name);
        
        setPriority(Priority);
        name = Name;
        status = 0;
        start();
        
        if(Debug.ON) {
            System.out.println("ZThread(" + name + ") created, prio = " + Priority);
        }
    }
    
    @Override
    public void run()
    {
        // wait until Resume() is called
        while(status == 0)
        {
            Sleep(100);
        }
        
        Main();
    }
    
    public static void Sleep(int S)
    {
        try {
            // An interruption is swallowed, leaving the thread's interrupt flag cleared.
            Thread.sleep(S);
        } catch(Throwable t) { ; }
    }
    
    public void Resume()
    {
        status = 1;
    }
    
    public boolean WaitForTermination()
    {
        terminate = true;
        Resume();
        try {
            join();
        } catch(Throwable t) {
            if(Debug.ON) {
                System.out.println("ZThread::WaitForTermination(" + name + ") exception: " + t.getMessage());
            }
            return false;
        }
        return true;
    }
    
    // virtual
    public abstract void Main();
}
