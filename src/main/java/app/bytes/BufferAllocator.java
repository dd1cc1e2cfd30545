/*
 * Supplies gRPC with write buffers, each a BufferWriter over a new ByteBuffer2.
 */
package app.bytes;

import buffer.ByteBuffer2;

import io.grpc.internal.WritableBuffer;
import io.grpc.internal.WritableBufferAllocator;

class BufferAllocator implements WritableBufferAllocator {
   @Override
   public WritableBuffer allocate(int capacityHint) {
      // Capacity is kept between 4 KiB and 1 MiB.
      capacityHint = Math.min(1048576, Math.max(4096, capacityHint));
      // A hint of 100 gives 4096 writable bytes, and 2000000 gives 1048576.
      return new BufferWriter(new ByteBuffer2(), capacityHint);
   }
}
