/*
 * Builds gRPC Metadata from a list of HeaderPair objects. encodeHeaders and encodePairs take the
 * same path: the pairs are flattened into alternating name and value byte arrays, and the
 * transport utility converts them to raw serialized form before InternalMetadata wraps them.
 */
package app.bytes;

import header.HeaderPair;

import io.grpc.InternalMetadata;
import io.grpc.Metadata;
import io.grpc.internal.TransportFrameUtil;

import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

abstract class HeaderEncoder {
   private static final Logger logger = Logger.getLogger(HeaderEncoder.class.getName());

   public static Metadata encodeHeaders(List headers) {
      return InternalMetadata.newMetadata(toByteArrays(headers));
   }

   // Names and values alternate in the resulting array.
   private static byte[][] toByteArrays(List headers) {
      // There are two slots per pair, so two pairs fill slots 0 to 3 and an empty list gives an
      // empty array.
      byte[][] headerBytes = new byte[headers.size() * 2][];
      int index = 0;
      Iterator iterator = headers.iterator();

      while(iterator.hasNext()) {
         HeaderPair header = (HeaderPair)iterator.next();
         int valueIndex = index + 1;
         headerBytes[index] = header.name.toByteArray();
         index = valueIndex + 1;
         headerBytes[valueIndex] = header.value.toByteArray();
      }

      return TransportFrameUtil.toRawSerializedHeaders(headerBytes);
   }

   public static Metadata encodePairs(List headers) {
      return InternalMetadata.newMetadata(toByteArrays(headers));
   }
}
