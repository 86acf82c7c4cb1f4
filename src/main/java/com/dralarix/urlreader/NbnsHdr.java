/*
 * Holds the 12-byte NetBIOS name service header and moves it to and from a byte stream as six
 * big-endian 16-bit words. The second word packs four fields; getFlag joins them for send and
 * setFlag splits them after fill, so callers only ever set or read the separate fields, never the
 * raw word.
 */
package com.dralarix.urlreader;

import java.io.DataInputStream;
import java.io.DataOutputStream;

class NbnsHdr
{
/* USHORT */ short m_transactionId;		// [0-1]
/* USHORT */ short m_isResponse;	// [2-3] First 1 bit
		    /* USHORT */ int m_opcode;		// [2-3] Next 4 bits
		    /* USHORT */ int m_flags;		// [2-3] Next 7 bits
		    /* USHORT */ short m_rcode;		// [2-3] Last 4 bits

/* USHORT */ short m_questionCount;		// [4-5]
/* USHORT */ short m_answerRecordCount;	// [6-7]
/* USHORT */ short m_authorityRecordCount;	// [8-9]
/* USHORT */ short m_additionalRecordCount;  // [10-11]

    NbnsHdr()
    {
        m_transactionId = 0;
        m_isResponse = 0;
        m_opcode = 0;
        m_flags = 0;
        m_rcode = 0;

        m_questionCount = 0;
        m_answerRecordCount = 0;
        m_authorityRecordCount = 0;
        m_additionalRecordCount = 0;
    }

    /**
     * Builds the flag word from its parts: the response bit at 15, opcode at bits 11-14, flags at
     * 4-10 and rcode at 0-3. For example, opcode 0 with flags 0x11 gives 0x0110. Fields are not
     * masked here, so callers must keep each within its width.
     */
    private short getFlag()
    {
        short flag = 0;
        flag |= (m_isResponse << 15);
        flag |= (m_opcode << 11);
        flag |= (m_flags << 4);
        flag |= m_rcode;

        return flag;
    }

    /**
     * Inverse of getFlag; every shift is masked, so sign extension of the short never leaks into a
     * field.
     */
    private void setFlag(short flag)
    {
        m_isResponse = (short)((flag >> 15) & 0x1);
        m_opcode = (flag >> 11) & 0xF;
        m_flags = (flag >> 4) & 0x7F;
        m_rcode = (short)(flag & 0xF);
    }

    void send(DataOutputStream output) throws Exception
    {
        try
        {
            output.writeShort(m_transactionId);
            output.writeShort(getFlag());
            output.writeShort(m_questionCount);
            output.writeShort(m_answerRecordCount);
            output.writeShort(m_authorityRecordCount);
            output.writeShort(m_additionalRecordCount);
        }
        catch (Exception e) { throw e; }
    }

    void fill(DataInputStream input) throws Exception
    {
        try
        {
            m_transactionId = input.readShort();
            setFlag(input.readShort());
            m_questionCount = input.readShort();
            m_answerRecordCount = input.readShort();
            m_authorityRecordCount = input.readShort();
            m_additionalRecordCount = input.readShort();
        }
        catch (Exception e) { throw e; }
    }
}
