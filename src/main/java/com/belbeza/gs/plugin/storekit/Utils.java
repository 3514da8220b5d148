package com.belbeza.gs.plugin.storekit;

import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.belbeza.gs.plugin.core.context.IPluginContext;
import com.belbeza.gs.plugin.core.context.PluginLog;
import com.belbeza.gs.plugin.storekit.models.StorekitProductType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Utils {

    private static final String GOOGLE_PLAY_STORE_PACKAGE = "com.android.vending";

    /**
     * Runs at once on the main thread, else posts to it.
     */
    public static void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    public static List<String> getSkuListFromProducts(Map<String, StorekitProductType> products) {
        return new ArrayList<>(products.keySet());
    }

    /**
     * Splits the list into consecutive parts of at most size items: 5 items by 2 give 2, 2, 1.
     */
    public static List<List<String>> getPartitions(List<String> list, int size) {
        List<List<String>> partitions = new ArrayList<>();
        for (int i = 0; i < list.size(); i += size) {
            partitions.add(new ArrayList<>(list.subList(i, Math.min(i + size, list.size()))));
        }
        return partitions;
    }

    /**
     * Records whether the Play Store app is installed, and warns when it is not.
     */
    public static void validateGooglePlayStore(IPluginContext context, IAnalyticsProbe probe) {
        boolean installed;
        try {
            context.getActivity().getPackageManager().getPackageInfo(GOOGLE_PLAY_STORE_PACKAGE, 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        probe.set("playStoreInstalled", installed);
        if (!installed) {
            context.log(new PluginLog(PluginLog.LogSeverity.WARN, "Google Play Store is not installed."));
        }
    }
}
