/*
 * Collects everything written through DataOutputStream's typed methods into a growable in-memory
 * byte array. It can also overwrite four already-written bytes with a big-endian int.
 */
package tv.evtaro.android.transport;

import java.io.DataOutputStream;
import java.io.IOException;

class ByteArrayDataOutputStream extends DataOutputStream {
    protected byte[] data;
    protected int dataLength;

    public ByteArrayDataOutputStream() {
        // DataOutputStream needs a target stream, so null is passed and out is then pointed at
        // this object. Every typed write then ends in the overridden write methods below.
        super(null);
        out = this;
        data = new byte[64];
        dataLength = 0;
    }

    @Override
    public void write(byte[] buffer) throws IOException {
        write(buffer, 0, buffer.length);
    }

    @Override
    public void write(byte[] buffer, int offset, int len) throws IOException {
        if (offset < 0 || offset > buffer.length || len < 0 ||
                len > buffer.length - offset) {
            throw new IndexOutOfBoundsException("Index out of bounds");
        }
        if (len == 0)
            return;
        expand(len);
        System.arraycopy(buffer, offset, data, dataLength, len);
        dataLength += len;
    }

    @Override
    public void write(int oneByte) throws IOException {
        if (dataLength == data.length)
            expand(1);
        data[dataLength++] = (byte) oneByte;
    }

    public byte[] toByteArray() {
        byte[] trimmedData = new byte[dataLength];
        System.arraycopy(data, 0, trimmedData, 0, dataLength);
        return trimmedData;
    }

    public int getDataLength() {
        return dataLength;
    }

    /**
     * Writes in place without changing dataLength. offset plus 3 must fall inside bytes already
     * written for the result to appear in toByteArray.
     */
    public void writeInt(int offset, int i) {
        data[offset] = (byte)(0xFF&(i >> 24));
        data[offset + 1] = (byte)(0xFF&(i >> 16));
        data[offset + 2] = (byte)(0xFF&(i >> 8));
        data[offset + 3] = (byte)(0xFF&(i));
    }

    private void expand(int i) {
        if (dataLength + i <= data.length)
            return;

        /* Allocate a new array, copy the data into it, point to
           the new array */
        byte[] newData = new byte[(dataLength + i) * 2];
        System.arraycopy(data, 0, newData, 0, dataLength);
        data = newData;
    }
}
