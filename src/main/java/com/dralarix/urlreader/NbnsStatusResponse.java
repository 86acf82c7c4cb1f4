/*
 * Parses the answer record of a NetBIOS node status reply and walks the name table in its data.
 * fill reads the fixed fields and the name count, then keeps m_rdlength bytes of data. getNodeName
 * decodes one 18-byte table entry per call and returns the offset of the next, so callers start at
 * 0 and chain the result until -1.
 */
package com.dralarix.urlreader;

import java.io.DataInputStream;
import java.util.HashMap;
import java.util.Map;

class NbnsStatusResponse
{
    /* UCHAR	*/ /* BYTE */ byte m_nameLength;     // [0]
            /* UCHAR*/ /* BYTE */ byte[] m_name = new byte[32];  // [1-32]
    /* UCHAR	*/ /* BYTE */ byte m_nameZeroTerminator; // [33] - 0x00
    /* USHORT	*/ /* WORD */ int m_type;  // [34-35]
    /* USHORT	*/ /* WORD */ int m_class;// [36-37]
    /* ULONG	*/ /* DWORD */ int m_ttl; // [38-41]
    /* USHORT	*/ /* WORD */ short m_rdlength; // [42-43]
    /* UCHAR	*/ /* BYTE */ byte m_numnames; // [44]
            /* NODENAME */ byte[] m_nodename;

    NbnsStatusResponse()
    {
        m_nameLength = 0;
        m_nameZeroTerminator = 0;
/* USHORT	*/ /* WORD */ m_type = 0;
/* USHORT	*/ /* WORD */ m_class = 0;
/* ULONG	*/ /* DWORD */ m_ttl = 0;
/* USHORT	*/ /* WORD */ m_rdlength = 0;
/* UCHAR	*/ /* BYTE */ m_numnames = 0; // [44]
        m_nodename = null;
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
            m_numnames = input.readByte();

	        // A zero data length leaves m_nodename null; getNodeName checks m_rdlength for zero
	        // before touching the array.
	        if (m_rdlength == 0)
	        {
		        return;
	        }

            m_nodename = new byte[m_rdlength];
            input.read(m_nodename);
        }
        catch (Exception e) { throw e; }
    }

    int getNodeName(int offset, NameType nameType)
    {
        if (m_numnames == 0)
        {
            return -1;
        }

        if (m_rdlength == 0)
        {
            return -1;
        }

	    // Needs a full 18-byte entry within the data: with m_rdlength 37, offset 18 passes (36)
	    // but offset 36 fails (54).
	    if (offset+18 > m_rdlength)
	    {
		    return -1;
	    }

	    for (int index = offset ; index < offset + 16 ; ++index)
	    {
		    byte cur = m_nodename[index];
		    nameType.name += Character.toString((char)(cur));
	    }

        // The two bytes after the 16-character name are the entry's flags: bit 15 marks a group
        // name and bits 13-14 the node type, so 0x8000 gives a group B node.
        short flags = (short)((m_nodename[offset+16] << 8) | m_nodename[offset+17]);

	    if ((flags & 0x8000) == 0)
	    {
		    nameType.groupType = GroupType.unique;
	    }
	    else
	    {
            nameType.groupType = GroupType.group;
        }

        // trim removes the space padding and control characters, such as a zero suffix byte, from
        // both ends.
        nameType.name = nameType.name.trim();
        nameType.nodeType = NodeType.valueOf((flags & 0x6000) >> 13);

	    return (offset+18);
    }

    enum GroupType { unique, group }
    enum NodeType
    {
        B(0),
        P(1),
        M(2),
        Reserved(3);

        public  int numVal;

        NodeType(int numVal) { this.numVal = numVal; }

        private static final Map<Integer, NodeType> BY_INT = new HashMap<>();
        static
        {
            for (NodeType val : values())
            {
                BY_INT.put(val.numVal, val);
            }
        }

        /**
         * Looks up by number, unlike the built-in valueOf(String); the mask in getNodeName limits
         * input to 0-3, all of which are mapped.
         */
        public static NodeType valueOf(int val) { return BY_INT.get(val); }
    }
}
