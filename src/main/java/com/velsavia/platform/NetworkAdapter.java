package com.velsavia.platform;

import com.velsavia.util.InvalidArgumentException;

import java.util.List;

/**
 * A record type used internally for the host ID.
 */
class NetworkAdapter
{
    /** A MAC address prefix which is disallowed. */
    final static private String DISALLOWED_PREFIX_A = "444553";

    /** A MAC address prefix which is disallowed. */
    final static private String DISALLOWED_PREFIX_B = "000000000000";

    /** A MAC address prefix which is disallowed. */
    final static private String DISALLOWED_PREFIX_C = "FFFFFFFFFFFF";

    /** A MAC address prefix which is disallowed. */
    final static private String DISALLOWED_PREFIX_D = "0a00270000";

    /** All the disallowed prefixes */
    final static private String[] DISALLOWED_PREFIXES = {
            DISALLOWED_PREFIX_A.toUpperCase(),
            DISALLOWED_PREFIX_B.toUpperCase(),
            DISALLOWED_PREFIX_C.toUpperCase(),
            DISALLOWED_PREFIX_D.toUpperCase()};

    /** The adapter interface name, e.g "Ethernet 1". */
    final String interfaceName;

    /** The MAC address. */
    final String macAddress;

    /**
     * Constructor.
     *
     * @param interfaceName The adapter interface name, e.g "Ethernet 1".
     * @param mac           A 12-character string, containing the MAC address.
     */
    NetworkAdapter(final String interfaceName,
                   final String mac)
            throws InvalidArgumentException
    {
        // Upper-casing first makes the length, hex and prefix checks case-insensitive, and the
        // stored address is always upper case.
        String upperMac = mac.toUpperCase();

        // Exactly 12 hex digits with no separators, e.g. "001A2B3C4D5E". A colon-separated form
        // fails here, so callers run normalizeMac first.
        if (upperMac.length() != 12)
        {
            throw new InvalidArgumentException("invalid MAC address: " + upperMac + " (not 12 characters)");
        }
        try
        {
            // Parsed only to check the characters. Twelve hex digits are at most 48 bits, so a
            // valid address always fits in a long.
            Long.parseUnsignedLong(upperMac, 16);
        } catch (NumberFormatException nfe)
        {
            throw new InvalidArgumentException("invalid MAC address: " + upperMac + " (contains characters that not [0..9],[A..F])");
        }
        // The prefixes were upper-cased when the array was built, so the lower-case fourth one
        // still matches. Two of them are a full 12 characters long, so each matches only one exact
        // address.
        for (String prefix : DISALLOWED_PREFIXES)
        {
            if (upperMac.startsWith(prefix))
            {
                throw new InvalidArgumentException("disallowed MAC address: " + upperMac);
            }
        }

        // Fields are set only after every check passes, so an instance always holds a valid
        // upper-case address.
        this.interfaceName = interfaceName;
        this.macAddress = upperMac;
    }

    public String toString()
    {
        return this.interfaceName + ": " + this.macAddress;
    }

    /**
     * Selects a preferred network adapter from a list of adapters,
     * selecting a typical interface which would normally be known to the user.
     *
     * @param adapters a List of network adapters.
     * @return the preferred network adapter.
     * The return value will be null if the list of adapters is empty.
     */
    static NetworkAdapter selectPreferred(final List<NetworkAdapter> adapters)
    {
        // A single adapter is returned whatever its name. An empty list falls through every pass
        // and yields null, and a null list throws NullPointerException.
        if (adapters.size() == 1)
        {
            return adapters.get(0);
        }
        NetworkAdapter preferredAdapter = null;

        // first select on the basis of whether the interface name contains the word Ethernet or PCI, but not Virtual
        for (NetworkAdapter adapter : adapters)
        {
            // Names are matched case-insensitively. Only the first match in list order is kept,
            // because later matches are ignored once preferredAdapter is set. The passes rank
            // Ethernet/PCI, then Bluetooth, then Wireless, then the first adapter.
            if (preferredAdapter == null &&
                    (adapter.interfaceName.toUpperCase().contains("ETHERNET") ||
                            adapter.interfaceName.toUpperCase().contains("PCI")) &&
                    !adapter.interfaceName.toUpperCase().contains("VIRTUAL"))
            {
                preferredAdapter = adapter;
            }
        }

        if (preferredAdapter == null)
        {
            // second select on the basis of whether the interface name contains the word Bluetooth
            for (NetworkAdapter adapter : adapters)
            {
                // Unlike the other passes, this one does not exclude names containing "virtual".
                if (preferredAdapter == null &&
                        adapter.interfaceName.toUpperCase().contains("BLUETOOTH"))
                {
                    preferredAdapter = adapter;
                }
            }
        }

        if (preferredAdapter == null)
        {
            // third select on the basis of whether the interface name contains the word Wireless, but not Virtual
            for (NetworkAdapter adapter : adapters)
            {
                if (preferredAdapter == null &&
                        adapter.interfaceName.toUpperCase().contains("WIRELESS") &&
                        !adapter.interfaceName.toUpperCase().contains("VIRTUAL"))
                {
                    preferredAdapter = adapter;
                }
            }
        }

        if (preferredAdapter == null)
        {
            // fourth select on the basis of just selecting the first network interface
            if (adapters.size() > 0)
            {
                preferredAdapter = adapters.get(0);
            }
        }

        return preferredAdapter;
    }

    /**
     * Selects a preferred network adapter, based on its interface name starting with "en".
     *
     * @param adapters a List of network adapters.
     * @return the preferred network adapter.
     * The return value will be null if the list of adapters is empty.
     */
    static NetworkAdapter selectEnPrefixed(final List<NetworkAdapter> adapters)
    {
        if (adapters.size() == 1)
        {
            return adapters.get(0);
        }
        NetworkAdapter preferredAdapter = null;

        // first select on the basis of whether the interface name starts with "en"
        for (NetworkAdapter adapter : adapters)
        {
            // The match ignores case, so "EN0" and "enp3s0" both qualify, and the first such
            // adapter in list order wins.
            if (preferredAdapter == null &&
                    adapter.interfaceName.toLowerCase().startsWith("en"))
            {
                preferredAdapter = adapter;
            }
        }

        if (preferredAdapter == null)
        {
            // second select on the basis of just selecting the first network interface
            if (adapters.size() > 0)
            {
                preferredAdapter = adapters.get(0);
            }
        }

        return preferredAdapter;
    }


    /**
     * Selects a likely physical network adapter from a list of adapters.
     *
     * @param adapters a List of network adapters.
     * @return the selected network adapter.
     * The return value will be null if the list of adapters is empty.
     */
    static NetworkAdapter selectPhysical(final List<NetworkAdapter> adapters)
    {
        if (adapters.size() == 1)
        {
            return adapters.get(0);
        }
        NetworkAdapter selectedAdapter = null;

        // first select on the basis of whether the interface name contains the word Ethernet, pci, bluetooth or thunderbolt, but not virtual
        for (NetworkAdapter adapter : adapters)
        {
            // All four keywords rank equally here, so the earliest non-virtual match in list order
            // wins.
            if (selectedAdapter == null &&
                    (adapter.interfaceName.toLowerCase().contains("ethernet") ||
                            adapter.interfaceName.toLowerCase().contains("pci") ||
                            adapter.interfaceName.toLowerCase().contains("bluetooth") ||
                            adapter.interfaceName.toLowerCase().contains("thunderbolt")) &&
                    !adapter.interfaceName.toLowerCase().contains("virtual"))
            {
                selectedAdapter = adapter;
            }
        }

        if (selectedAdapter == null)
        {
            // second select on the basis of just selecting the first network interface
            if (adapters.size() > 0)
            {
                selectedAdapter = adapters.get(0);
            }
        }

        return selectedAdapter;
    }

    /**
     * Normalises a MAC address into a string of bytes in hex.
     *
     * @param mac       The MAC address.
     * @param separator The separator between the bytes
     * @return the MAC address as a hex string.
     * @throws InvalidArgumentException if the MAC address could not be parsed.
     */
    static String normalizeMac(final String mac,
                               final String separator)
            throws InvalidArgumentException
    {
        // The separator is a regular expression, as in String.split. Trailing empty parts are
        // dropped, so "aa:bb:cc:dd:ee:ff:" still has 6 parts.
        String[] bytes = mac.split(separator);
        if (bytes.length == 6)
        {
            StringBuilder sb = new StringBuilder();
            for (String b : bytes)
            {
                // Only the first two characters of each part are kept, so "0a1" becomes "0A". A
                // one-character part such as "a" is rejected rather than padded. Example:
                // "00:1a:2b:3c:4d:5e" gives "001A2B3C4D5E". Hex validity is checked later by the
                // constructor, not here.
                if (b.length() >= 2)
                {
                    sb.append(b.substring(0, 2).toUpperCase());
                }
                else
                {
                    throw new InvalidArgumentException("MAC address has invalid byte: " + b);
                }
            }
            return sb.toString();
        }
        else
        {
            throw new InvalidArgumentException("MAC address does not have 6 parts; " +
                    "it has " + bytes.length);
        }
    }

}
