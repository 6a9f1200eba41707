/*
 * Detects and launches the Alipay client by its package name. hasInstalledAlipayClient asks
 * PackageManager for the package, and AlipayAuthHelper.isAlipayInstalled relies on it. openAlipay
 * tries the package's launch intent and falls back to the alipays scheme only when that attempt
 * throws.
 */
package com.mivato.taskhub.alipayapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

public class AlipayUtils {
    /**
     * Used both for the installation check and for building the launch intent.
     */
    private static final String ALIPAY_PACKAGE = "com.eg.android.AlipayGphone";
    private static final String ALIPAY_SCHEME = "alipays://platformapi/startapp";

    public static boolean hasInstalledAlipayClient(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(ALIPAY_PACKAGE, 0);
            return packageInfo != null;
        } catch (PackageManager.NameNotFoundException e) {
            // An uninstalled package shows up as NameNotFoundException, not as a null result.
            return false;
        }
    }

    /**
     * 直接拉起支付宝（不检查版本/授权能力）
     */
    public static boolean openAlipay(Context context) {
        try {
            // 包名启动
            PackageManager pm = context.getPackageManager();
            Intent intent = pm.getLaunchIntentForPackage(ALIPAY_PACKAGE);
            if (intent != null) {
                context.startActivity(intent);
                return true;
            }
            // A null launch intent returns false without trying the scheme.
            return false;
        } catch (Exception e) {
            // 包名启动异常时改用Scheme启动
            try {
                // ACTION_VIEW with the scheme URI lets whichever app handles alipays open it.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri uri = Uri.parse(ALIPAY_SCHEME);
                intent.setData(uri);
                context.startActivity(intent);
                return true;
            } catch (Exception ex) {
                return false;
            }
        }
    }
}
