/*
 * Stand-in for Garmin Connect, the phone app through which the Connect IQ SDK reaches a watch, and
 * for the watches paired with it: these machines have neither. Under Robolectric, install() makes
 * the real SDK find Garmin Connect and bind its ConnectIQService, which this class answers. It holds
 * the watches it is given with the watch apps installed on each, and keeps what each watch app
 * receives. Replies reach the app as the broadcasts that the SDK's IQMessageReceiver reads.
 */
package garmin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.RemoteException;

import com.garmin.android.apps.connectmobile.connectiq.IConnectIQService;
import com.garmin.android.connectiq.ConnectIQ;
import com.garmin.android.connectiq.IQApp;
import com.garmin.android.connectiq.IQDevice;
import com.garmin.android.connectiq.IQMessage;
import com.garmin.android.connectiq.IQMessageHelper;
import com.garmin.monkeybrains.serialization.MonkeyType;
import com.garmin.monkeybrains.serialization.Serializer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class GarminConnect extends IConnectIQService.Stub {
    private static final String PACKAGE = "com.garmin.android.apps.connectmobile";
    private static final int VERSION = 10617; // the lowest that the SDK accepts
    private static final int APP_VERSION = 1;
    private static final int NOT_INSTALLED = 65535;

    private final Context context;
    private final Map<Long, IQDevice> watches = new LinkedHashMap<>();
    private final Map<Long, Set<String>> installedApps = new HashMap<>();
    private final Map<String, List<Object>> received = new HashMap<>();

    private GarminConnect(Context context) {
        this.context = context;
    }

    /** Installs Garmin Connect, with no watches yet, where the SDK looks for it. */
    public static GarminConnect install(Application application) {
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = PACKAGE;
        packageInfo.versionCode = VERSION;
        shadowOf(application.getPackageManager()).installPackage(packageInfo);
        GarminConnect garminConnect = new GarminConnect(application);
        ComponentName service = new ComponentName(PACKAGE, PACKAGE + ".connectiq.ConnectIQService");
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(PACKAGE + ".CONNECTIQ_SERVICE_ACTION").setComponent(service),
                service, garminConnect);
        return garminConnect;
    }

    /** Pairs a watch, connected or not, with the watch apps installed on it. */
    public IQDevice addWatch(long id, String name, boolean connected, String... applicationIds) {
        IQDevice watch = new IQDevice(id, name);
        watches.put(id, watch);
        setConnected(id, connected);
        installedApps.put(id, new HashSet<>());
        for (String applicationId : applicationIds) {
            installedApps.get(id).add(canonical(applicationId));
        }
        return watch;
    }

    /**
     * Only changes the stored status; unlike a real watch connecting or dropping, this sends out
     * no device-status broadcast.
     */
    public void setConnected(long id, boolean connected) {
        watches.get(id).setStatus(
                connected ? IQDevice.IQDeviceStatus.CONNECTED : IQDevice.IQDeviceStatus.NOT_CONNECTED);
    }

    /** The messages that a watch app has received, decoded, oldest first. */
    public List<Object> received(long id, String applicationId) {
        return received.getOrDefault(key(id, applicationId), new ArrayList<>());
    }

    private static String key(long id, String applicationId) {
        return id + "/" + canonical(applicationId);
    }

    // The SDK hands over application ids in capitals, without spaces and dashes.
    private static String canonical(String applicationId) {
        return applicationId.toUpperCase(Locale.US).replaceAll("[\\s\\-]", "");
    }

    private boolean reachable(IQDevice device, String applicationId) {
        IQDevice watch = watches.get(device.getDeviceIdentifier());
        return watch != null && watch.getStatus() == IQDevice.IQDeviceStatus.CONNECTED
                && installedApps.get(watch.getDeviceIdentifier()).contains(canonical(applicationId));
    }

    private void reply(String notificationPackage, String action, IQDevice device, Intent extras) {
        context.sendBroadcast(new Intent(action)
                .setPackage(notificationPackage)
                .putExtras(extras)
                .putExtra(ConnectIQ.EXTRA_REMOTE_DEVICE, device));
    }

    @Override
    public List<IQDevice> getConnectedDevices() {
        List<IQDevice> connected = new ArrayList<>();
        for (IQDevice watch : watches.values()) {
            if (watch.getStatus() == IQDevice.IQDeviceStatus.CONNECTED) {
                connected.add(watch);
            }
        }
        return connected;
    }

    @Override
    public List<IQDevice> getKnownDevices() {
        return new ArrayList<>(watches.values());
    }

    @Override
    public int getStatus(IQDevice device) {
        IQDevice watch = watches.get(device.getDeviceIdentifier());
        return (watch == null ? IQDevice.IQDeviceStatus.NOT_PAIRED : watch.getStatus()).ordinal();
    }

    @Override
    public void getApplicationInfo(String notificationPackage, String notificationAction,
            IQDevice device, String applicationId) {
        // Answers at once with the fixed APP_VERSION for any installed app, where the real Garmin
        // Connect asks the watch and reports the version actually installed there.
        reply(notificationPackage, notificationAction, device, new Intent()
                .putExtra(ConnectIQ.EXTRA_APPLICATION_ID, applicationId)
                .putExtra(ConnectIQ.EXTRA_APPLICATION_VERSION,
                        reachable(device, applicationId) ? APP_VERSION : NOT_INSTALLED));
    }

    @Override
    public void sendMessage(IQMessage message, IQDevice device, IQApp app) throws RemoteException {
        // Delivery here succeeds whenever the watch is marked connected and has the app, and the
        // status broadcast goes out before this call returns, where the real Garmin Connect sends
        // the message to the watch and reports the outcome later.
        boolean delivered = reachable(device, app.getApplicationId());
        if (delivered) {
            List<Object> messages = received.computeIfAbsent(
                    key(device.getDeviceIdentifier(), app.getApplicationId()),
                    key -> new ArrayList<>());
            try {
                for (MonkeyType<?> item : Serializer.deserialize(message.messageData)) {
                    messages.add(IQMessageHelper.INSTANCE.convertToJava(item));
                }
            } catch (Exception e) {
                throw new RemoteException(e.toString());
            }
        }
        reply(message.notificationPackage, message.notificationAction, device, new Intent()
                .putExtra(ConnectIQ.EXTRA_STATUS, delivered ? 0 : 1)
                .putExtra(ConnectIQ.EXTRA_APPLICATION_ID, app.getApplicationId()));
    }

    // What MapsActivity does not use does nothing.
    @Override
    public boolean openStore(String applicationId) {
        return false;
    }

    @Override
    public void openApplication(String notificationPackage, String notificationAction,
            IQDevice device, IQApp app) {
    }

    @Override
    public void sendImage(IQMessage message, IQDevice device, IQApp app) {
    }

    @Override
    public void registerApp(IQApp app, String notificationAction, String notificationPackage) {
    }

    @Override
    public void sendTransientMessage(IQMessage message, IQDevice device, IQApp app) {
    }

    @Override
    public String getPartNumber(IQDevice device) {
        return null;
    }

    @Override
    public List<IQDevice> getLinkedCompanionDevices() {
        return new ArrayList<>();
    }

    @Override
    public void unregisterApp(IQApp app, String notificationPackage) {
    }

    @Override
    public void registerAppWithBindingService(String applicationId, String notificationPackage,
            String notificationAction) {
    }

    @Override
    public void unregisterAppWithBindingService(String applicationId, String notificationPackage) {
    }
}
