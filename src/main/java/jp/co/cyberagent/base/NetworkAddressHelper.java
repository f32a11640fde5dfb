/*
 * Finds this device's non-loopback IP addresses and keeps the last non-empty result as a fallback.
 * scanNetworkInterfaces sorts each address into an IPv4, IPv6 link-local, P2P link-local or
 * site-local slot. resolveAddresses swaps in the cached fallback when a scan finds nothing and
 * refreshes the cache otherwise, and getIpAddress returns the first requested kind that is
 * present. While monitoring is on, each connectivity broadcast triggers a rescan so the fallback
 * follows the network; startMonitor does nothing without the network state permission.
 */
package jp.co.cyberagent.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Locale;

class NetworkAddressHelper {
    private static final String logTag = NetworkAddressHelper.class.getSimpleName();

    /**
     * Holds one address per kind, each null when that kind was not found. Values are upper-case,
     * with any scope ID removed.
     */
    static class AddressInfo {
        // Can be null
        public String ipv4;
        /** fe80:from linklocal */
        public String ipv6LinkLocal;
        /** fe80:for P2P from linklocal */
        public String ipv6LinkLocalP2P;
        /** fec0: from sitelocal **/
        public String ipv6SiteLocal;

        public boolean isEmpty() {
            return ipv4 == null && ipv6LinkLocal == null
                    && ipv6SiteLocal == null && ipv6LinkLocalP2P == null;
        }

        @Override
        public String toString() {
            return "ipv4:" + ipv4
                    + ", %n ipv6LinkLocal:" + ipv6LinkLocal
                    + ", %n ipv6LinkLocalP2P:" + ipv6LinkLocalP2P
                    + ", %n ipv6SiteLocal:" + ipv6SiteLocal;
        }

        /**
         * Copies all four fields, nulls included; a null argument leaves this object unchanged.
         */
        public void copyFrom(AddressInfo info) {
            if (info != null) {
                this.ipv4 = info.ipv4;
                this.ipv6LinkLocal = info.ipv6LinkLocal;
                this.ipv6LinkLocalP2P = info.ipv6LinkLocalP2P;
                this.ipv6SiteLocal = info.ipv6SiteLocal;
            }
        }
    }

    public enum AddressType {
        IPv4,
        IPv6LinkLocal,
        IPv6SiteLocal,
        IPv6LinkLocalP2P,
        Unspecified // Always return 0.0.0.0
    }

    /**
     * Set by startMonitor. It stays null when the permission is missing, and then stopMonitor does
     * nothing.
     */
    private static ConnectivityReceiver receiver;
    /**
     * Last non-empty scan result; it also serves as the lock for reading and writing itself.
     */
    private static final AddressInfo fallbackInfo = new AddressInfo();

    private NetworkAddressHelper() { }

    public static void startMonitor(Context context) {
        if (hasPermission(context, "android.permission.ACCESS_NETWORK_STATE")) {
            receiver = new ConnectivityReceiver(context);
            receiver.register();
        }
    }

    public static void stopMonitor() {
        if (receiver != null) {
            receiver.unregister();
        }
    }

    @NonNull
    public static String getIpAddress(@NonNull AddressType... addressTypes) {
        AddressInfo info = resolveAddresses();
        String address = null;
        for (AddressType t : addressTypes) {
            address = getAddressOf(info, t);
            if (address != null) {
                break;
            }
        }

        return address == null ? "0.0.0.0" : address;
    }

    @Nullable
    private static String getAddressOf(@NonNull AddressInfo info,
                                       @NonNull AddressType addressType) {
        switch (addressType) {
            case Unspecified: return null;
            case IPv4: return info.ipv4;
            case IPv6LinkLocal: return info.ipv6LinkLocal;
            case IPv6LinkLocalP2P: return info.ipv6LinkLocalP2P;
            case IPv6SiteLocal: return info.ipv6SiteLocal;
            default: return null;
        }
    }

    private static boolean hasPermission(Context context, String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }


    /**
     * Returns a fresh object on each call, so callers can read it without holding the lock.
     */
    @NonNull
    private static AddressInfo resolveAddresses() {
        // fallbackInfo is shared across threads, so it is only copied under its lock.
        AddressInfo info = scanNetworkInterfaces();
        synchronized (fallbackInfo) {
            // Example: when the scan finds nothing, such as with no network up, the caller gets
            // the addresses seen by the last successful scan.
            if (info.isEmpty()) {
                info.copyFrom(fallbackInfo);
            } else {
                fallbackInfo.copyFrom(info);
            }
        }

        return info;
    }

    @NonNull
    private static AddressInfo scanNetworkInterfaces() {
        // get internal local address.
        AddressInfo info = new AddressInfo();
        // A SocketException, or a NullPointerException such as one from a null interface list,
        // ends the scan early and returns whatever was collected so far.
        try {
            Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
            while (ifaces.hasMoreElements()) {
                NetworkInterface iface = ifaces.nextElement();
                Enumeration<InetAddress> addrs = iface.getInetAddresses();

                while (addrs.hasMoreElements()) {
                    InetAddress addr = addrs.nextElement();
                    // Loopback addresses are skipped. For the rest, a later interface or address
                    // overwrites an earlier one of the same kind.
                    if (!addr.isLoopbackAddress()) {
                        // Upper-casing lets isP2p match its upper-case suffix regardless of how
                        // the system writes the name.
                        String address = addr.getHostAddress().toUpperCase(Locale.ENGLISH);
                        String stripped = stripScopeId(address);
                        if (addr instanceof Inet4Address) {
                            info.ipv4 = stripped;
                        }
                        if (addr instanceof Inet6Address && addr.isLinkLocalAddress()) {
                            // The P2P check uses the address before the scope ID is stripped,
                            // since only the scope part after '%' can end in P2P0.
                            if (isP2p(address)) {
                                info.ipv6LinkLocalP2P = stripped;
                            } else {
                                info.ipv6LinkLocal = stripped;
                            }
                        }
                        if (addr instanceof Inet6Address && addr.isSiteLocalAddress()) {
                            info.ipv6SiteLocal = stripped;
                        }
                    }
                }
            }
        } catch (SocketException | NullPointerException e) {
            //ignore
        }

        return info;
    }

    private static boolean isP2p(String address) {
        return address.endsWith("P2P0");
    }

    /**
     * Example: "FE80::1%WLAN0" becomes "FE80::1"; an address without '%' passes through unchanged.
     */
    private static String stripScopeId(String address) {
        int idx = address.indexOf('%');
        return idx >= 0 ? address.substring(0, idx) : address;
    }

    /**
     * Registered on the application context rather than the caller's. Each connectivity broadcast
     * reruns resolveAddresses to refresh the fallback.
     */
    static class ConnectivityReceiver extends BroadcastReceiver {
        private final Context appContext;

        public ConnectivityReceiver(Context context) {
            this.appContext = context.getApplicationContext();
        }

        private void onConnectivityChanged(Context context, Intent intent) {
            // Refresh cache
            resolveAddresses();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action;
            // A null intent is ignored, and only the connectivity action triggers a refresh.
            if (intent == null) {
                return;
            }

            action = intent.getAction();
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                onConnectivityChanged(context, intent);
            }
        }

        public void register() {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            appContext.registerReceiver(this, intentFilter);
        }

        public void unregister() {
            appContext.unregisterReceiver(this);
        }
    }
}
