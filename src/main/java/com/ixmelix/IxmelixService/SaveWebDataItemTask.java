/*
 * Saves web data items on a background thread, updating those with a positive ID and creating the
 * rest. Progress, errors and completion go to an optional listener on the UI thread.
 */
package com.ixmelix.IxmelixService;

import android.os.AsyncTask;

import com.ixmelix.ErrorCode;

public class SaveWebDataItemTask extends AsyncTask<WebDataItem, Integer, String>
{
    private int iCount = 0;
    private ErrorCode err = ErrorCode.None;
    public IOnUpdateUI listener = null;

    public SaveWebDataItemTask() { }

    public void SetUpdateListener(IOnUpdateUI l) { listener = l; }

    @Override
    protected String doInBackground(WebDataItem... params)
    {
        String sError = null;
        try
        {
            int nCount = params.length;
            iCount = 0;
            for (WebDataItem p : params)
            {
                if (p.ID > 0) p.update();
                else          p.create();

                // Percent done after this item: 3 items publish 33, 66 and 100. An empty call
                // publishes nothing and never divides.
                publishProgress((iCount + 1) * 100 / nCount);
                ++iCount;
            }
        } catch (Exception e) {
            err = ErrorCode.Unknown;
            e.printStackTrace();
            sError = e.getMessage();
        }
        return sError;
    }

    protected void onProgressUpdate(Integer... progress) {
        // Passes the item count, not the published percent.
        if (listener != null) listener.TaskUpdate(iCount);
        super.onProgressUpdate(progress);
    }

    protected void onPostExecute(String result) {
        if (listener != null && err != ErrorCode.None)
            listener.onError(iCount, err);
        iCount = 0;
        if (listener != null) listener.TaskComplete();
        super.onPostExecute(result);
    }
}
