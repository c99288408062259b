/*
 * The range is parsed once into network bytes and a mask of the same length; isInRange then
 * compares an address with it byte by byte under the mask. IPv4 and IPv6 both work, and an address
 * of the other family never matches.
 */
package com.tallezo.velrenor.session.auth;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * An address range given as a single address (1.2.3.4), an address with a CIDR prefix length
 * (1.2.3.0/24) or an address with a netmask (1.2.3.0/255.255.255.0). The constructor throws
 * on a mask it cannot read.
 */
public class IpRangeFilter
{
  /**
   * 4 bytes for IPv4 or 16 for IPv6; the netmask always has the same length.
   */
  private final byte[] network;
  private final byte[] netmask;

  public IpRangeFilter(String mask) throws UnknownHostException
  {
    String spec = mask.trim();
    String bits = null;
    int slash = spec.indexOf('/');
    if (slash >= 0)
    {
      bits = spec.substring(slash + 1).trim();
      spec = spec.substring(0, slash).trim();
    }
    network = parseAddress(spec);
    if (bits == null)
    {
      // With no mask part every bit must match, e.g. all 32 for 1.2.3.4.
      netmask = prefixMask(network.length * 8, network.length);
    }
    else if (bits.matches("[0-9]+"))
    {
      int prefix = Integer.parseInt(bits);
      // Only digits reach here, so the prefix is never negative; one longer than the address, like
      // /33 on IPv4, is refused.
      if (prefix > network.length * 8)
      {
        throw new IllegalArgumentException("Invalid prefix length: " + mask);
      }
      netmask = prefixMask(prefix, network.length);
    }
    else
    {
      netmask = parseAddress(bits);
      if (netmask.length != network.length)
      {
        throw new IllegalArgumentException("Invalid netmask: " + mask);
      }
    }
  }

  public boolean isInRange(InetAddress address)
  {
    byte[] candidate = address.getAddress();
    if (candidate.length != network.length)
    {
      return false;
    }
    for (int i = 0; i < candidate.length; i++)
    {
      if ((candidate[i] & netmask[i]) != (network[i] & netmask[i]))
      {
        return false;
      }
    }
    return true;
  }

  /** Only literal addresses: a host name is refused rather than looked up. */
  private static byte[] parseAddress(String text) throws UnknownHostException
  {
    // IPv6 text must contain a colon and only hex digits, colons and dots.
    if (!text.matches("[0-9]{1,3}(\\.[0-9]{1,3}){3}") && !(text.contains(":") && text.matches("[0-9a-fA-F:.]+")))
    {
      throw new UnknownHostException("Not an IP address: " + text);
    }
    return InetAddress.getByName(text).getAddress();
  }

  private static byte[] prefixMask(int prefix, int length)
  {
    byte[] mask = new byte[length];
    for (int i = 0; i < length; i++)
    {
      // Byte i gets prefix minus 8i bits, kept between 0 and 8: /20 gives 8, 8, 4, 0, that is
      // 0xFF, 0xFF, 0xF0, 0x00.
      int bitsHere = Math.max(0, Math.min(8, prefix - i * 8));
      mask[i] = (byte) (0xFF << (8 - bitsHere));
    }
    return mask;
  }
}
