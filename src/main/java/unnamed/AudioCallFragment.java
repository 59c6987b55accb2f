/*
 * Shows the audio-call screen with an animated "call in progress" icon that is visible only while
 * some call is outgoing. onResume refreshes call status through InCallActivity, cancels any
 * earlier GraphicChanger and starts a new one. A GraphicChanger sleeps in the background until the
 * static resumed flag is set, consumes it, and then on the main thread calls changeStateIcon and
 * starts a successor while a current, unpaused call exists. The successor waits for the next
 * onResume. iconState and firstResume keep changeStateIcon from repeating the same icon change.
 * onPause ends the chain, and onDestroyView clears the view tree.
 */
package unnamed;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.welsanor.hkbu.R;

import org.linphone.InCallActivity;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;

public class AudioCallFragment extends Fragment{

    /**
     * Set in onAttach and used in onStart and onResume to refresh the call status.
     */
    private InCallActivity callActivity;
    private View rootView;
    /**
     * The task currently in the chain. It is null after onPause or onDestroyView, which makes a
     * pending onPostExecute stop instead of starting a successor.
     */
    AudioCallFragment.GraphicChanger graphicChangerTask;
    public ImageView callInProgressIcon;
    /**
     * Forces the next changeStateIcon call to apply its change even if iconState already matches.
     */
    public boolean firstResume = true;
    /**
     * 0 before any change, 1 after the icon was shown, 2 after it was hidden.
     */
    public int iconState = 0;
    /**
     * Shared by all instances: set in onResume(), then consumed and reset by the GraphicChanger whose
     * wait it ends.
     */
    public static boolean resumed;


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the reference stops any in-flight task's onPostExecute from scheduling another
        // one.
        graphicChangerTask = null;
        // Detaching drawable callbacks and removing children lets the discarded views release
        // their drawables.
        unbindViews(rootView);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.audio, container, false);
        callInProgressIcon = (ImageView) rootView.findViewById(R.id.call_in_progress);
        callInProgressIcon.setVisibility(View.GONE);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (callActivity != null)
            callActivity.refreshCallStatus();

        FileLog.log("I'm in audiocall fragment onresume","ok");

        // Keeps at most one task from this fragment waiting; cancel(true) also interrupts its
        // sleep.
        if(graphicChangerTask!=null)
            graphicChangerTask.cancel(true);

        // Set before the task starts, so the new task leaves its wait after a single one-second
        // sleep. The icon therefore updates about one second after resuming.
        resumed = true;
        firstResume = true;

        graphicChangerTask =  new AudioCallFragment.GraphicChanger();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            graphicChangerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            graphicChangerTask.execute();
    }

    public void changeStateIcon(){
        try {
            FileLog.log("I'm in audiocall changeStateIcon","ok");

            // With no core, nothing changes and iconState stays as it was.
            LinphoneCore lc = LinphoneManager.getCore();
            if(lc!=null){
                LinphoneCall[] calls = lc.getCalls();

                DisplayMetrics metrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

                boolean lowResolutionParamsNeeded = false;
                if ( metrics.heightPixels>400 || metrics.heightPixels>600 || metrics.heightPixels<800) {
                    lowResolutionParamsNeeded = true;
                }

                boolean isOutGoingCall = false;
                // A call counts as outgoing if it is in any of the four outgoing states; the loop
                // stops at the first match.
                for(int i=0;i<calls.length;i++){
                    if(calls[i].getState() == LinphoneCall.State.OutgoingProgress ||
                            calls[i].getState() == LinphoneCall.State.OutgoingInit ||
                            calls[i].getState() == LinphoneCall.State.OutgoingRinging ||
                            calls[i].getState() == LinphoneCall.State.OutgoingEarlyMedia){
                        isOutGoingCall = true;
                        break;
                    }
                }

                if(isOutGoingCall){
                    // For example, when iconState is 1 and the call is still outgoing, later calls
                    // return here without restarting the animation; only the first call after a
                    // resume redraws.
                    if(firstResume) {
                        firstResume = false;
                    }else{
                        if(iconState == 1){
                            return;
                        }
                    }

                    Drawable drawable = getResources().getDrawable(R.drawable.call_in_progress);
                    callInProgressIcon.setImageDrawable(drawable);
                    callInProgressIcon.setVisibility(View.VISIBLE);
                    ((android.graphics.drawable.AnimationDrawable) drawable).start();

                    iconState = 1;
                }else{
                    if(firstResume) {
                        firstResume = false;
                    }else{
                        if(iconState == 2){
                            return;
                        }
                    }

                    callInProgressIcon.setVisibility(View.GONE);
                    iconState = 2;
                }
            }

        }catch (Throwable e){
            // Joins the stack frames, one per line, into a single log message.
            String msg = "";
            for(StackTraceElement ste : e.getStackTrace()) {
                msg = msg + ste.toString() + "\n";
            }
            FileLog.log(e.getClass().toString(), msg);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        callActivity = (InCallActivity) activity;
        if (callActivity != null) {
            callActivity.bindAudioCallFragment(this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (callActivity != null)
            callActivity.refreshCallStatus();
    }

    @Override
    public void onPause() {
        super.onPause();

        // graphicChangerTask is created in onResume, which comes before onPause.
        graphicChangerTask.cancel(true);
        graphicChangerTask = null;
    }

    /**
     * Recursive: each view's background callback is cleared first, and then a ViewGroup's children
     * are handled before being removed.
     */
    private void unbindViews(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
                unbindViews(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }


    /**
     * One link of the polling chain: a background wait on resumed, then a main-thread icon update
     * and possibly a successor.
     */
    class GraphicChanger extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            FileLog.log("I'm in graphicChanger doInBackground","ok");
            // Sleeps in one-second steps until resumed is true. It leaves early when cancelled,
            // or when graphicChangerTask and getActivity() are both null.
            if(getActivity()!=null) {
                // wait until the fragment is resumed again
                do {
                    if (isCancelled() || (graphicChangerTask == null && getActivity()==null))
                        return null;
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException e) {
                        FileLog.log("Exception caught while sleeping in async task", "ok");
                    }
                } while (!resumed);
                // A cancelled task leaves the flag to the task that replaced it.
                if (isCancelled())
                    return null;
                resumed = false;
            }
            return null;
        }

        @Override
        public void onPostExecute(Void voids) {
            if(getActivity()!=null) {
                LinphoneCore lc = LinphoneManager.getCore();
                try {
                    // Only a log line: lc or the current call may be null here, so any Throwable
                    // is ignored.
                    FileLog.log("graphicChangerOnPostExecute", "ok - lc.getCurrentCall().getState() is " + lc.getCurrentCall().getState());
                }catch (Throwable e){

                }
                // The chain continues only while a current call exists and is not paused, pausing
                // or paused by the remote side. Otherwise it stops until onResume() starts it again.
                if (lc != null && graphicChangerTask != null && !graphicChangerTask.isCancelled()
                        && lc.getCurrentCall() != null
                        && lc.getCurrentCall().getState() != LinphoneCall.State.Paused
                        && lc.getCurrentCall().getState() != LinphoneCall.State.Pausing
                        && lc.getCurrentCall().getState() != LinphoneCall.State.PausedByRemote) {
                    // Runs on the main thread because onPostExecute does, so changeStateIcon may
                    // touch views.
                    changeStateIcon();

                    // The successor finds resumed already reset, so it waits until the next
                    // onResume sets it.
                    graphicChangerTask = new AudioCallFragment.GraphicChanger();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                        graphicChangerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    else
                        graphicChangerTask.execute();
                }
            }
        }
    }
}
