/*
 * Plain record of two raw fields from one NetBIOS name query answer entry.
 */
package com.dralarix.urlreader;

/**
 * One address entry of a NetBIOS name query answer: the NB flags and the IPv4 address, big-endian.
 */
class Address {
    short m_flags;
    int m_address;
}
