package app.ui.popup;

import android.app.Activity;
import android.widget.Toast;

import com.solsatra.android.core.ActivityHolder;

/** Shows a short message as a Toast on the UI thread; it may be built on any thread. */
public class MessagePopup
{
    public MessagePopup(final String text)
    {
        final Activity activity = ActivityHolder.getActivity();
        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
