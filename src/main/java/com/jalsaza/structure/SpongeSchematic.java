/*
 * Decodes a gzip-compressed NBT Sponge schematic of version 2 or 3, places it at an anchor and
 * groups its non-air blocks by the chunk they land in. readRoot turns the NBT tree into maps,
 * primitive arrays and lists. load then checks the dimensions and offset and resolves the palette
 * strings to BlockStates through the block registry. It decodes the varint block data in y, z, x
 * order and packs each non-air block into one int, which it appends to that chunk's IntBucket. The
 * static accessors unpack those ints; chunks come back sorted by distance from chunk (0, 0).
 */
package com.jalsaza.structure;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Parses Sponge Schematic v2/v3 files into fully resolved block data grouped
 * by destination chunk.
 */
final class SpongeSchematic {
    /**
     * Packed layout: bits 0-9 hold the palette id, 10-13 local x, 14-17 local z, and bits 18 and
     * up the schematic y. For example id 5, x 3, z 7, y 2 packs to 5 + 3072 + 114688 + 524288 =
     * 642053.
     */
    private static final int PALETTE_BITS = 10;
    private static final int PALETTE_MASK = (1 << PALETTE_BITS) - 1;
    private static final int LOCAL_X_SHIFT = PALETTE_BITS;
    private static final int LOCAL_Z_SHIFT = LOCAL_X_SHIFT + 4;
    private static final int LOCAL_Y_SHIFT = LOCAL_Z_SHIFT + 4;
    private static final int LOCAL_COORD_MASK = 15;
    private static final int MAX_PALETTE_SIZE = 1 << PALETTE_BITS;
    /**
     * Keeping height at or below 8192 keeps y at most 8191, so y << 18 stays below 2^31 and the
     * packed int never turns negative.
     */
    private static final int MAX_HEIGHT = 8192;
    /**
     * Caps both the schematic volume and every NBT array or list length read, before anything is
     * allocated.
     */
    private static final int MAX_ARRAY_LENGTH = 100_000_000;

    private SpongeSchematic() {
    }

    /**
     * The anchor plus the optional Offset gives the minimum world corner. Any malformed input
     * raises IOException. The stream is closed by readRoot whether or not parsing succeeds.
     */
    static Placement load(InputStream stream, BlockPos anchor) throws IOException {
        Map<String, Object> root = readRoot(stream);
        // Version 3 files wrap their content in a "Schematic" compound; otherwise the root itself
        // is the schematic.
        Map<String, Object> schematic = root.containsKey("Schematic")
            ? compound(root.get("Schematic"), "Schematic")
            : root;

        int version = number(schematic, "Version");
        if (version != 2 && version != 3) {
            throw new IOException("Unsupported Sponge schematic version " + version);
        }

        int width = positiveDimension(schematic, "Width");
        int height = positiveDimension(schematic, "Height");
        int length = positiveDimension(schematic, "Length");
        if (height > MAX_HEIGHT) {
            throw new IOException("Schematic is too tall: " + height);
        }
        // The product is taken in long because three int dimensions can overflow int, e.g. 100000
        // * 100000 * 1.
        long volume = (long) width * height * length;
        if (volume > MAX_ARRAY_LENGTH) {
            throw new IOException("Schematic volume is too large: " + volume);
        }

        // Offset is optional and defaults to zero; when present it must have exactly three
        // entries.
        int[] offset = schematic.containsKey("Offset")
            ? intArray(schematic.get("Offset"), "Offset")
            : new int[] {0, 0, 0};
        if (offset.length != 3) {
            throw new IOException("Schematic Offset must contain three coordinates");
        }

        // Version 3 nests Palette and Data under Blocks, while version 2 keeps Palette and
        // BlockData at the top level.
        Map<String, Object> blocks = version == 3
            ? compound(schematic.get("Blocks"), "Blocks")
            : schematic;
        Map<String, Object> rawPalette = compound(blocks.get("Palette"), "Palette");
        BlockState[] palette = parsePalette(rawPalette);
        byte[] blockData = byteArray(
            blocks.get(version == 3 ? "Data" : "BlockData"),
            version == 3 ? "Blocks.Data" : "BlockData"
        );

        int minX = anchor.getX() + offset[0];
        int minY = anchor.getY() + offset[1];
        int minZ = anchor.getZ() + offset[2];
        int maxX = minX + width - 1;
        int maxY = minY + height - 1;
        int maxZ = minZ + length - 1;

        // floorDiv maps negative coordinates to the right chunk: x = -1 gives chunk -1, where
        // plain division would give 0.
        int minChunkX = Math.floorDiv(minX, 16);
        int maxChunkX = Math.floorDiv(maxX, 16);
        int minChunkZ = Math.floorDiv(minZ, 16);
        int maxChunkZ = Math.floorDiv(maxZ, 16);
        int chunkWidth = maxChunkX - minChunkX + 1;
        int chunkDepth = maxChunkZ - minChunkZ + 1;

        // Per-column lookups of the target chunk bucket and local coordinate,
        // so the inner loops only do integer math.
        IntBucket[] buckets = new IntBucket[chunkWidth * chunkDepth];
        for (int i = 0; i < buckets.length; i++) {
            buckets[i] = new IntBucket();
        }
        // Chunk index and local coordinate per column are computed once. For example with minX =
        // -20, minChunkX is -2, and x = 0 maps to bucket 0 with local x floorMod(-20, 16) = 12.
        int[] xBucket = new int[width];
        int[] localX = new int[width];
        for (int x = 0; x < width; x++) {
            int worldX = minX + x;
            xBucket[x] = Math.floorDiv(worldX, 16) - minChunkX;
            localX[x] = Math.floorMod(worldX, 16);
        }
        int[] zBucket = new int[length];
        int[] localZ = new int[length];
        for (int z = 0; z < length; z++) {
            int worldZ = minZ + z;
            // The z bucket is premultiplied by chunkWidth, so a bucket index is just zBucket[z] +
            // xBucket[x] in the z-major bucket array.
            zBucket[z] = (Math.floorDiv(worldZ, 16) - minChunkZ) * chunkWidth;
            localZ[z] = Math.floorMod(worldZ, 16);
        }

        VarIntReader reader = new VarIntReader(blockData);
        int blockCount = 0;
        // The reader consumes ids one after another, so this y, z, x nesting must match the data
        // order, in which x varies fastest.
        for (int y = 0; y < height; y++) {
            for (int z = 0; z < length; z++) {
                int chunkRow = zBucket[z];
                for (int x = 0; x < width; x++) {
                    int stateId = reader.read();
                    if (stateId < 0 || stateId >= palette.length) {
                        throw new IOException(
                            "Block data references missing palette entry " + stateId
                        );
                    }
                    // Air is still read from the data, so the stream stays aligned, but it is
                    // neither stored nor counted.
                    if (palette[stateId].isAir()) {
                        continue;
                    }
                    // y here is the schematic index from 0 to height - 1, not a world coordinate,
                    // while x and z are local to the target chunk.
                    int packed = stateId
                        | (localX[x] << LOCAL_X_SHIFT)
                        | (localZ[z] << LOCAL_Z_SHIFT)
                        | (y << LOCAL_Y_SHIFT);
                    buckets[chunkRow + xBucket[x]].add(packed);
                    blockCount++;
                }
            }
        }
        // After exactly width * height * length ids the data must be used up; any extra bytes are
        // rejected.
        reader.requireEnd();

        // Every chunk in the covered rectangle gets an entry, including ones whose bucket stayed
        // empty.
        List<ChunkBlocks> chunks = new ArrayList<>(buckets.length);
        for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
            for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
                int bucketIndex = (chunkZ - minChunkZ) * chunkWidth + chunkX - minChunkX;
                chunks.add(new ChunkBlocks(chunkX, chunkZ, buckets[bucketIndex].toArray()));
            }
        }
        // Chunks sort by squared distance from world chunk (0, 0), not from the anchor, with ties
        // broken by z and then x so the order is deterministic.
        chunks.sort(Comparator.comparingLong(ChunkBlocks::distanceFromOrigin)
            .thenComparingInt(ChunkBlocks::chunkZ)
            .thenComparingInt(ChunkBlocks::chunkX));

        return new Placement(
            width,
            height,
            length,
            minX,
            minY,
            minZ,
            maxX,
            maxY,
            maxZ,
            palette,
            List.copyOf(chunks),
            blockCount
        );
    }

    /**
     * The first pass finds the largest id to size the array, the second fills it and rejects
     * out-of-range or duplicate ids, and the third rejects gaps. For example ids {0, 2} give size
     * 3 and fail on missing id 1. The 1024 cap keeps every id within the 10 packed bits.
     */
    private static BlockState[] parsePalette(Map<String, Object> entries) throws IOException {
        int paletteSize = 0;
        for (Object rawId : entries.values()) {
            paletteSize = Math.max(paletteSize, integer(rawId, "palette entry") + 1);
        }
        if (paletteSize == 0 || paletteSize > MAX_PALETTE_SIZE) {
            throw new IOException("Unsupported schematic palette size " + paletteSize);
        }
        BlockState[] palette = new BlockState[paletteSize];
        for (Map.Entry<String, Object> entry : entries.entrySet()) {
            int id = integer(entry.getValue(), "palette entry");
            if (id < 0 || id >= palette.length || palette[id] != null) {
                throw new IOException("Invalid or duplicate palette id " + id);
            }
            palette[id] = parseBlockState(entry.getKey());
        }
        for (int id = 0; id < palette.length; id++) {
            if (palette[id] == null) {
                throw new IOException("Missing palette id " + id);
            }
        }
        return palette;
    }

    /**
     * Accepts "namespace:path" with an optional "[name=value,...]" suffix, starting from the
     * block's default state. Properties that are not listed keep their default values, and later
     * assignments to the same property override earlier ones.
     */
    private static BlockState parseBlockState(String serialized) throws IOException {
        int propertiesStart = serialized.indexOf('[');
        String blockName = propertiesStart < 0
            ? serialized
            : serialized.substring(0, propertiesStart);
        Identifier id;
        try {
            id = Identifier.parse(blockName);
        } catch (RuntimeException exception) {
            throw new IOException("Invalid block id in schematic: " + blockName, exception);
        }
        // The id is checked in the registry first, so an unknown name raises an error rather than
        // resolving to whatever getValue returns for it.
        if (!BuiltInRegistries.BLOCK.containsKey(id)) {
            throw new IOException("Unknown block in schematic: " + blockName);
        }
        Block block = BuiltInRegistries.BLOCK.getValue(id);
        BlockState state = block.defaultBlockState();
        if (propertiesStart < 0) {
            return state;
        }
        // Once a '[' appears, the string must end with ']'; "stone[]" yields the default state.
        if (!serialized.endsWith("]")) {
            throw new IOException("Malformed block state: " + serialized);
        }
        String properties = serialized.substring(propertiesStart + 1, serialized.length() - 1);
        if (properties.isEmpty()) {
            return state;
        }
        for (String assignment : properties.split(",")) {
            int separator = assignment.indexOf('=');
            // Rejects a segment with no '=', an empty name or an empty value, including the empty
            // segment in "a=b,,c=d".
            if (separator <= 0 || separator == assignment.length() - 1) {
                throw new IOException("Malformed block property in " + serialized);
            }
            String propertyName = assignment.substring(0, separator);
            String propertyValue = assignment.substring(separator + 1);
            Property<?> property = block.getStateDefinition().getProperty(propertyName);
            if (property == null) {
                throw new IOException(
                    "Unknown property " + propertyName + " for " + blockName
                );
            }
            state = setProperty(state, property, propertyValue, serialized);
        }
        return state;
    }

    /**
     * Binding the property to T ties the parsed value's type to the property, which setValue
     * needs; a value the property cannot parse becomes an IOException.
     */
    private static <T extends Comparable<T>> BlockState setProperty(
        BlockState state,
        Property<T> property,
        String value,
        String serialized
    ) throws IOException {
        T parsed = property.getValue(value).orElseThrow(() ->
            new IOException("Invalid property value in " + serialized)
        );
        return state.setValue(property, parsed);
    }

    /**
     * The root must be a compound tag; its name is read and dropped. Closing the DataInputStream
     * also closes the gzip, buffered and caller streams.
     */
    private static Map<String, Object> readRoot(InputStream stream) throws IOException {
        try (
            DataInputStream input = new DataInputStream(
                new GZIPInputStream(new BufferedInputStream(stream))
            )
        ) {
            int rootType = input.readUnsignedByte();
            if (rootType != Tag.TAG_COMPOUND) {
                throw new IOException("Schematic root is not an NBT compound");
            }
            input.readUTF(); // The root name is skipped.
            return compound(readPayload(input, rootType), "root");
        }
    }

    /**
     * Decodes one payload recursively. Numbers are boxed, byte, int and long arrays become
     * primitive arrays, and strings are read with readUTF's modified UTF-8. Lists become NbtList
     * and compounds become insertion-ordered maps.
     */
    private static Object readPayload(DataInputStream input, int type) throws IOException {
        return switch (type) {
            case Tag.TAG_END -> null;
            case Tag.TAG_BYTE -> input.readByte();
            case Tag.TAG_SHORT -> input.readShort();
            case Tag.TAG_INT -> input.readInt();
            case Tag.TAG_LONG -> input.readLong();
            case Tag.TAG_FLOAT -> input.readFloat();
            case Tag.TAG_DOUBLE -> input.readDouble();
            case Tag.TAG_BYTE_ARRAY -> {
                // Each length passes safeLength before allocation, so a negative or huge declared
                // length fails early instead of allocating.
                byte[] value = new byte[safeLength(input.readInt(), "byte array")];
                input.readFully(value);
                yield value;
            }
            case Tag.TAG_STRING -> input.readUTF();
            case Tag.TAG_LIST -> {
                int childType = input.readUnsignedByte();
                Object[] values = new Object[safeLength(input.readInt(), "list")];
                for (int i = 0; i < values.length; i++) {
                    values[i] = readPayload(input, childType);
                }
                yield new NbtList(childType, values);
            }
            case Tag.TAG_COMPOUND -> {
                Map<String, Object> values = new LinkedHashMap<>();
                // Children are read until a TAG_END byte; a repeated key overwrites the earlier
                // value.
                while (true) {
                    int childType = input.readUnsignedByte();
                    if (childType == Tag.TAG_END) {
                        yield values;
                    }
                    values.put(input.readUTF(), readPayload(input, childType));
                }
            }
            case Tag.TAG_INT_ARRAY -> {
                int[] values = new int[safeLength(input.readInt(), "int array")];
                for (int i = 0; i < values.length; i++) {
                    values[i] = input.readInt();
                }
                yield values;
            }
            case Tag.TAG_LONG_ARRAY -> {
                long[] values = new long[safeLength(input.readInt(), "long array")];
                for (int i = 0; i < values.length; i++) {
                    values[i] = input.readLong();
                }
                yield values;
            }
            default -> throw new IOException("Unknown NBT tag type " + type);
        };
    }

    private static int safeLength(int length, String description) throws IOException {
        if (length < 0 || length > MAX_ARRAY_LENGTH) {
            throw new IOException("Invalid " + description + " length " + length);
        }
        return length;
    }

    /**
     * The cast holds because readPayload only builds maps with String keys.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> compound(Object value, String description)
        throws IOException {
        if (!(value instanceof Map<?, ?>)) {
            throw new IOException("Missing or invalid " + description + " compound");
        }
        return (Map<String, Object>) value;
    }

    private static byte[] byteArray(Object value, String description) throws IOException {
        if (value instanceof byte[] array) {
            return array;
        }
        throw new IOException("Missing or invalid " + description + " byte array");
    }

    private static int[] intArray(Object value, String description) throws IOException {
        if (value instanceof int[] array) {
            return array;
        }
        throw new IOException("Missing or invalid " + description + " int array");
    }

    private static int positiveDimension(Map<String, Object> compound, String key)
        throws IOException {
        int value = number(compound, key);
        if (value <= 0) {
            throw new IOException("Invalid schematic " + key + " " + value);
        }
        return value;
    }

    private static int number(Map<String, Object> compound, String key) throws IOException {
        return integer(compound.get(key), key);
    }

    /**
     * Any Number is accepted and truncated by intValue, so a double 3.9 reads as 3 and a long
     * keeps only its low 32 bits.
     */
    private static int integer(Object value, String description) throws IOException {
        if (value instanceof Number number) {
            return number.intValue();
        }
        throw new IOException("Missing or invalid numeric " + description);
    }

    /**
     * The accessors reverse the packing in load; for 642053 they return id 5, x 3, z 7 and y 2.
     */
    static int stateId(int packed) {
        return packed & PALETTE_MASK;
    }

    static int localX(int packed) {
        return (packed >> LOCAL_X_SHIFT) & LOCAL_COORD_MASK;
    }

    static int localZ(int packed) {
        return (packed >> LOCAL_Z_SHIFT) & LOCAL_COORD_MASK;
    }

    static int localY(int packed) {
        // An unsigned shift with no mask is enough because y occupies every bit from 18 upward.
        return packed >>> LOCAL_Y_SHIFT;
    }

    record Placement(
        int width,
        int height,
        int length,
        int minX,
        int minY,
        int minZ,
        int maxX,
        int maxY,
        int maxZ,
        BlockState[] palette,
        List<ChunkBlocks> chunks,
        int blockCount
    ) {
    }

    /**
     * blocks holds the packed ints for one chunk in the order they were scanned, y, then z, then
     * x.
     */
    record ChunkBlocks(int chunkX, int chunkZ, int[] blocks) {
        private long distanceFromOrigin() {
            // The squares are computed in long so large chunk coordinates cannot overflow.
            return (long) chunkX * chunkX + (long) chunkZ * chunkZ;
        }
    }

    /**
     * Holds a decoded list together with the tag type of its elements.
     */
    private record NbtList(int childType, Object[] values) {
    }

    /**
     * Very small append-only integer builder.
     */
    private static final class IntBucket {
        /**
         * Starts at 64 slots and doubles when full, so n additions take about log2(n / 64) copies.
         */
        private int[] values = new int[64];
        private int size;

        private void add(int value) {
            if (size == values.length) {
                values = Arrays.copyOf(values, values.length * 2);
            }
            values[size++] = value;
        }

        private int[] toArray() {
            // Trims the result to the used length, leaving out spare capacity.
            return Arrays.copyOf(values, size);
        }
    }

    /**
     * Reads varint palette ids directly from the block data byte array.
     */
    private static final class VarIntReader {
        private final byte[] data;
        private int index;

        private VarIntReader(byte[] data) {
            this.data = data;
        }

        /**
         * Reads 7 bits per byte, low bits first, while the high bit 0x80 marks that more bytes
         * follow. For example bytes 0x81 0x01 give 1 | (1 << 7) = 129. At most five bytes are
         * accepted; a fifth byte can set the sign bit, and load rejects the resulting negative id.
         */
        private int read() throws IOException {
            int result = 0;
            int shift = 0;
            while (true) {
                if (index >= data.length) {
                    throw new IOException("Schematic block data ended early");
                }
                int current = data[index++] & 0xFF;
                result |= (current & 0x7F) << shift;
                if ((current & 0x80) == 0) {
                    return result;
                }
                shift += 7;
                if (shift > 28) {
                    throw new IOException("Schematic palette varint is too long");
                }
            }
        }

        private void requireEnd() throws IOException {
            if (index != data.length) {
                throw new IOException("Schematic block data contains trailing bytes");
            }
        }
    }
}
