/*
 * A runnable that starts the fragment's TopicActionTask for the listener's topic; the listener
 * posts it to the UI thread.
 */
package app.forum;

public class RunTaskOnUiThread implements Runnable {
    public final ConfirmClickListener listener;

    public RunTaskOnUiThread(ConfirmClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.fragment
                .new TopicActionTask(listener.topic).execute();
    }
}
