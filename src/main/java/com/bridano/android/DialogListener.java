/*
 * Routes dialog fragment callbacks (list item, positive, negative and cancel) to registered
 * DialogObserver objects. A dialog names its target through the "observerName" string in its
 * arguments. Each send method compares that name with onDialogGetObserverName of every registered
 * observer and calls each one that matches. It passes along the dialog's fragment tag, so the
 * observer can tell its dialogs apart. A dialog without arguments, or with an empty name, reaches
 * no observer.
 */
package com.bridano.android;

import android.app.DialogFragment;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DialogListener
{
    /**
     * Used as a set: every value is 0 and only the keys matter, so adding the same observer twice
     * keeps a single entry.
     */
    private Map<DialogObserver,Integer>	mObserverMap;
    
    public DialogListener()
    {
        mObserverMap = new HashMap<DialogObserver,Integer>();
    }
    
    public void addObserver(DialogObserver o)
    {
        mObserverMap.put(o, 0);
    }
    
    public void removeObserver(DialogObserver o)
    {
        mObserverMap.remove(o);
    }
    
    //---------------------------------------------------------------

    public void sendOnDialogListItemClick(DialogFragment dialog, int which)
    {
        String observerName = "";
        
        if (dialog.getArguments()!=null) observerName=dialog.getArguments().getString("observerName","");
        
        if (observerName.length()==0) return;
        
        Iterator<DialogObserver>  it = mObserverMap.keySet().iterator();
        
        while (it.hasNext())
        {
            DialogObserver o = it.next();
            
            // Matching is by name, not by identity, so several registered observers that share a
            // name all receive the call.
            if (observerName.equals(o.onDialogGetObserverName()))
            {
                o.onDialogListItemClick(dialog, dialog.getTag(), which);
            }
        }
    }
    
    public void sendOnDialogPositiveClick(DialogFragment dialog)
    {
        String observerName = "";
        
        if (dialog.getArguments()!=null) observerName=dialog.getArguments().getString("observerName","");
        
        if (observerName.length()==0) return;
        
        Iterator<DialogObserver>  it = mObserverMap.keySet().iterator();
        
        while (it.hasNext())
        {
            DialogObserver o = it.next();
            
            if (observerName.equals(o.onDialogGetObserverName()))
            {
                o.onDialogPositiveClick(dialog, dialog.getTag());
            }
        }
    }
    
    public void sendOnDialogNegativeClick(DialogFragment dialog)
    {
        String observerName = "";
        
        if (dialog.getArguments()!=null) observerName=dialog.getArguments().getString("observerName","");
        
        if (observerName.length()==0) return;
        
        Iterator<DialogObserver>  it = mObserverMap.keySet().iterator();
        
        while (it.hasNext())
        {
            DialogObserver o = it.next();
            
            if (observerName.equals(o.onDialogGetObserverName()))
            {
                o.onDialogNegativeClick(dialog, dialog.getTag());
            }
        }
    }
    
    public void sendOnDialogCancel(DialogFragment dialog)
    {
        String observerName = "";
        
        if (dialog.getArguments()!=null) observerName=dialog.getArguments().getString("observerName","");
        
        if (observerName.length()==0) return;
        
        Iterator<DialogObserver>  it = mObserverMap.keySet().iterator();
        
        while (it.hasNext())
        {
            DialogObserver o = it.next();
            
            if (observerName.equals(o.onDialogGetObserverName()))
            {
                o.onDialogCancel(dialog, dialog.getTag());
            }
        }
    }

}
