package com.callefen.android.floodmesh;

import java.security.SecureRandom;
import java.util.HashMap;

public class FloodMeshNode {

    /**
     * (byte)255 is stored as -1.
     */
    public static final byte NODE_ID_INVALID = (byte) 255;
    public static final int IV_LEN = 8;                      // length of local node initialization vector
    public static final int KEY_LEN = 16;                    // length of local node encryption key

    public static final int  TYPE_GENERIC = 0;               // generic node
    public static final int  TYPE_LED = 1;                   // led type node
    public static final int  TYPE_SWITCH = 2;                // switch node
    public static final int  TYPE_GARAGE_DOOR = 3;           // garage door type node
    /**
     * This has the same value as TYPE_GARAGE_DOOR, so the two cannot be told apart.
     */
    public static final int TYPE_GARAGE_DOOR_OPENNER = 3;

    byte id;                                                 // mesh node id
    int type;                                                // mesh node type; see TYPE_xxx
    String bdAddr;                                           // BLE MAC address of mesh node
    String name;                                             // friendly name for node
    byte [] iv;                                              // local node initialization vector
    byte [] key;                                             // local node encryption key
    HashMap <String, Byte> groups;

    /**
     * constructor
     */
    public FloodMeshNode()
    {

        iv = new byte[IV_LEN];
        key = new byte[KEY_LEN];
        groups = new HashMap<String, Byte> ();
        reset();
    }

    /**
     * Makes the node unassigned: the ID becomes NODE_ID_INVALID, the type becomes TYPE_GENERIC,
     * the name and address become null, and the groups are cleared. Each reset draws a new random
     * IV and key.
     */
    public void reset()
    {
        id = NODE_ID_INVALID;
        type = TYPE_GENERIC;
        name = null;
        bdAddr = null;
        SecureRandom randomGenerator = new SecureRandom();
        int randomInt;

        for (int i=0; i < IV_LEN; i++)
        {
            randomInt = randomGenerator.nextInt(256);
            iv[i] = (byte)randomInt;
        }
        for (int i=0; i < KEY_LEN; i++)
        {
            randomInt = randomGenerator.nextInt(256);
            key[i] = (byte)randomInt;
        }
        groups.clear();
    }

    /*
     * add a group to the local group membership
     */
    public void addGroup(String groupName, byte groupId)
    {
        // If the name is already present, the existing ID is kept and the new groupId is ignored.
        if (!groups.containsKey(groupName))
        {
            groups.put(groupName, groupId);
        }
    }

    public void removeGroup(String groupName)
    {
        // Removing a name that is not present does nothing.
        groups.remove(groupName);
    }
}
