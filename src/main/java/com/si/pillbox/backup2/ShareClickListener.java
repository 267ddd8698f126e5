package com.si.pillbox.backup2;

import android.content.Context;
import android.view.View;

/**
 * Snackbar action that shares a saved backup. Despite its name, uri holds a file system path,
 * which shareFile wraps in a File.
 */
final class ShareClickListener implements View.OnClickListener
{
    private final Context context;
    private final String uri;

    private ShareClickListener( Context context1, String uri1 )
    {
        context = context1;
        uri = uri1;
    }

    public static View.OnClickListener create( Context context, String uri )
    {
        return new ShareClickListener( context, uri );
    }

    @Override
    public void onClick( View view )
    {
        BackupFiles.shareFile( context, uri );
    }
}
