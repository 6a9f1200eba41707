/*
 * Finds the device position for a web page caller, returning a last known fix at once and then
 * better live fixes as they arrive. getCurrentLocation clears bestLocation, delivers the better of
 * the GPS and network last known fixes, and registers both listeners on the main looper through
 * startMultiSourceLocationUpdates. Each live fix passes through processNewLocation, which uses
 * isBetterLocation and isSameLocationSmart to decide whether it beats bestLocation. A delivered
 * fix is reverse-geocoded on its own thread, then sent as JSON to the global listener and as
 * values to the latest callback. A 60 second timeout, or stopAllLocationUpdates, unregisters and
 * discards both listeners.
 */
package com.mivato.taskhub.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class has no locking; the listeners, the timeout and the result posting all run on the main
 * looper.
 */
public class LocationHelper {
    private static final String TAG = "LocationHelper";
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 1001;

    /**
     * getCurrentLocation turns this into milliseconds for its timeout: 60 * 1000 = 60000 ms.
     */
    private static final int MAX_WAIT_TIME_SECONDS = 60; // 最大等待60秒
    private static final int MAX_GPS_RETRY = 3;
    private static final long GPS_TIMEOUT = 45000; // GPS超时时间
    /**
     * Accuracy radius in meters at or below which isLocationAcceptable accepts a fix.
     */
    private static final float REQUIRED_ACCURACY = 50.0f;
    /**
     * Both values are passed to requestLocationUpdates as the minimum interval and minimum
     * distance between updates; isBetterLocation also uses MIN_TIME_MS as the smallest time gap
     * for a move-only update.
     */
    private static final long MIN_TIME_MS = 1500;
    private static final float MIN_DISTANCE_M = 5;

    // 位置变化超过20米视为显著移动
    private static final float SIGNIFICANT_MOVEMENT_M = 20.0f;

    private final Context context;
    private final LocationManager locationManager;
    private Handler handler;

    /**
     * The last fix delivered to callers, against which every new fix is compared;
     * getCurrentLocation resets it to null so the first fix of a request is always delivered.
     */
    private Location bestLocation;
    private int gpsRetryCount = 0;

    /**
     * Kept so a new request can cancel the previous pending timeout and stopAllLocationUpdates can
     * cancel the current one.
     */
    private Runnable timeoutRunnable;

    private boolean hasReceivedGpsLocation = false;

    /**
     * Null until locationListenerInit creates them; stopAllLocationUpdates sets them back to null,
     * so a later request builds fresh listeners.
     */
    private LocationListener gpsLocationListener;
    private LocationListener networkLocationListener;
    // The callback of the latest request; both listeners deliver to it.
    private H5LocationCallback locationCallback;

    private boolean startMultiSourceFlag = false;

    /**
     * Only the application context is kept, so the helper does not hold on to the calling
     * activity; the handler is bound to the main looper, where the timeout runs.
     */
    public LocationHelper(Context context) {
        this.context = context.getApplicationContext();
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.handler = new Handler(Looper.getMainLooper());
    }


    // 回调接口
    public interface H5LocationCallback {
        /**
         * Can be called several times per request: once for the last known fix and again for each
         * better live fix, always on the main thread. address may be placeholder text when
         * geocoding is unavailable or fails.
         */
        void onSuccess(double longitude, double latitude, String address, String provider);
        void onFailure(String errorMsg);
    }

    /**
     * Receives the JSON from locationToJson for each delivered fix, just before the request
     * callback's onSuccess.
     */
    public interface LocationChangedListener {
        void onLocationChanged(String locationJson);
    }

    private LocationChangedListener globalLocationChangedListener;

    /**
     * deliverLocationResult invokes this listener on every delivery without checking it, so it
     * must be set before the first request.
     */
    public void setLocationChangedListener(LocationChangedListener listener) {
        this.globalLocationChangedListener = listener;
    }

    /**
     * 获取当前位置 - 主方法（高效策略：快速返回 + 后台优化）
     *
     * 策略说明：
     * 1. 首先检查权限和初始化
     * 2. 获取最后已知位置作为快速返回
     * 3. 启动多源位置监听（GPS + 网络）
     * 4. 获取到更好位置后二次返回
     */
    public void getCurrentLocation(Activity activity, final H5LocationCallback callback) {
        // The permission check comes first, so a refused request leaves bestLocation, the
        // listeners and any running timeout untouched.
        if (!checkLocationPermission(activity)) {
            callback.onFailure("位置权限未授予2");
            return;
        }

        bestLocation = null;
        // 初始化定位监听器（只创建一次）
        locationListenerInit();

        // 1. 首先尝试获取最后已知位置（快速返回）
        Location lastLocation = getBestLastKnownLocation();
        // Example: a last known fix of 30 m becomes the baseline, and a GPS fix one second later
        // at 15 m gives an accuracy difference of -15, which is below -10, so that fix is
        // delivered too.
        if (lastLocation != null) {
            // 在后台线程处理地理编码，避免阻塞主线程
            Log.i("Daji", "【快速返回】使用最后已知位置: " +
                String.format("%.6f, %.6f 精度=%.1fm",
                    lastLocation.getLatitude(), lastLocation.getLongitude(), lastLocation.getAccuracy()));

            deliverLocationResult(lastLocation, callback);
            // Set right after delivery so live fixes are compared against the fix the caller
            // already has rather than against null.
            bestLocation = lastLocation;

        } else {
            Log.i("Daji", "无有效最后已知位置，跳过快速返回");
        }

        // 2. 启动多源位置更新
        startMultiSourceLocationUpdates(activity, callback);

        // 设置超时处理
        if (timeoutRunnable != null) {
            // Without this, the timer from an earlier call could stop a newer request before its
            // own 60 seconds are up.
            handler.removeCallbacks(timeoutRunnable);
        }
        // On timeout the updates just stop; the callback gets no onFailure and keeps the last fix
        // it received.
        timeoutRunnable = () -> {
            Log.w("Daji", "定位超时 (" + MAX_WAIT_TIME_SECONDS + "秒)，停止定位更新");
            stopAllLocationUpdates();
        };
        handler.postDelayed(timeoutRunnable, MAX_WAIT_TIME_SECONDS * 1000);
    }

    /**
     * 初始化定位监听器（只创建一次）
     */
    private void locationListenerInit() {
        // 创建GPS定位监听器（只创建一次）
        if (gpsLocationListener == null) {
            // The listeners are kept until stopAllLocationUpdates nulls them. They deliver to
            // locationCallback, which each request sets to its own callback.
            Log.i(TAG, "创建GPS定位监听器");
            // Fixes go to locationCallback rather than to a captured callback, so a listener
            // created once serves whichever request registered last.
            gpsLocationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    // 更新GPS收到定位的标志
                    hasReceivedGpsLocation = true;

                    Log.i(TAG, "gpsLocationListener GPS定位成功 onLocationChanged: " + location);

                    Log.i(TAG, "GPS位置更新: 精度=" + location.getAccuracy() + "m, 来源=GPS");
                    processNewLocation(location, locationCallback);

                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                    String statusStr;
                    // The status becomes a label that is only logged.
                    switch (status) {
                        case LocationProvider.AVAILABLE:
                            statusStr = "可用";
                            break;
                        case LocationProvider.OUT_OF_SERVICE:
                            statusStr = "服务中断";
                            break;
                        case LocationProvider.TEMPORARILY_UNAVAILABLE:
                            statusStr = "暂时不可用";
                            break;
                        default:
                            statusStr = "未知";
                    }

                    Log.i(TAG, "GPS状态变化: " + statusStr);

                    if (extras != null) {
                        // Bundle.getInt returns 0 when the extras carry no satellite count.
                        int satellites = extras.getInt("satellites", 0);
                        Log.i(TAG, "卫星数量111: " + satellites);
                    }
                }

                @Override
                public void onProviderEnabled(String provider) {
                    Log.i(TAG, "GPS服务已启用");
                }

                @Override
                public void onProviderDisabled(String provider) {
                    Log.i(TAG, "GPS服务被禁用");
                }
            };
        }

        // 创建网络定位监听器（只创建一次）
        if (networkLocationListener == null) {
            Log.i(TAG, "创建网络定位监听器");
            networkLocationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    Log.i(TAG, "networkLocationListener 网络定位成功 onLocationChanged: " + location);

                    Log.i(TAG, "网络位置更新: 精度=" + location.getAccuracy() + "m, 来源=Network");
                    // Handled the same way as GPS fixes, so a network fix can replace a GPS fix
                    // whenever isBetterLocation prefers it.
                    processNewLocation(location, locationCallback);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                    Log.i(TAG, "网络定位状态变化: " + status);
                }

                @Override
                public void onProviderEnabled(String provider) {
                    Log.i(TAG, "网络定位服务已启用");
                }

                @Override
                public void onProviderDisabled(String provider) {
                    Log.i(TAG, "网络定位服务被禁用");
                }
            };
        }
    }

    /**
     * 启动多源位置更新（供H5调用）
     */
    public void startMultiSourceLocationUpdates(Activity activity, final H5LocationCallback callback) {
        Log.i("Daji", "H5请求启动多源位置监听");

        // Checked again because H5 pages can call this method directly, not only through
        // getCurrentLocation.
        if (!checkLocationPermission(activity)) {
            callback.onFailure("位置权限未授予1");
            return;
        }

        // 确保监听器已初始化
        if (gpsLocationListener == null || networkLocationListener == null) {
            // Needed after stopAllLocationUpdates has set the listeners to null; otherwise
            // requestLocationUpdates would receive null listeners.
            locationListenerInit();
        }

        // Live fixes from now on go to this request's callback.
        locationCallback = callback;

        // 标记多源监听已开启
        startMultiSourceFlag = true;

        try {
            // 启动GPS位置更新
            Log.i("Daji", "H5请求启动GPS位置监听");

            // Only enabled providers are registered. Registering a listener that is already
            // registered replaces its earlier request, so repeated calls do not stack duplicate
            // updates.
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, MIN_TIME_MS, MIN_DISTANCE_M, gpsLocationListener, Looper.getMainLooper());
            }

            // 启动网络位置更新
            Log.i("Daji", "H5请求启动WIFI位置监听");
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER, MIN_TIME_MS, MIN_DISTANCE_M, networkLocationListener, Looper.getMainLooper());
            }

            // 检查是否有至少一个位置提供者可用
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) &&
                !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                // Reached only when neither provider is enabled, so nothing was registered; the
                // stop also cancels any timeout and drops the listeners.
                stopAllLocationUpdates();
                callback.onFailure("没有可用的位置提供者");
            }

        } catch (SecurityException e) {
            Log.e(TAG, "位置权限异常", e);
            // A SecurityException can still occur if permission is withdrawn between the check and
            // the registration.
            startMultiSourceFlag = false;
            stopAllLocationUpdates();
            callback.onFailure("位置权限异常");
        }
    }

    // =============== 基础方法 ===============

    /**
     * 处理新的位置数据
     */
    private void processNewLocation(Location newLocation, H5LocationCallback callback) {
        if (newLocation == null) {
            Log.i(TAG, "位置数据为空");
            return;
        }

        Log.i(TAG, "H5新位置数据: " + newLocation.getLongitude() + " " + newLocation.getLatitude() + " " +
            newLocation.getProvider() + " " + newLocation.getAccuracy() + " " + newLocation.getProvider());

        // A delivered fix becomes the new baseline; a rejected fix is only logged and does not
        // change bestLocation.
        if (isBetterLocation(newLocation, bestLocation)) {
            bestLocation = newLocation;

            Log.i(TAG, "H5获得更好位置: " + newLocation.getLongitude() + " " + newLocation.getLatitude() + " " +
                newLocation.getProvider() + " 精度: " + newLocation.getAccuracy() + "m");
            deliverLocationResult(newLocation, callback);

        } else {
            Log.i(TAG, "H5使用旧的位置: " + newLocation.getLongitude() + " " + newLocation.getLatitude() + " " +
                newLocation.getProvider() + " 精度: " + newLocation.getAccuracy() + "m");
        }
    }

    /**
     * 判断位置是否可接受
     */
    private boolean isLocationAcceptable(Location location) {
        // Returns true only for a fix that has an accuracy value at or below 50 m: 35 m is
        // accepted, 80 m is rejected.
        Log.i(TAG, "位置是否可接受isLocationAcceptable: " + location.getLongitude() + " " + location.getLatitude() + " " +
            location.getProvider() +
            " getAccuracy: " + location.getAccuracy());
        if (location == null || !location.hasAccuracy()) {
            return false;
        }

        if (location.getAccuracy() <= REQUIRED_ACCURACY) {
            //只要没超过预期值直接给位置
            Log.i(TAG, "位置可接受: " + location.getLongitude() + " " + location.getLatitude() + " " +
                location.getProvider() +
                " getAccuracy: " + location.getAccuracy() + " 参照:" + REQUIRED_ACCURACY);
            return true;
        }

        Log.i(TAG, "位置不接受: " + location.getLongitude() + " " + location.getLatitude() + " " + location.getProvider() +
            " getAccuracy: " + location.getAccuracy()
            + " 参照:" + REQUIRED_ACCURACY);
        return false;
    }

    /**
     * 判断新位置是否比当前最佳位置更好
     */
    private boolean isBetterLocation(Location newLocation, Location currentBest) {
        // With no baseline, any fix counts as better, which is how the first fix after a reset is
        // always delivered.
        if (currentBest == null) {
            return true;
        }

        // 检查是否为相同位置
        if (isSameLocationSmart(newLocation, currentBest)) {
            Log.i(TAG, "位置相同，跳过处理");
            return false;
        }

        // 计算时间差
        long timeDelta = newLocation.getTime() - currentBest.getTime();

        // 时间差大于显著时间阈值，单独处理
        if (timeDelta > TimeUnit.SECONDS.toMillis(3)) {
            // A fix more than 3000 ms newer wins whatever its accuracy or distance, e.g. a 5000 ms
            // gap returns true. The same-location check above runs first, so a newer fix at the
            // same spot is still rejected.
            Log.i(TAG, "位置显著更新，时间差: " + timeDelta + "ms");
            return true;
        } else if (timeDelta < 0) {
            // Fixes older than the baseline, such as a late last known fix from another provider,
            // are never delivered.
            Log.w(TAG, "时间异常：新位置时间早于旧位置");
            return false;
        }

        // 时间差在合理范围内，比较精度和位置变化
        float accuracyDelta = newLocation.getAccuracy() - currentBest.getAccuracy();
        // A negative difference means the new error radius is smaller: 40 m against 55 m gives
        // -15, which is both more accurate and significantly more accurate.
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyMoreAccurate = accuracyDelta < -10;

        // 计算移动距离
        float distance = newLocation.distanceTo(currentBest);
        // Distance in meters between the two fixes; more than 20 m counts as a real move.
        boolean hasSignificantMovement = distance > SIGNIFICANT_MOVEMENT_M;

        Log.i(TAG, String.format("位置比较: 时间差=%dms, 精度差=%.1fm, 移动距离=%.1fm",
            timeDelta, accuracyDelta, distance));

        // 根据不同的情况决定是否使用新位置
        if (isSignificantlyMoreAccurate) {
            // 精度显著更高，直接采用
            Log.i(TAG, "精度显著提高: " + (-accuracyDelta) + "m");
            return true;
        } else if (isMoreAccurate && hasSignificantMovement) {
            // 精度更高且有显著移动，采用
            Log.i(TAG, "精度更高且移动显著");
            return true;
        } else if (hasSignificantMovement && timeDelta > MIN_TIME_MS) {
            // 有显著移动且不是短时间内重复更新，采用
            Log.i(TAG, "显著移动且不是短时间内重复更新");
            // Because the time gap here is at most 3000 ms, this case needs a gap of 1501 to 3000
            // ms together with a move of more than 20 m, e.g. 2000 ms and 25 m.
            return true;
        }

        Log.i(TAG, "新位置不优于旧位置");
        return false;
    }

    /**
     * 智能判断位置是否相同
     */
    private boolean isSameLocationSmart(Location loc1, Location loc2) {
        // Only exact or near matches count as the same place; a null argument never does.
        if (loc1 == null || loc2 == null) {
            return false;
        }

        // 完全相同的坐标
        if (loc1.getLatitude() == loc2.getLatitude() && loc1.getLongitude() == loc2.getLongitude()) {
            return true;
        }

        // 在定位误差范围内认为是同一位置
        float distance = loc1.distanceTo(loc2);
        // The match distance is half the smaller accuracy, but never less than 2 m. Accuracies of
        // 30 m and 12 m give 6 m, so a 4 m gap counts as the same place; with a 3 m accuracy the
        // limit becomes 2 m.
        float minAccuracy = Math.min(loc1.getAccuracy(), loc2.getAccuracy());

        // 如果距离小于较小精度的一半（至少2米），认为是同一位置（考虑定位误差）
        if (distance < Math.max(2, minAccuracy * 0.5f)) {
            Log.i(TAG, "位置在精度范围内，距离: " + distance + "m");
            return true;
        }

        // 如果时间间隔很短（小于2秒）且距离很小（小于5米），认为是同一位置
        long timeDiff = Math.abs(loc1.getTime() - loc2.getTime());
        // Fixes taken less than 2000 ms apart and less than 5 m apart are also treated as one
        // place, even when the accuracy rule above did not match.
        if (timeDiff < 2000 && distance < 5) {
            Log.i(TAG, "短时间内微小移动，视为相同");
            return true;
        }

        return false;
    }

    /**
     * 获取最后已知位置
     */
    private Location getBestLastKnownLocation() {
        Location bestLocation = null;


        Location gpsLocation = null;
        Location networkLocation = null;
        // Only enabled providers are queried. A SecurityException keeps any fix already read and
        // leaves the other null.
        try {
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                Log.i("Daji", "GPS位置支持");
                gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if(gpsLocation != null) {
                    Log.i("Daji", "GPS位置可用: " + gpsLocation.getLongitude() + " " + gpsLocation.getLatitude() + " " + gpsLocation.getAccuracy());
                } else {
                    Log.i("Daji", "GPS位置不可用222");
                }
            } else {
                Log.i("Daji", "GPS位置不可用333");
            }
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if(networkLocation != null) {
                    Log.i("Daji", "网络位置可用: " + networkLocation.getLongitude() + " " + networkLocation.getLatitude() + " " + networkLocation.getAccuracy());
                }
            }
        } catch (SecurityException e) {
            Log.e(TAG, "获取最后已知位置权限异常", e);
        }


        // 优先选择精度较高的
        if (gpsLocation != null && networkLocation != null) {
            // On equal accuracy the GPS fix is chosen because of the <=.
            if (gpsLocation.getAccuracy() <= networkLocation.getAccuracy()) {
                Log.i("Daji", "GPS位置可用111:" + gpsLocation.getLongitude() + " " + gpsLocation.getLatitude() + " " + gpsLocation.getAccuracy());
                bestLocation = gpsLocation;
            } else {
                Log.i("Daji", "网络位置可用222:" + networkLocation.getLongitude() + " " + networkLocation.getLatitude() + " " + networkLocation.getAccuracy());
                bestLocation = networkLocation;
            }
        } else if (gpsLocation != null) {
            Log.i("Daji", "GPS位置可用333:" + gpsLocation.getLongitude() + " " + gpsLocation.getLatitude() + " " + gpsLocation.getAccuracy());
            bestLocation = gpsLocation;
        } else if (networkLocation != null) {
            Log.i("Daji", "网络位置可用444:" + networkLocation.getLongitude() + " " + networkLocation.getLatitude() + " " + networkLocation.getAccuracy());
            bestLocation = networkLocation;
        } else {
            Log.i("Daji", "没有可用的位置信息555");
        }

        return bestLocation;
    }

    /**
     * 检查位置权限
     */
    public static boolean checkLocationPermission(Activity activity) {
        // Only checks ACCESS_FINE_LOCATION; it never asks the user for the permission.
        return ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 彻底停止所有定位更新
     */
    public void stopAllLocationUpdates() {
        startMultiSourceFlag = false;

        // 先取消定时任务
        if (handler != null && timeoutRunnable != null) {
            // Cancelling the timeout here keeps it from firing later against a newer request's
            // listeners.
            handler.removeCallbacks(timeoutRunnable);
        }

        // 移除GPS监听器
        if (gpsLocationListener != null) {
            try {
                locationManager.removeUpdates(gpsLocationListener);
            } catch (SecurityException e) {
                Log.e(TAG, "移除GPS监听器权限异常", e);
            }
            // Setting the listener to null makes the next request build new listeners through
            // locationListenerInit.
            gpsLocationListener = null;
        }

        // 移除网络监听器
        if (networkLocationListener != null) {
            try {
                locationManager.removeUpdates(networkLocationListener);
            } catch (SecurityException e) {
                Log.e(TAG, "移除网络监听器权限异常", e);
            }
            networkLocationListener = null;
        }

    }

    /**
     * 传递位置结果给H5
     */
    private void deliverLocationResult(final Location location, final H5LocationCallback callback) {
        Log.i(TAG, "传递最终位置结果 location:" + location.toString());

        // Reverse geocoding blocks on I/O, so each delivery runs it on a new thread and posts the
        // result back to the main thread. Two deliveries close together can therefore reach the
        // callback in either order.
        new Thread(() -> {
            String address = getAddressFromLocation(location.getLatitude(), location.getLongitude());
            String locationjson = locationToJson(location.getLongitude(),
                location.getLatitude(),
                address,
                location.getProvider());
            Log.i(TAG, "传递最终位置结果 locationToJson:" + locationjson);
            new Handler(Looper.getMainLooper()).post(() -> {
                globalLocationChangedListener.onLocationChanged(locationjson);
                callback.onSuccess(location.getLongitude(),
                    location.getLatitude(),
                    address,
                    location.getProvider());
            });
        }).start();
    }

    /**
     * 从经纬度获取地址
     */
    private String getAddressFromLocation(double latitude, double longitude) {
        // Returned when no address is found or the lookup throws IOException; a device with no
        // Geocoder gets a different placeholder instead.
        String address = "未知位置";
        if (!Geocoder.isPresent()) {
            return "地理编码服务不可用";
        }

        Geocoder geocoder = new Geocoder(context, Locale.getDefault());
        try {
            // The lookup blocks the calling thread and asks for at most one result.
            List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
            if (addresses != null && !addresses.isEmpty()) {
                Address addr = addresses.get(0);
                StringBuilder addressText = new StringBuilder();
                // Joins the address lines from index 0 through getMaxAddressLineIndex with ", ";
                // an address with no lines gives -1 and so an empty string.
                for (int i = 0; i <= addr.getMaxAddressLineIndex(); i++) {
                    if (i > 0) addressText.append(", ");
                    addressText.append(addr.getAddressLine(i));
                }
                address = addressText.toString();
            }
        } catch (IOException e) {
            Log.e(TAG, "获取地址失败", e);
        }

        return address;
    }

    /**
     * Geocodes on the calling thread, so callers should keep this off the main thread.
     */
    public String getLocationToJson(Location location) {
        String address = getAddressFromLocation(location.getLatitude(), location.getLongitude());
        return locationToJson(location.getLongitude(),
            location.getLatitude(),
            address, location.getProvider());
    }

    /**
     * 生成JSON格式的位置信息
     */
    public static String locationToJson(double longitude,
                                        double latitude,
                                        String address,
                                        String provider) {
        // JSONObject.put throws JSONException for a NaN or infinite coordinate; in that case a
        // fixed JSON string with success false is returned.
        try {
            JSONObject json = new JSONObject();
            json.put("success", true);
            json.put("longitude", longitude);
            json.put("latitude", latitude);
            json.put("address", address);
            json.put("provider", provider);
            return json.toString();
        } catch (JSONException e) {
            Log.e(TAG, "生成位置JSON失败", e);
            return "{\"success\": false, \"error\":\"生成位置信息失败\"}";
        }
    }


    /**
     * 清理资源
     */
    public void cleanup() {
        // The handler is kept: this helper is shared with the location handler, which may still
        // serve new requests after this.
        stopAllLocationUpdates();
    }
}
