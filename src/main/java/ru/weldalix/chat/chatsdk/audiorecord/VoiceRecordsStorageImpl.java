/*
 * Places new voice recordings under the app's private files directory and downloaded ones under
 * its cache directory, both in a folder named records. New recordings get a random UUID as their
 * name, and the new-records folder can be emptied in the background.
 */
package ru.weldalix.chat.chatsdk.audiorecord;

import android.content.Context;

import java.io.File;
import java.util.UUID;

import rx.Observable;
import rx.functions.Actions;
import rx.schedulers.Schedulers;

public class VoiceRecordsStorageImpl
        implements VoiceRecordsStorage
{

    private static final String RECORDS_DIR_NAME = "records";

    @Override
    public File getNewRecordsDir(Context context)
    {
        return new File(context.getFilesDir(), RECORDS_DIR_NAME);
    }


    @Override
    public String getNewRecordsFileName()
    {
        return UUID.randomUUID().toString();
    }


    @Override
    public File getRecordsDownloadDir(Context context)
    {
        return new File(context.getCacheDir(), RECORDS_DIR_NAME);
    }


    @Override
    public void startBackgroundClear(Context context)
    {
        File newRecordsDir = getNewRecordsDir(context);
        if (!newRecordsDir.exists())
        {
            return;
        }

        // File names are listed on the calling thread; only the deletes run on the RxJava io
        // scheduler, and any error there is dropped by the empty error action.
        String[] fileNames = newRecordsDir.list();
        if (null == fileNames)
        {
            return;
        }

        Observable.fromCallable(() ->
                                {
                                    for (String fileName : fileNames)
                                    {
                                        File file = new File(newRecordsDir, fileName);
                                        // Only plain files are removed; subdirectories and their
                                        // contents are left in place.
                                        if (file.isFile())
                                        {
                                            file.delete();
                                        }
                                    }

                                    return null;
                                })
                  .subscribeOn(Schedulers.io())
                  .subscribe(Actions.empty(), Actions.empty());
    }

}
