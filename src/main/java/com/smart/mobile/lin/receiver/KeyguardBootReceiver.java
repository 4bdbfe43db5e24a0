/*
 * Starts the lock service after boot unless the stored lock-screen preference is off; a preference
 * never saved counts as on, and the intent asks the service to lock at once.
 */
package com.smart.mobile.lin.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.smart.mobile.lin.service.KeyguardManagerService;
import com.smart.mobile.lin.util.PreferenceUtils;

public class KeyguardBootReceiver extends BroadcastReceiver
{
    // 接收广播时被回调。
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // 判断是否需要开机时启动程序。
        if (PreferenceUtils.getPreferenceBoolean(context, "key_enable_lockscreen", true))
        {
            // 启动锁屏类型的服务。
            Intent lockIntent = new Intent(context, KeyguardManagerService.class);
            // 设置锁屏标志。
            lockIntent.putExtra("extra_start_lock", true);
            // 设置此标志后，系统将按照传递给Context.startActivity()方法的每个Intent创建新的Activity。
            lockIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // 启动服务。
            context.startService(lockIntent);
        }
    }
}
