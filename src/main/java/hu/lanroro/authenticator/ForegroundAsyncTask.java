/*
 * Base for AsyncTasks that keep the user informed through dialogs on their activity. onPreExecute
 * opens a modal progress dialog that onProgressUpdate, onCancelled and onPostExecute all use, so
 * it must have run before them. Background code can publish a String to update that dialog, or a
 * Question, which opens an OK/Cancel dialog whose answer getAnswer polls for. onPostExecute turns
 * the AsyncTaskResult into an optional alert and then calls callback, which subclasses override.
 */
package hu.lanroro.authenticator;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The progress type is Object so that both String messages and Question objects can pass through
 * publishProgress.
 */
public abstract class ForegroundAsyncTask<Act extends Activity, Params, Result> extends
        AsyncTask<Params, Object, AsyncTaskResult<Result>> {

    /**
     * The logger is per instance and built from getClass, so entries carry the subclass name.
     */
    private final Logger LOGGER = LoggerFactory.getLogger(getClass());

    protected final Act activity;

    public ForegroundAsyncTask(Act activity) {
        this.activity = activity;
    }

    private ProgressDialog progressDialog;

    protected void publishProgressMsg(int msgid) {
        this.publishProgress(activity.getString(msgid));
    }

    /**
     * args fill the format placeholders of the string resource through Activity.getString.
     */
    protected void publishProgressMsg(int msgid, Object... args) {
        this.publishProgress(activity.getString(msgid, args));
    }

    @Override
    protected void onProgressUpdate(Object... values) {
        super.onProgressUpdate(values);
        // Only the first value is read, and a value that is neither a String nor a Question is
        // ignored.
        Object update = values[0];
        if (update instanceof String) {
            LOGGER.debug("PROGRESS: {}", values[0]);
            progressDialog.setMessage((String) update);
        }
        if (update instanceof ForegroundAsyncTask.Question) {
            final Question q = (Question) update;
            LOGGER.debug("QUESTION: {}", q.message);
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
            // Because this dialog isn't cancelable, only the two buttons below can set the answer.
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.setTitle(activity.getTitle());
            alertDialogBuilder.setMessage(q.message);
            alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // This runs on the UI thread; the synchronized setter is what lets the polling
                    // background thread see the value.
                    q.setAnswer(true);
                }
            });
            alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    q.setAnswer(false);
                }
            });

            AlertDialog dialog = alertDialogBuilder.create();
            dialog.show();
        }

    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // Closing the dialog here matters because onPostExecute isn't called for a cancelled
        // AsyncTask.
        progressDialog.cancel();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Indeterminate and not cancelable, so the user can't dismiss it while the task runs.
        progressDialog =
                ProgressDialog.show(activity, activity.getTitle(), activity.getString(R.string.msg_please_wait),
                        true, false);
    }

    protected void callback(AsyncTaskResult<Result> resultWrapper) {
        // do nothing
    }

    @Override
    protected void onPostExecute(final AsyncTaskResult<Result> resultWrapper) {
        super.onPostExecute(resultWrapper);
        progressDialog.dismiss();
        // If message stays null, callback runs at once; otherwise an alert shows first and
        // callback runs when OK is pressed.
        String message = null;
        if (resultWrapper != null) {
            Exception e = resultWrapper.getError();
            if (e != null) {
                String errMsg = resultWrapper.getErrorMsg();
                if (errMsg == null) {
                    LOGGER.error("Task terminated.", e);
                } else {
                    LOGGER.error(errMsg, e);
                }
                // A display code set below overrides this generic text, so an SSL failure carrying
                // error_ssl_failed shows that text instead.
                message = activity.getString(R.string.error_unknown);
            } else {
                String errMsg = resultWrapper.getErrorMsg();
                if (errMsg != null) {
                    LOGGER.error(errMsg);
                }
            }
            Integer msgid = resultWrapper.getDisplayCode();
            if (msgid != null) {
                Object[] args = resultWrapper.getDisplayArgs();
                if (args == null) {
                    message = activity.getString(msgid);
                } else {
                    message = activity.getString(msgid, args);
                }
            }
        } else {
            // A null wrapper still produces an alert, and callback then receives null.
            message = activity.getString(R.string.error_unknown);
        }
        if (message != null) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.setTitle(activity.getTitle());
            alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    callback(resultWrapper);
                }
            });
            alertDialogBuilder.setMessage(message);
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();

        } else {
            callback(resultWrapper);
        }

    }

    private static final int RETRY_DELAY_MS = 1000;

    /**
     * Shared between the waiting background thread and the answering UI thread; a null answer
     * means not answered yet, and both accessors are synchronized for that hand-off.
     */
    protected class Question {

        public Question(String message) {
            this.message = message;
        }

        private final String message;

        private Boolean answer = null;

        public synchronized Boolean getAnswer() {
            return answer;
        }

        public synchronized void setAnswer(Boolean answer) {
            this.answer = answer;
        }

    }

    /**
     * Must be called from the background thread. It blocks while the dialog shown by
     * onProgressUpdate waits on the UI thread, so calling it on the UI thread would never return.
     * It polls once per second; cancelling the task ends the wait with the answer false.
     */
    protected Boolean getAnswer(String question) {
        Question q = new Question(question);
        // The Question goes to onProgressUpdate on the UI thread, which opens the dialog.
        publishProgress(q);

        Boolean answer;
        do {
            try {
                Thread.sleep(RETRY_DELAY_MS);
            } catch (InterruptedException e) {
                // cancel(true) interrupts; the check below ends the wait
            }
            if (isCancelled()) {
                return false;
            }

            answer = q.getAnswer();
        } while (answer == null);
        LOGGER.debug("QUESTION: {}, ANSWER: {}", q.message, answer);
        return answer;
    }
}
