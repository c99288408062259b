/*
 * Unit tests for IpRangeFilter. Each test builds a filter from a mask string and asks whether a
 * parsed address lies inside it. The cases cover single addresses, blocks written with a prefix
 * length or a dotted netmask, a mismatched address family, and masks the constructor must reject.
 */
package com.tallezo.velrenor.session.auth;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;

import org.junit.Test;

public class IpRangeFilterTest
{
  /**
   * Builds a fresh filter on each call, so no state carries between assertions.
   * InetAddress.getByName parses these literal addresses without a name lookup.
   */
  private static boolean inRange(String mask, String address) throws Exception
  {
    return new IpRangeFilter(mask).isInRange(InetAddress.getByName(address));
  }

  @Test
  public void singleAddressMatchesOnlyItself() throws Exception
  {
    assertTrue(inRange("10.1.2.3", "10.1.2.3"));
    assertFalse(inRange("10.1.2.3", "10.1.2.4"));
  }

  @Test
  public void cidrAndNetmaskCoverTheirBlockOnly() throws Exception
  {
    assertTrue(inRange("192.168.4.0/22", "192.168.7.255"));
    assertFalse(inRange("192.168.4.0/22", "192.168.8.0"));
    assertTrue(inRange("192.168.4.0/255.255.252.0", "192.168.5.1"));
    assertFalse(inRange("192.168.4.0/255.255.252.0", "192.168.3.255"));
    // A zero prefix keeps no bits, so every IPv4 address matches.
    assertTrue(inRange("0.0.0.0/0", "8.8.8.8"));
  }

  @Test
  public void otherAddressFamilyIsNotInRange() throws Exception
  {
    // The IPv6 loopback must not match an IPv4 block, not even the IPv4 loopback block.
    assertFalse(inRange("127.0.0.0/8", "::1"));
  }

  @Test(expected = Exception.class)
  public void badMaskIsRefused() throws Exception
  {
    // A prefix longer than the 32 bits of an IPv4 address must make the constructor throw.
    new IpRangeFilter("10.1.2.0/33");
  }

  @Test(expected = Exception.class)
  public void hostNameIsRefused() throws Exception
  {
    // A host name instead of a literal address must make the constructor throw.
    new IpRangeFilter("lab.example.org");
  }
}
