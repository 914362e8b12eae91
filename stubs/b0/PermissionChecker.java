// Stand-in for the support library's PermissionChecker, which no registry here serves.
package b0;

import android.content.Context;
import android.os.Process;

public final class PermissionChecker
{
    public static int checkSelfPermission(Context context, String permission)
    {
        // Answers PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED.
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
