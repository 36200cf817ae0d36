/*
 * Holds a landscape's like and download counts as exchanged with the server, with a
 * kotlinx.serialization serializer reached through Companion.serializer(). The serializer maps
 * likes_count to element 0 and downloads_count to element 1. Decoding collects both values plus a
 * bit mask of which ones appeared, then hands them to the marker constructor, which zeroes any
 * absent count. Encoding goes through write$Self, which skips zero counts unless the encoder asks
 * for defaults.
 */
package yo.lib.model.landscape.api.common.model;

import kotlinx.serialization.encoding.CompositeDecoder;
import kotlinx.serialization.encoding.CompositeEncoder;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;
import kotlinx.serialization.KSerializer;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.internal.SerializationConstructorMarker;
import kotlinx.serialization.UnknownFieldException;
import kotlinx.serialization.internal.GeneratedSerializer;
import kotlinx.serialization.internal.LongSerializer;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;

public final class ServerLandscapeInfo {
    public static final Companion Companion = new Companion();
    private long likesCount;
    private long downloadsCount;

    public final long getDownloadsCount() {
        return downloadsCount;
    }

    public final long getLikesCount() {
        return likesCount;
    }

    public final void setDownloadsCount(long downloadsCount) {
        this.downloadsCount = downloadsCount;
    }

    public final void setLikesCount(long likesCount) {
        this.likesCount = likesCount;
    }

    /**
     * Singleton serializer; its descriptor is built once in the static block and shared by every
     * decode and encode call.
     */
    public static final class $serializer implements GeneratedSerializer<ServerLandscapeInfo> {
        public static final $serializer INSTANCE = new $serializer();
        private static final SerialDescriptor $$serialDesc;

        private $serializer() {
        }

        static {
            // Element order here fixes the indexes 0 and 1 used in deserialize and write$Self; the
            // true flag marks each element optional, so input lacking it still decodes.
            PluginGeneratedSerialDescriptor classSerialDescriptorBuilder = new PluginGeneratedSerialDescriptor("yo.lib.model.landscape.api.common.model.ServerLandscapeInfo", INSTANCE, 2);
            classSerialDescriptorBuilder.addElement("likes_count", true);
            classSerialDescriptorBuilder.addElement("downloads_count", true);
            $$serialDesc = classSerialDescriptorBuilder;
        }

        @Override
        public KSerializer<?>[] childSerializers() {
            return new KSerializer[]{LongSerializer.INSTANCE, LongSerializer.INSTANCE};
        }

        @Override
        public SerialDescriptor getDescriptor() {
            return $$serialDesc;
        }

        /**
         * Returns a new instance whose absent fields are 0; for example {"likes_count": 5} gives
         * seenMask 1, likesCount 5 and downloadsCount 0.
         */
        @Override
        public ServerLandscapeInfo deserialize(Decoder decoder) {
            long downloadsCount;
            long likesCount;
            int seenMask;
            SerialDescriptor descriptor = getDescriptor();
            CompositeDecoder beginStructure = decoder.beginStructure(descriptor);
            // In sequential mode the decoder supplies both elements in descriptor order, so both
            // are read directly without an index lookup.
            if (beginStructure.decodeSequentially()) {
                likesCount = beginStructure.decodeLongElement(descriptor, 0);
                downloadsCount = beginStructure.decodeLongElement(descriptor, 1);
                // All bits set, so the constructor keeps both decoded values.
                seenMask = Integer.MAX_VALUE;
            } else {
                likesCount = 0;
                downloadsCount = 0;
                seenMask = 0;
                boolean reading = true;
                while (reading) {
                    // The decoder reports the index of the next element present in the input, or
                    // -1 once the structure has no more elements.
                    int decodeElementIndex = beginStructure.decodeElementIndex(descriptor);
                    if (decodeElementIndex == -1) {
                        reading = false;
                    } else if (decodeElementIndex == 0) {
                        likesCount = beginStructure.decodeLongElement(descriptor, 0);
                        seenMask |= 1;
                    } else if (decodeElementIndex == 1) {
                        downloadsCount = beginStructure.decodeLongElement(descriptor, 1);
                        seenMask |= 2;
                    } else {
                        // Any index beyond the two declared elements is rejected rather than
                        // skipped.
                        throw new UnknownFieldException(decodeElementIndex);
                    }
                }
            }
            // Pairs with beginStructure above; each opened structure is ended before the result is
            // built.
            beginStructure.endStructure(descriptor);
            return new ServerLandscapeInfo(seenMask, likesCount, downloadsCount, null);
        }

        @Override
        public void serialize(Encoder encoder, ServerLandscapeInfo value) {
            SerialDescriptor descriptor = getDescriptor();
            CompositeEncoder beginStructure = encoder.beginStructure(descriptor);
            ServerLandscapeInfo.write$Self(value, beginStructure, descriptor);
            beginStructure.endStructure(descriptor);
        }
    }

    public ServerLandscapeInfo() {
    }

    public static final class Companion {
        private Companion() {
        }

        public final KSerializer<ServerLandscapeInfo> serializer() {
            return $serializer.INSTANCE;
        }
    }

    /**
     * Deserialization constructor; bit 0 and bit 1 of {@code seenMask} tell whether
     * likes_count and downloads_count were present in the input.
     */
    public ServerLandscapeInfo(int seenMask, long likesCount, long downloadsCount, SerializationConstructorMarker serializationConstructorMarker) {
        // A clear bit means the field was missing from the input, so 0 is stored instead of the
        // placeholder argument.
        if ((seenMask & 1) != 0) {
            this.likesCount = likesCount;
        } else {
            this.likesCount = 0;
        }
        if ((seenMask & 2) != 0) {
            this.downloadsCount = downloadsCount;
        } else {
            this.downloadsCount = 0;
        }
    }

    /**
     * Writes the fields into a structure that is already open; the caller owns beginStructure and
     * endStructure, as serialize shows.
     */
    public static final void write$Self(ServerLandscapeInfo serverLandscapeInfo, CompositeEncoder compositeEncoder, SerialDescriptor serialDescriptor) {
        boolean encodeDownloads = false;
        // A count of 0 is the default and is left out unless the encoder is set to encode
        // defaults; for example, likesCount 0 and downloadsCount 3 normally write only
        // downloads_count.
        if (!(serverLandscapeInfo.likesCount == 0) || compositeEncoder.shouldEncodeElementDefault(serialDescriptor, 0)) {
            compositeEncoder.encodeLongElement(serialDescriptor, 0, serverLandscapeInfo.likesCount);
        }
        if (!(serverLandscapeInfo.downloadsCount == 0) || compositeEncoder.shouldEncodeElementDefault(serialDescriptor, 1)) {
            encodeDownloads = true;
        }
        if (encodeDownloads) {
            compositeEncoder.encodeLongElement(serialDescriptor, 1, serverLandscapeInfo.downloadsCount);
        }
    }
}
