package com.welletec.biblia.nvi.emportugues;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Network checks for the download cache, read from the device's network interfaces.
 */
public final class NetworkState
{
    private NetworkState()
    {
    }

    /** True while some network other than the loopback is up. */
    public static boolean isAvailable()
    {
        return hasInterfaceUp("");
    }

    /** Same check as isAvailable. */
    public static boolean isConnected()
    {
        return isAvailable();
    }

    /** True while a Wi-Fi interface (wlan*) is up. */
    public static boolean isWifi()
    {
        return hasInterfaceUp("wlan");
    }

    private static boolean hasInterfaceUp(String namePrefix)
    {
        try
        {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces != null && interfaces.hasMoreElements())
            {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback()
                        && networkInterface.getName().startsWith(namePrefix))
                {
                    return true;
                }
            }
        }
        catch (SocketException e)
        {
            e.printStackTrace();
        }
        return false;
    }
}
