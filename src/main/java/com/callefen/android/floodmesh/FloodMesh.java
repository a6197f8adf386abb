/*
 * Defines constants for the flood mesh: advertising bytes, command codes, the four default groups
 * and GATT service and characteristic UUIDs. It also holds one mesh's parameters: node limit, node
 * count, name, and a random iv and key. The constructor allocates the iv and key arrays, and reset
 * fills them from SecureRandom. toHexString formats byte arrays for display.
 */
package com.callefen.android.floodmesh;

import java.security.SecureRandom;
import java.util.UUID;

public class FloodMesh {

    public static final byte ADV_DEVICE_TYPE_MESH = (byte) 0;
    public static final byte ADV_DEVICE_TYPE_PROXY = (byte) 1;

    public static final byte PKT_CMD_CONFIG = (byte) 0x00;
    public static final byte PKT_CMD_ADD_GROUP = (byte) 0x01;
    public static final byte PKT_CMD_SEND_DATA = (byte) 0x02;

    /**
     * Parallel to GROUP_ID by index: Home pairs with -1, Bedroom with -2, Kitchen with -3 and
     * Dining with -4, the same values as the GROUP_ID_* constants. Both arrays are public and not
     * final, so any caller can change them.
     */
    public static String[]  GROUP_NAME = {"Home", "Bedroom", "Kitchen", "Dining"};
    public static byte[]  GROUP_ID = {-1, -2, -3, -4};

    public static final byte ADV_MANU_DATA = (byte) -1;                         // Advertising Manufacturing specific data

    public static final byte GROUP_ID_HOME = (byte) -1;
    public static final byte GROUP_ID_BEDROOM = (byte) -2;
    public static final byte GROUP_ID_KITCHEN = (byte) -3;
    public static final byte GROUP_ID_DINING = (byte) -4;

    public static final int IV_LEN = 8;
    public static final int KEY_LEN = 16;
    public static final byte[] ADV_VENDOR_ID_BCM = {(byte)0x0F, (byte)0x00 };   // Broadcom vendor id
    public static final byte[] ADV_DEVICE_ID_FLOOD_MESH = { (byte)0x02, (byte)0x03 };

    public static boolean Verbose = false;
    public static final UUID UUID_SERVICE              = UUID.fromString("36C42049-20B5-4E0C-9BF8-944B9AD15227");
    public static final UUID UUID_CMD                  = UUID.fromString("CE3253F3-9397-4D02-8EEB-13A64A80D0E6");
	     
	/**
	 * These UUIDs use the Bluetooth base form 0000xxxx-0000-1000-8000-00805f9b34fb. The values
	 * 0x180F, 0x2A19 and 0x2902 are the standard Battery Service, Battery Level characteristic and
	 * Client Characteristic Configuration descriptor.
	 */
	public static final UUID UUID_MESH_SERVICE = UUID.fromString("0000e040-0000-1000-8000-00805f9b34fb");
	public static final UUID UUID_NODE_ACK_DATA = UUID.fromString("0000f040-0000-1000-8000-00805f9b34fb");
	public static final UUID UUID_RC_BATTERY_STATUS = UUID.fromString("0000f041-0000-1000-8000-00805f9b34fb");
	public static final UUID UUID_BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");//service
	
	public static final UUID UUID_CHAR_BATTERY_LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
	
    public static final UUID UUID_CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");


    int maxNodeNum;                                                             // maximum number of nodes
    int nodeNum;                                                                // number of nodes in mesh
    byte [] iv;                                                                 // mesh initialization vector
    byte [] key;                                                                // mesh encryption key
    String name;                                                                // mesh name


    /**
     * Constructor
     */
    public FloodMesh()
    {
        // The arrays must exist before reset, which fills them in place and keeps the same array
        // objects.
        iv = new byte[IV_LEN];
        key = new byte[KEY_LEN];
        name = null;
        reset();
    }

    /**
     * Restores the limit of 67 nodes with none counted and draws a new iv and key. The name is
     * left unchanged.
     */
    public void reset()
    {
        maxNodeNum = 67;
        nodeNum = 0;
        SecureRandom randomGenerator = new SecureRandom();
        int randomInt;

        for (int i=0; i < IV_LEN; i++)
        {
            // nextInt(256) gives 0 to 255, and the byte cast maps 128 to 255 onto -128 to -1, so
            // every byte value is equally likely.
            randomInt = randomGenerator.nextInt(256);
            iv[i] = (byte)randomInt;
        }
        for (int i=0; i < KEY_LEN; i++)
        {
            randomInt = randomGenerator.nextInt(256);
            key[i] = (byte)randomInt;
        }
    }

    /**
     * Formats bytes as upper-case hex pairs separated by spaces, for example {0x0A, (byte)0xFF}
     * gives "0A FF". The result has 3n-1 chars, and an empty buffer gives "".
     */
    public static String toHexString(final byte[] buffer)
    {
        final int byteLen = buffer.length;
        // Math.max stops an empty buffer from requesting length -1, which would throw
        // NegativeArraySizeException. A null buffer throws at buffer.length.
        char[] hexArray = new char[Math.max(( byteLen * 3) - 1, 0)];

        int actualValue;
        byte highNibble;
        byte lowNibble;
        int pos = 0;

        for (int i = 0; i < byteLen; i++) {
            if (i > 0) hexArray[pos++] = ' ';
            // Turns the signed byte into 0 to 255; for example (byte)0xFF, which is -1, becomes
            // 255, and the lines below split it into nibbles 15 and 15.
            actualValue = (int)buffer[i] < 0 ? (int)buffer[i] + 256 : (int)buffer[i];
            highNibble = (byte)(actualValue >>> 4);
            lowNibble = (byte)(actualValue & 0xF);
            // Values 0 to 9 count up from '0' (0x30) and 10 to 15 from 'A' (0x41); for example
            // nibble 15 gives 0x41 + 5, which is 'F'.
            hexArray[pos++] = (char)(highNibble < 10 ? highNibble + 0x30 : highNibble + 0x41 - 0xA);
            hexArray[pos++] = (char)(lowNibble < 10 ? lowNibble + 0x30 : lowNibble + 0x41 - 0xA);
        }
        return new String(hexArray);
    }
}
