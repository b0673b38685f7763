/*
 * Keeps a persisted daily job that runs UpdateManager.checkQuiet() while auto-updates are enabled,
 * which is the default. With auto-updates disabled, ensure() cancels the job and onStartJob()
 * declines to run.
 */
package pl.torsatra.lokalizator;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

import java.util.concurrent.TimeUnit;

public final class UpdateJobService extends JobService {
    private static final int ID=98765; private JobParameters active;
    static boolean isScheduled(Context c){JobScheduler s=(JobScheduler)c.getSystemService(Context.JOB_SCHEDULER_SERVICE);return s!=null&&s.getPendingJob(ID)!=null;}
    /**
     * An already pending job is left untouched, so calling ensure() repeatedly does not restart
     * the daily period.
     */
    static void ensure(Context c){JobScheduler s=(JobScheduler)c.getSystemService(Context.JOB_SCHEDULER_SERVICE);if(s==null)return;if(!Prefs.autoUpdates(c)){s.cancel(ID);return;}if(s.getPendingJob(ID)!=null)return;
        JobInfo j=new JobInfo.Builder(ID,new ComponentName(c,UpdateJobService.class)).setPersisted(true).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPeriodic(TimeUnit.DAYS.toMillis(1)).build();s.schedule(j);}
    /**
     * Returning true keeps the job open until the check's callback calls jobFinished(), and only
     * for the run stored in active.
     */
    @Override public boolean onStartJob(JobParameters params){if(!Prefs.autoUpdates(this))return false;active=params;UpdateManager.checkQuiet(this,()->{if(active==params){active=null;jobFinished(params,false);}});return true;}
    /**
     * Clearing active stops a late callback from finishing a run the system already stopped.
     */
    @Override public boolean onStopJob(JobParameters params){active=null;return false;}
}
