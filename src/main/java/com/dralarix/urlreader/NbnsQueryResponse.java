/*
 * Parses one name query answer record from a NetBIOS reply and turns its data into a list of
 * addresses. fill must run first; getAddresses then reads the stored data bytes, which hold one
 * 6-byte entry per address.
 */
package com.dralarix.urlreader;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;

class NbnsQueryResponse
{
/* UCHAR	*/ /* BYTE */ byte m_nameLength;     // [0]
		    /* UCHAR*/ /* BYTE */ byte[] m_name = new byte[32];  // [1-32]
/* UCHAR	*/ /* BYTE */ byte m_nameZeroTerminator; // [33] - 0x00
/* USHORT	*/ /* WORD */ int m_type;  // [34-35]
/* USHORT	*/ /* WORD */ int m_class;// [36-37]
/* ULONG	*/ /* DWORD */ int m_ttl; // [38-41]
/* USHORT	*/ /* WORD */ short m_rdlength; // [42-43]
		    /* UCHAR */ byte[] m_address;

    NbnsQueryResponse()
    {
        m_nameLength = 0;
        m_nameZeroTerminator = 0;
/* USHORT	*/ /* WORD */ m_type = 0;
/* USHORT	*/ /* WORD */ m_class = 0;
/* ULONG	*/ /* DWORD */ m_ttl = 0;
/* USHORT	*/ /* WORD */ m_rdlength = 0;
		    /* UCHAR */ m_address = null;
    }

    void fill(DataInputStream input) throws Exception
    {
        try
        {
            m_nameLength = input.readByte();
            input.read(m_name);
            m_nameZeroTerminator = input.readByte();
            m_type = input.readShort();
            m_class = input.readShort();
            m_ttl = input.readInt();
            m_rdlength = input.readShort();

	        // Data shorter than one 4-byte address leaves m_address null, which getAddresses
	        // reports as an empty list.
	        if (m_rdlength < 4)
	        {
		        return;
	        }

            m_address = new byte[m_rdlength];
            input.read(m_address);
        }
        catch (Exception e) { throw e; }
    }

    ArrayList<Address> getAddresses()
    {
        ArrayList<Address> addresses = new ArrayList<>();

	    if (m_address == null)
        {
		    return addresses;
        }

        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(m_address));

	    // Each entry is a 2-byte flag word followed by a 4-byte IPv4 address, so 12 data bytes
	    // give two entries. A read that runs past the end throws, and that partial entry is
	    // skipped.
	    for (int count = 0 ; count < m_address.length ; count += 6)
	    {
		    Address address = new Address();

            try
            {
                address.m_flags = stream.readShort();
                address.m_address = stream.readInt();

                addresses.add(address);
            }
            catch (Exception e)
            {
            }
	    }

        return addresses;
    }
}
