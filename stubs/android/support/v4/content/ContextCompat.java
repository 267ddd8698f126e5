// Stand-in for android.support.v4.content.ContextCompat (support-compat, not to be had as a jar):
// hands on to the framework Context.
package android.support.v4.content;

import android.content.Context;
import android.os.Build;

public class ContextCompat {

    public static int getColor(Context context, int id) {
        return Build.VERSION.SDK_INT >= 23 ? context.getColor(id) : context.getResources().getColor(id);
    }

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
