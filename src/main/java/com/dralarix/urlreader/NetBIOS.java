/*
 * Resolves hosts on the local network with NetBIOS name service over UDP and reads hardware
 * addresses from the kernel ARP table. getIps broadcasts a name query and reverse-resolves the
 * IPv4 addresses in the answer. getHostName sends a node status query straight to one host and
 * fills a Computer's name and group from the returned name table, and getMac scans /proc/net/arp.
 * Both queries build a header and a question into one buffer, send it, wait up to 10 seconds for a
 * single reply, then parse the header and one answer record from it.
 */
package com.dralarix.urlreader;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;

class NetBIOS
{
    private static final String TAG = "NetBIOS";
    private static final int NTB_PORT = 137;

    enum NbnsOpcode
    {
        Query(0),
        Registration(5),
        Release(6),
        Wack(7),
        Refresh(8);

        private int numVal;

        NbnsOpcode(int numVal) { this.numVal = numVal; }

        public int getNumVal() { return numVal; }
    }

    /**
     * Bit values inside the 7-bit flags field of the header, combined with OR.
     */
    enum NbnsFlags
    {
        Broadcast(0x1),
        RecursionAvilable(0x8),
        RecursionDesired(0x10),
        Truncated(0x20),
        AuthoritativeAnswer(0x40);

        private int numVal;

        NbnsFlags(int numVal) { this.numVal = numVal; }

        public int getNumVal() { return numVal; }
    }

    /**
     * Question types: 0x20 asks for a name's addresses, 0x21 for a host's whole name table.
     */
    enum NbnsQuestionType
    {
        General(0x20),
        NodeStatus(0x21);

        private int numVal;

        NbnsQuestionType(int numVal) { this. numVal = numVal; }

        public int getNumVal() { return  numVal; }
    }

    enum NbnsQuestionClass
    {
        Internet(0x1);

        private int numVal;

        NbnsQuestionClass(int numVal) { this.numVal = numVal; }

        public int getNumVal() { return numVal; }
    }

    /**
     * Splits a byte into two nibbles and adds each to 'A', so 'A' (0x41) becomes 'E','B' and a
     * space (0x20) becomes 'C','A'.
     */
    private static void encodeNetBiosChar(byte[] name, byte input, int offset)
    {
        name[offset] = (byte)((input >> 4) + 'A');
        name[offset+1] = (byte)((input & 0xf) + 'A');
    }

    /**
     * Fills the 32-byte encoded name with the first 15 characters of input, padded with pad, then
     * a zero 16th character encoded as 'A','A' at bytes 30-31. Input beyond 15 bytes is dropped,
     * and getBytes uses the platform charset.
     */
    private static void encodeNetBiosName(byte[] name, String input, byte pad)
    {
        byte[] tempName = input.getBytes();

        int tempindex = 0;

        for (int index = 0 ; index < 30 ; index += 2)
        {
            // index counts encoded bytes, so a 4-byte name fills slots 0-7 and padding starts at
            // slot 8.
            if (index < tempName.length * 2)
            {
                encodeNetBiosChar(name, tempName[tempindex], index);
                ++tempindex;
            }
            else
            {
                encodeNetBiosChar(name, pad, index);
            }
        }

        encodeNetBiosChar(name, (byte) 0, 30);
    }

    static String getBroadcastIp() throws Exception
    {
        WifiManager wifiManager = (WifiManager)GlobalApp.getAppContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo info = wifiManager.getDhcpInfo();

        String broadcastIp = "";

        try
        {
            // The address as text, never a name the network's DNS may give it.
            broadcastIp = InetAddress.getByAddress(ipIntToArray(info.ipAddress)).getHostAddress();
            broadcastIp = broadcastIp.substring(0, (broadcastIp.lastIndexOf('.') + 1));
            return broadcastIp + "255";
	    }
        catch (Exception error)
        {
            return "192.168.1.255";
        }
        catch (Throwable error)
        {
            // For errors that are not Exceptions, returns whatever text was built so far, which
            // may be empty.
            return broadcastIp;
        }
    }

    /**
     * Most significant byte first, matching the int that readInt produced from the reply;
     * 0xC0A80101 gives 192.168.1.1.
     */
    static byte[] ipIntToArrayBigEndian(int ip)
    {
        return new byte[]
            {
                (byte)((ip >> 24) & 0xff),
                (byte)((ip >> 16) & 0xff),
                (byte)((ip >> 8) & 0xff),
                (byte)(ip & 0xff),
            };
    }

    /**
     * Least significant byte first, the order getBroadcastIp uses for the DHCP address int;
     * 0x0101A8C0 gives 192.168.1.1.
     */
    static byte[] ipIntToArray(int ip)
    {
        return new byte[]
            {
                (byte)(ip & 0xff),
                (byte)((ip >> 8) & 0xff),
                (byte)((ip >> 16) & 0xff),
                (byte)((ip >> 24) & 0xff),
            };
    }

    /**
     * Returns the resolved host names, or an array holding only name when the reply has no
     * addresses or anything fails. ConnectionName decides whether to retry by comparing the first
     * element with name.
     */
    static String[] getIps(String name)
    {
        DatagramSocket socket = null;
        try
        {
            InetAddress broadCastIp = InetAddress.getByName(getBroadcastIp());

            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(byteStream);

            /* Create the header */
            NbnsHdr header = new NbnsHdr();
            header.m_opcode = NbnsOpcode.Query.getNumVal();
            // Broadcast plus recursion desired packs to the flag word 0x0110 in NbnsHdr.getFlag.
            header.m_flags = NbnsFlags.Broadcast.getNumVal() | NbnsFlags.RecursionDesired.getNumVal();
            header.m_questionCount = 0x1;
            header.send(output);

            /* Create the request payload */
            NbnsQuestion question = new NbnsQuestion();
            // 0x20 is the 32-byte length of the encoded name; the 0x20 pad is a space.
            question.m_nameLength = 0x20;
            question.m_type = NbnsQuestionType.General.getNumVal();
            question.m_class = NbnsQuestionClass.Internet.getNumVal();

            encodeNetBiosName(question.m_name, name, (byte)0x20);
            question.send(output);

            byte[] send = byteStream.toByteArray();

            socket = new DatagramSocket();
            socket.setSoTimeout(10000);
            socket.send(new DatagramPacket(send, send.length, broadCastIp, NTB_PORT));

            byte[] receive = new byte[1024];
            DatagramPacket udp = new DatagramPacket(receive, receive.length);
            // Blocks for one reply only; the 10-second timeout turns silence into an exception,
            // which the catch turns into the fallback result.
            socket.receive(udp);

            DataInputStream in = new DataInputStream(new ByteArrayInputStream(receive));
            // The request header object is reused to consume the reply header, and the answer
            // record is read straight after it.
            header.fill(in);
            NbnsQueryResponse qresp = new NbnsQueryResponse();
            qresp.fill(in);
            ArrayList<Address> addresses = qresp.getAddresses();

            if (addresses.size() == 0)
            {
                return new String[] { name };
        	} 

        	String[] resolvedNames = new String[addresses.size()];
            int count = 0;

            for (Address address : addresses)
            {
            	// getHostName tries a reverse lookup and otherwise gives the address as text, so
            	// entries may be names or dotted IPs.
            	resolvedNames[count] = InetAddress.getByAddress(NetBIOS.ipIntToArrayBigEndian(address.m_address)).getHostName();
                count ++;
            }

            return resolvedNames;
        }
        catch (Exception error)
        {
            GlobalApp.log(TAG, 1, error.getMessage());
            return new String[]{ name };
        }
        finally
        {
            if (socket != null) socket.close();
        }
    }

    /**
     * Sends a node status query to computer.mIp and keeps the first unique name and the first
     * group name registered as a B node, without overwriting values already set. Whatever happens,
     * an empty mName ends up holding the IP.
     */
    static void getHostName(Computer computer)
    {
        DatagramSocket socket = null;
        try
        {
            try
            {
                InetAddress ip = InetAddress.getByName(computer.mIp);
                ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                DataOutputStream output = new DataOutputStream(byteStream);

                NbnsHdr header = new NbnsHdr();

                header.m_opcode = NbnsOpcode.Query.getNumVal();
                header.m_flags = 0;
                header.m_questionCount = 0x1;
                header.send(output);

                NbnsQuestion question = new NbnsQuestion();
                question.m_nameLength = 0x20;
                question.m_type = NbnsQuestionType.NodeStatus.getNumVal();
                question.m_class = NbnsQuestionClass.Internet.getNumVal();
                // '*' padded with zeros is the wildcard name the status query asks about.
                encodeNetBiosName(question.m_name, "*", (byte)0);
                question.send(output);

                byte[] send = byteStream.toByteArray();
                socket = new DatagramSocket();
                socket.setSoTimeout(10000);
                socket.send(new DatagramPacket(send, send.length, ip, NTB_PORT));

                byte[] receive = new byte[1024];
                DatagramPacket udp = new DatagramPacket(receive, receive.length);

                socket.receive(udp);
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(receive));
                header.fill(in);
                NbnsStatusResponse statusResponse = new NbnsStatusResponse();
                statusResponse.fill(in);

                int offset = 0;

                // Each call advances offset by 18; a -1 from getNodeName ends the walk early.
                for (int count = 0 ; count < statusResponse.m_numnames ; count++)
                {
                    NameType nameType = new NameType();
                    offset = statusResponse.getNodeName(offset, nameType);

                    if (offset == -1)
                    {
                        break;
                    }

                    if (nameType.groupType == NbnsStatusResponse.GroupType.unique && nameType.nodeType == NbnsStatusResponse.NodeType.B)
                    {
                        if (computer.mName.length() == 0)
                        {
                            computer.mName = nameType.name;
                        }
                    }
                    else if (nameType.groupType == NbnsStatusResponse.GroupType.group && nameType.nodeType == NbnsStatusResponse.NodeType.B)
                    {
                        if (computer.mGroup.length() == 0)
                        {
                            computer.mGroup = nameType.name;
                        }
                    }
                }
            }
            catch (Exception error) { GlobalApp.log(TAG, 2, error.getMessage()); }
        }
        finally
        {
            if (socket != null) socket.close();
            // Runs even after a failure, so an empty name is still replaced by the IP.
            if (TextUtils.isEmpty(computer.mName)) {computer.mName = computer.mIp;}
        }
    }

    /**
     * Scans /proc/net/arp, splitting each line on runs of spaces so the IP comes first and the
     * hardware address fourth, and sets computer.mMac from a line whose IP matches. Rows with a
     * malformed or all-zero address are skipped, a later match replaces an earlier one, and mMac
     * is left untouched when nothing matches.
     */
    static void getMac(Computer computer)
    {
        BoundedBufferedReader br= null;
        try
        {
            br = new BoundedBufferedReader(new FileReader("/proc/net/arp"));
            String line;

            while ((line = br.readLine()) != null)
            {
                String[] splitted = line.split(" +");

                if ((splitted != null) && (splitted.length >= 4))
                {
                    // Basic sanity check
                    String mac = splitted[3];

                    if (mac.matches("..:..:..:..:..:.."))
                    {
                        if (!mac.equals("00:00:00:00:00:00"))
                        {
                            if (computer.mIp.equals(splitted[0]))
                            {
                                computer.mMac = mac;
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (br != null)
            {
                try
                {
                    br.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }
}
