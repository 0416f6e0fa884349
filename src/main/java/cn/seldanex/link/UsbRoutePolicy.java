package cn.seldanex.link;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The USB routes this build allows, in the order given, and the modes that choose among them. */
public final class UsbRoutePolicy {
    private final List<String> routes;

    public UsbRoutePolicy(String allowed) {
        List<String> list = new ArrayList<>();
        for (String item : allowed.split(",")) {
            String route = item.trim();
            if (!route.equals("adb") && !route.equals("mtp") && !route.equals("aoa"))
                throw new IllegalArgumentException("未知 USB 连接方式：" + route);
            if (!list.contains(route)) list.add(route);
        }
        routes = Collections.unmodifiableList(list);
    }

    public List<String> routes() { return routes; }

    public boolean allows(String route) { return routes.contains(route); }

    /** "auto" or one allowed route; anything else reads as "auto". */
    public String normalizeMode(String value) { return allows(value) ? value : "auto"; }
}
