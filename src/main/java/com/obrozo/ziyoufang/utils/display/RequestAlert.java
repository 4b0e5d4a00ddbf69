/*
 * Shows request-failure messages for an activity: ordinary messages appear as a toast, and a
 * message matching the please_re_login string appears as an alert whose click starts login.
 * Instances come only from the nested Pool, a static map holding one RequestAlert per Activity.
 * getRequestAlert creates entries on demand and drops entries of finishing activities. release
 * removes the instance from the map and nulls its activity, so the instance must not be used
 * afterwards.
 */
package com.obrozo.ziyoufang.utils.display;

import android.app.Activity;
import android.view.View;

import com.obrozo.ziyoufang.R;
import com.obrozo.ziyoufang.utils.net.ErrorInfo;

import java.util.HashMap;
import java.util.Iterator;

public class RequestAlert {
    private Activity activity;

    public void toast(int resId)
    {
        toast(getString(resId));
    }

    public void toast(String msg)
    {
        ActivityUITool.makeToast(activity,msg);
    }

    /**
     * Dispatches on runtime type: ErrorInfo is passed on through getErrorInfo(), Integer is
     * treated as a string resource id, and anything else as its toString text. A null reason is
     * ignored.
     */
    public void requestFail(Object reason)
    {
        if (reason!=null)
        {
            if (reason instanceof ErrorInfo)
                requestFail(((ErrorInfo) reason).getErrorInfo());
            else if(reason instanceof Integer)
                requestFail(((Integer) reason).intValue());
            else
                requestFail(reason.toString());
        }
    }

    /**
     * Only the please_re_login id gets the login dialog; any other id is shown as a toast.
     */
    public void requestFail(int reason)
    {
        if (reason == R.string.please_re_login) {
            alert(getString(reason), true);
        }else
        {
            toast(reason);
        }
    }

    /**
     * Compares against the localized please_re_login text, so any message with exactly that
     * wording triggers the login dialog. A null reason compares false and takes the toast branch.
     */
    public void requestFail(String reason)
    {
        if (getString(R.string.please_re_login).equals(reason)) {
            alert(reason, true);
        }
        else {
            toast(reason);
        }
    }

    /*alert without listener
    * if reason is "please_re_login" ,listener will be launched.*/
    public void alert(int reason)
    {
        if (reason == R.string.please_re_login) {
            alert(getString(reason), true);
        } else {
            alert(getString(reason), false);
        }
    }

    /**
     * Uses the same text match as requestFail(String), but a non-login message becomes a dialog
     * rather than a toast.
     */
    public void alert(String reason)
    {

        if (getString(R.string.please_re_login).equals(reason))
        {
            alert(reason,true);
        }
        else
            alert(reason, false);
    }

    /**
     * getString and the login click handler both dereference activity, so no other method may be
     * called after this.
     */
    public void release()
    {
        Pool.clear(activity);
        activity =null;
    }

    /**
     * Private so that instances are made only by Pool.createInstance, giving at most one per
     * activity.
     */
    private RequestAlert(Activity activity)
    {
        this.activity = activity;
    }

    private void alert(String reason,boolean listener)
    {
        // When listener is false, null is passed as the click listener.
        View.OnClickListener onclickListener = null;
        if (listener)
        {
            onclickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityUITool.startLogin(activity);
                }
            };
        }
        ActivityUITool.appearNppAlert(activity,null,reason,null,onclickListener);
    }
    private String getString(int resId)
    {
        return activity.getString(resId);
    }

    /**
     * Holds strong references to activities until release, clear or check removes them.
     */
    public static class Pool{

        private static HashMap<Activity,RequestAlert> pool;

        /**
         * Returns null for a finishing activity without touching the map. Otherwise it lazily
         * creates the map and the entry, then check() purges finishing activities before the
         * lookup; the current activity is not finishing, so its entry survives.
         */
        public static RequestAlert getRequestAlert(Activity activity)
        {
            if (activity.isFinishing())
            {
                return null;
            }
            if (pool==null)
            {
                pool = new HashMap<Activity, RequestAlert>();
                createInstance(activity);
            }else if (!pool.containsKey(activity))
            {
                createInstance(activity);
            }
            check();
            return pool.get(activity);
        }

        /**
         * Also drops the map itself; the next getRequestAlert recreates it.
         */
        public static void clear()
        {
            if (pool!=null)
                pool.clear();
            pool = null;
        }

        public static void clear(Activity activity)
        {
            if (pool!=null && pool.containsKey(activity))
                pool.remove(activity);
        }

        private static void createInstance(Activity activity)
        {
            pool.put(activity,new RequestAlert(activity));
        }
        private static void check()
        {
            Iterator<Activity> activityIter = pool.keySet().iterator();
            while(activityIter.hasNext())
            {
                Activity activity = activityIter.next();
                if (activity.isFinishing())
                {
                    // Removing through the iterator lets the map change during traversal without a
                    // ConcurrentModificationException.
                    activityIter.remove();
                    pool.remove(activity);
                }
            }
        }
    }

}
