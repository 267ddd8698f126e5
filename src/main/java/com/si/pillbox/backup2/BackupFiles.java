/*
 * Static helpers for backup files: writing a backup string to a timestamped file on external
 * storage, telling the user where it went, sharing it, and picking a file to read back.
 * writeBackupFile returns the saved path, which showBackupSavedSnackbar puts into its message and
 * hands to a Share action that later calls shareFile with it. openFilePicker starts the system
 * chooser, and a content Uri such as the one picked can be read with readFileContents. The free
 * and premium builds differ here only in the backup name and the FileProvider authority, both
 * chosen through AppInfo.isFreeVersion.
 */
package com.si.pillbox.backup2;

import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.si.pillbox.R;
import com.si.pillbox.util.AppInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class BackupFiles
{
    public static String getBackupFileName()
    {
        // Used as the name of the backup folder in writeBackupFile, so the two builds write to
        // separate folders.
        return AppInfo.isFreeVersion() ? "pillbox.backup" : "pillbox.premium.backup";
    }

    public static String readFileContents( Context context, Uri uri )
    {
        StringBuilder stringBuilder = new StringBuilder();
        // The reader and the stream are both closed by try-with-resources; the reader decodes with
        // the platform default charset.
        try( InputStream inputStream = context.getContentResolver().openInputStream( uri );
             BufferedReader reader = new BufferedReader( new InputStreamReader( inputStream ) ) )
        {
            String line;
            while( (line = reader.readLine())!=null )
            {
                // readLine strips every line ending, so the result uses '\n' throughout and ends
                // with one even if the file did not; an empty file yields an empty string.
                stringBuilder.append( line ).append( '\n' );
            }
        }
        catch( IOException e )
        {
            e.printStackTrace();
            // Null, not a partial string, tells the caller the read failed.
            return null;
        }
        return stringBuilder.toString();
    }

    public static String writeBackupFile( String backup, Context context )
    {
        String path;
        try
        {
            // The folder sits at the root of external storage and takes its name from
            // getBackupFileName.
            File folder = new File( Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + getBackupFileName() );
            if( !folder.exists() )
            {
                folder.mkdir();
            }
            // Each backup gets a new name from the current second, so earlier backups are kept;
            // two writes within the same second go to the same file.
            String fileName = "pillbox_" + timestampForFileName() + ".pb";
            File file = new File( folder, fileName );
            try( FileOutputStream fOut = new FileOutputStream( file ) )
            {
                // Encoded with the platform default charset.
                fOut.write( backup.getBytes() );
            }
            path = file.getPath();
        }
        catch( IOException ex )
        {
            Log.e( "Exception", "File write failed: " + ex.toString() );
            // Callers get null on failure instead of an exception.
            path = null;
        }
        return path;
    }

    public static void openFilePicker( Fragment frag )
    {
        Intent intent = new Intent( Intent.ACTION_GET_CONTENT );
        intent.setType( "*/*" );
        intent.addCategory( Intent.CATEGORY_OPENABLE );

        try
        {
            // Started on the hosting activity, so the result arrives in the activity's
            // onActivityResult with request code 15, not in the fragment's.
            frag.getActivity().startActivityForResult( Intent.createChooser( intent, "Select a File to Upload" ), 15 );
        }
        catch( ActivityNotFoundException ex )
        {
            // Thrown when no app can handle the chooser intent; the user gets a hint instead of a
            // crash.
            Toast.makeText( frag.getActivity(), "Please install a File Manager.",
                            Toast.LENGTH_SHORT ).show();
        }
    }

    public static void showBackupSavedSnackbar( Context context, View anchor, String path )
    {
        // The string resource needs one format placeholder for the path; the Share action passes
        // the same path on to shareFile.
        makeSnackbar( context, anchor, String.format( context.getString( R.string.toast_backup_saved ), path ) ).setAction( R.string.action_share, ShareClickListener.create( context, path ) ).show();
    }

    public static void shareFile( Context context, String location )
    {
        Intent share = new Intent( Intent.ACTION_SEND );
        share.setType( "*/*" );

        File file = new File( location );
        // The authority must match the FileProvider declared for the running build, and
        // getUriForFile throws if the file lies outside that provider's configured paths.
        String provider = AppInfo.isFreeVersion() ? "com.si.pillbox.photo_provider" : "com.si.pillbox.photo_provider_premium";
        Uri uri = FileProvider.getUriForFile( context, provider, file );

        share.putExtra( Intent.EXTRA_STREAM, uri );
        // No chooser is wrapped around this intent, so startActivity throws
        // ActivityNotFoundException if no app accepts ACTION_SEND.
        context.startActivity( share );
    }

    public static Snackbar makeSnackbar( Context context, View anchor, String text )
    {
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan( ContextCompat.getColor( context, android.R
                                                                                             .color.white ) );
        SpannableStringBuilder builder = new SpannableStringBuilder( text );
        // The span covers the whole text so the message shows in white whatever the theme's text
        // colour.
        builder.setSpan( foregroundColorSpan, 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
        Snackbar snackbar = Snackbar.make( anchor, builder, Snackbar.LENGTH_LONG );
        TextView snackBarTextView = (TextView) snackbar.getView()
                                                       .findViewById( R.id.snackbar_text );
        // Up to eight lines, so a long file path in the message can wrap instead of being cut
        // short.
        snackBarTextView.setMaxLines( 8 );
        return snackbar;
    }

    public static String timestampForFileName()
    {
        // Day, English month abbreviation, year, then the time with hyphens in place of colons;
        // Locale.ENGLISH keeps the month text the same whatever the device language.
        SimpleDateFormat sdf = new SimpleDateFormat( "ddMMMyyyy_HH-mm-ss", Locale.ENGLISH );
        return sdf.format( Calendar.getInstance().getTime() );
    }
}
