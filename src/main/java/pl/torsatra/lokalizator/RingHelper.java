/*
 * Sounds the default alarm tone for 12 seconds and runs a short vibration pattern, with both
 * started on the main thread through one shared Handler.
 */
package pl.torsatra.lokalizator;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;

final class RingHelper {
    private static final Handler MAIN=new Handler(Looper.getMainLooper());
    static void ring(Context c){
        // The application context lets the posted work and the delayed stop outlive the caller
        // without holding it.
        Context app=c.getApplicationContext();
        MAIN.post(()->{
            try{ Uri tone=RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM); Ringtone r=RingtoneManager.getRingtone(app,tone);
                // The sound and the vibration each have their own try block, so a failure to play
                // the tone does not prevent the vibration.
                if(r!=null){ r.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()); r.play(); MAIN.postDelayed(r::stop,12000);} }catch(Exception ignored){}
            // Five 500 ms pulses separated by 250 ms pauses, about 3.5 seconds in total. A repeat
            // index of -1 plays the pattern once.
            try{ Vibrator v=(Vibrator)app.getSystemService(Context.VIBRATOR_SERVICE); if(v!=null&&v.hasVibrator()){ long[] pattern={0,500,250,500,250,500,250,500,250,500}; v.vibrate(VibrationEffect.createWaveform(pattern,-1));} }catch(Exception ignored){}
        });
    }
}
