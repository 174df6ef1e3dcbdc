/*
 * Paces a loop to a fixed period in microseconds: Delay sleeps out whatever remains of
 * DelayInterval since the previous call, and a late call adds its overrun to lag, which later
 * sleeps are shortened to repay.
 */
package com.telnobex;

public class ZAdaptiveDelay
{
    public ZTime time;
    public long  lag;
    
    public ZAdaptiveDelay()
    {
        time = new ZTime();
        lag = 0;
    }
    
    public void Delay(long DelayInterval)
    {
        ZTime curtime = new ZTime();
        long delay_usecs = DelayInterval - (curtime.GetTimestamp() - time.GetTimestamp());
        if(delay_usecs > 0) {
            if(lag > 0) {
                // For example, 15000 left with lag 3000 sleeps 12 ms and clears lag.
                if(lag <= delay_usecs) {
                    time.ReNew();
                    time.plus(delay_usecs - lag);
                    ZThread.Sleep((int)((delay_usecs - lag) / 1000));
                    lag = 0;
                } else {
                    lag -= delay_usecs;
                    time.ReNew();
                }
            } else {
                // no lag
                time.ReNew();
                time.plus(delay_usecs);
                ZThread.Sleep((int)(delay_usecs / 1000));
            }
        } else {
            lag += -delay_usecs;
            time.ReNew();
        }
    }
}
