/*
 * Makes sure the novice teaching video is in the app's download cache, then reports the outcome to
 * the caller through the activity result. A progress message is shown first. If the file already
 * exists, the activity finishes at once with RESULT_OK; otherwise it queues a single non-resumable
 * download from the site URL into that same path. Success finishes with RESULT_OK. A failure
 * deletes the file and finishes with RESULT_CANCELED plus an "error_message" extra holding a
 * localized error text.
 */
package sgt.o8app.ui.teach;

import android.app.Activity;
import android.content.Intent;

import app.util.Logger;

import com.sgt.apk.R;

import java.io.File;

import app.cachedir.CacheDirectory;
import sgt.o8app.ui.MainActivityBase;
import sgt.utils.filehelper.FileDownloadTask;
import sgt.utils.website.WebsiteFacade;

public class InitTeachingActivity extends MainActivityBase
{
    @Override
    protected int getLayoutId()
    {
        return R.layout.activity_initialize;
    }

    @Override
    protected String getPageTag()
    {
        return getClass().getName();
    }

    @Override
    protected void onAfterCreate()
    {
        showProgress(getString(R.string.progress_message_download));
        final File file = new File(CacheDirectory.getDownloadPath(CacheDirectory.getRootPath(this)), "NoviceTeachingVideo.mp4");
        if (file.exists()) {
            setResult(Activity.RESULT_OK);
            finish();
        } else {
            FileDownloadTask task = new FileDownloadTask();
            task.setResumable(false);
            task.addTask(WebsiteFacade.getInstance().getUrl(2)
                    + "/MobileApp/NoviceTeachingVideo.mp4", file);
            task.start(new FileDownloadTask.FileDownloadListener()
            {
                @Override
                public void onProgress(int index, int size, long downloadSize, long totalSize)
                {
                    if (index == size) {
                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                }

                @Override
                public void onError(Exception e)
                {
                    Logger.warn("Exception: " + e.toString());
                    // Removing the partial file stops the exists() check from treating it as a
                    // finished video on the next launch.
                    file.delete();
                    Intent intent = new Intent();
                    intent.putExtra("error_message", getString(R.string.teaching_download_video_error));
                    setResult(Activity.RESULT_CANCELED, intent);
                    finish();
                }
            });
        }
    }
}
