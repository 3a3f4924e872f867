/*
 * Base for camera commands that build a packet in a byte buffer, with initBuffer resetting the
 * command state before each new packet.
 */
package com.ixmelix.camera;

import java.nio.ByteBuffer;

public abstract class CameraCommand{
    protected ByteBuffer mByteBuffer = null;
    protected byte[] mBuffer = null;
    protected int mPos = 0;
    protected int mLength = 0;
    protected int mBufferLength = 0;
    public int command = 0x0;
    public char[] opFlag;


    protected boolean initBuffer(int sCommand, char[] MoIP_FLAG, int HEAD_LENGTH){
        boolean result = false;

        if(mBuffer != null)
            this.mBuffer = null;



        this.command = sCommand;
        this.mBufferLength = 0;
        this.mLength = 0;
        this.mPos = 0;
        this.opFlag = MoIP_FLAG;

        // A fixed 100-byte buffer; HEAD_LENGTH must not exceed it, and the ByteBuffer view shares
        // this same array.
        mBuffer = new byte[100];

         this.mBufferLength = 100;

        mByteBuffer = ByteBuffer.wrap(mBuffer);

        if(mBuffer != null){
            // Writing starts after the header, so the first HEAD_LENGTH bytes stay reserved and
            // already count toward the length.
            this.mPos = HEAD_LENGTH;
            this.mLength = HEAD_LENGTH;
            result = true;
        }
        return result;
    }

}
