/*
 * Device update request holding a user token and a device; toMap flattens them into nested maps
 * with the paths user.token, device.model.name, device.os.name and device.os.version.
 */
package jp.co.cyberagent.base.dto;

import java.util.HashMap;
import java.util.Map;

public class ParrotDeviceUpdate extends Loggable {
    public final ParrotUserToken user = new ParrotUserToken();
    public final ParrotUserDevice device = new ParrotUserDevice();

    public Map<String, Object> toMap() {
        final Map<String, Object> map = new HashMap<>();
        final Map<String, Object> user = new HashMap<>();
        final Map<String, Object> device = new HashMap<>();
        final Map<String, Object> model = new HashMap<>();
        final Map<String, Object> os = new HashMap<>();

        // Child maps are added before they are filled, which is fine because the parent holds
        // references to the same map objects.
        map.put("user", user);
        user.put("token", this.user.token);

        map.put("device", device);
        device.put("model", model);
        // Dereferences this.device.model and, below, this.device.os, so both must be non-null or
        // toMap throws NullPointerException.
        model.put("name", this.device.model.name);
        device.put("os", os);
        os.put("name", this.device.os.name);
        os.put("version", this.device.os.version);
        return map;
    }
}
