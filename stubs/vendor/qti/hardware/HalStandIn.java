// Stand-in support (stubs/), with no vendor counterpart: what a HAL stand-in received, its death,
// and the HIDL service registry that the HIDL stand-ins' registerAsService and getService share.
package vendor.qti.hardware;

import android.os.IBinder;
import android.os.IHwBinder;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;

public class HalStandIn {
    private static final Map<String, Object> sHidlServices = new ConcurrentHashMap<>();

    /** Each message received, in order: the method's name, then its argument's values. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<>());

    private final Map<IHwBinder.DeathRecipient, Long> mHidlRecipients = new ConcurrentHashMap<>();
    private final List<IBinder.DeathRecipient> mAidlRecipients =
            Collections.synchronizedList(new ArrayList<>());

    /** As HIDL's registerAsService: getService(interfaceName, instance) finds it from now on. */
    public static void registerHidl(String interfaceName, String instance, Object service) {
        sHidlServices.put(interfaceName + "/" + instance, service);
    }

    @SuppressWarnings("unchecked")
    public static <T> T getHidl(String interfaceName, String instance) {
        Object service = sHidlServices.get(interfaceName + "/" + instance);
        if (service == null) {
            throw new NoSuchElementException(interfaceName + "/" + instance + " is not registered");
        }
        return (T) service;
    }

    public void record(String method, Object arg) {
        received.add(method + " " + describe(arg));
    }

    public boolean linkToDeath(IHwBinder.DeathRecipient recipient, long cookie) {
        mHidlRecipients.put(recipient, cookie);
        return true;
    }

    public void linkToDeath(IBinder.DeathRecipient recipient) {
        mAidlRecipients.add(recipient);
    }

    /** The HAL's process dies: every linked death recipient is called once. */
    public void die() {
        List<IBinder.DeathRecipient> aidl = new ArrayList<>(mAidlRecipients);
        Map<IHwBinder.DeathRecipient, Long> hidl = Map.copyOf(mHidlRecipients);
        mAidlRecipients.clear();
        mHidlRecipients.clear();
        aidl.forEach(IBinder.DeathRecipient::binderDied);
        hidl.forEach(IHwBinder.DeathRecipient::serviceDied);
    }

    /** Values as text: a struct's public fields in declaration order, nested structs in braces. */
    static String describe(Object value) {
        if (value == null || value instanceof String || value instanceof Number
                || value instanceof Iterable) {
            return String.valueOf(value);
        }
        if (value instanceof Object[]) {
            return Arrays.toString((Object[]) value);
        }
        List<String> fields = new ArrayList<>();
        for (Field f : value.getClass().getDeclaredFields()) {
            if (Modifier.isPublic(f.getModifiers()) && !Modifier.isStatic(f.getModifiers())) {
                try {
                    fields.add(f.getName() + "=" + describe(f.get(value)));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return "{" + String.join(", ", fields) + "}";
    }
}
