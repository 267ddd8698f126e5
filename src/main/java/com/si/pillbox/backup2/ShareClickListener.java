package com.si.pillbox.backup2;

import android.content.Context;
import android.view.View;

/**
 * Snackbar action that shares a saved backup. The path is a file system path; shareFile wraps it
 * in a File.
 */
final class ShareClickListener implements View.OnClickListener
{
    private final Context context;
    private final String path;

    private ShareClickListener( Context context, String path )
    {
        this.context = context;
        this.path = path;
    }

    public static View.OnClickListener create( Context context, String path )
    {
        return new ShareClickListener( context, path );
    }

    @Override
    public void onClick( View view )
    {
        BackupFiles.shareFile( context, path );
    }
}
