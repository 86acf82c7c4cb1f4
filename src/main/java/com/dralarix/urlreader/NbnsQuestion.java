/*
 * Holds a NetBIOS name service question and writes it to a stream in order: a 32-byte encoded name
 * framed by its length byte and a zero terminator, then type and class. send writes m_name whole,
 * so it must stay 32 bytes.
 */
package com.dralarix.urlreader;

import java.io.DataOutputStream;

class NbnsQuestion
{
/* UCHAR	*/ /* BYTE */ byte m_nameLength;     // [0]
		    /* UCHAR*/ /* BYTE */ byte[] m_name = new byte[32];  // [1-32]
/* UCHAR	*/ /* BYTE */ byte m_nameZeroTerminator; // [33] - 0x00
/* USHORT	*/ /* WORD */ int m_type;  // [34-35]
/* USHORT	*/ /* WORD */ int m_class;// [36-37]

    NbnsQuestion()
    {
        m_nameLength = 0;
        m_name = new byte[32];
        m_nameZeroTerminator = 0;
/* USHORT	*/ /* WORD */ m_type = 0;
/* USHORT	*/ /* WORD */ m_class = 0;
    }

    void send(DataOutputStream output) throws Exception
    {
        try
        {
            output.writeByte(m_nameLength);
            output.write(m_name);
            output.writeByte(m_nameZeroTerminator);
            output.writeShort(m_type);
            output.writeShort(m_class);
        }
        catch (Exception e) { throw e; }
    }
}
