package org.omg.CSIIOP;

/**
 * Stand-in for the CSIv2 constant org.omg.CSIIOP.TAG_NULL_TAG (the transport mechanism tag of "no
 * transport security"), which openjdk-orb does not carry. Its value is 34 by the CSIv2 IDL.
 */
public interface TAG_NULL_TAG {
    int value = (int)(34L);
}
