/*
 * Adapts a ByteBuffer2 to gRPC's WritableBuffer by forwarding each write and keeping two counters
 * that move together by the same amount.
 */
package app.bytes;

import buffer.ByteBuffer2;

import io.grpc.internal.WritableBuffer;

class BufferWriter implements WritableBuffer {
   private final ByteBuffer2 buffer;
   private int writtenBytes;
   /**
    * Starts at the capacity passed in and counts down by each write's length.
    */
   private int writableBytes;

   BufferWriter(ByteBuffer2 buffer, int writableBytes) {
      this.buffer = buffer;
      this.writableBytes = writableBytes;
   }

   // Number of bytes written so far.
   @Override
   public int a() {
      return this.writtenBytes;
   }

   // Remaining capacity.
   @Override
   public int b() {
      return this.writableBytes;
   }

   @Override
   public void write(byte value) {
      this.buffer.writeByte(value);
      --this.writableBytes;
      ++this.writtenBytes;
   }

   /**
    * Gives the package access to the bytes written through this writer.
    */
   ByteBuffer2 getBuffer() {
      return this.buffer;
   }

   @Override
   public void release() {
   }

   @Override
   public void write(byte[] source, int offset, int length) {
      this.buffer.write(source, offset, length);
      this.writableBytes -= length;
      this.writtenBytes += length;
   }
}
