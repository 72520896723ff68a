package org.cymetix.manager.resource.analysis;

import ai.djl.Device;
import ai.djl.ndarray.NDArray;
import ai.djl.ndarray.NDList;
import ai.djl.ndarray.NDManager;

import java.util.LinkedHashMap;
import java.util.logging.Logger;

import org.cymetix.kernal.util.MemoryManager;

/**
 * Preserves materialized SAM2 encoder outputs. Each entry owns its tensors in an
 * independent DJL manager so the entry remains usable after the request manager closes.
 */
final class Sam2EmbeddingCache {

    private static final Logger log = Logger.getLogger(Sam2EmbeddingCache.class.getName());

    /**
     * Identifies a source-image crop.
     *
     * @param imageRevision The source-image revision.
     * @param tile The crop and coordinate transformation.
     * @param modelSignature The model, signature, and preprocessing signature.
     * @param device The device holding the embeddings.
     */
    record Key(
        String imageRevision,
        Sam2ImageTile tile,
        String modelSignature,
        Device device) {}

    private record Entry(
        NDManager owner,
        NDList tensors,
        long bytes) {}

    private final int maxEntries;
    private final long maxBytes;
    /**
     * Access order makes iteration start at the least recently used entry, so trim evicts that
     * first. The get in copyTo counts as an access.
     */
    private final LinkedHashMap<Key, Entry> entries = new LinkedHashMap<>(16, 0.75f, true);

    /**
     * This is the sum of the bytes of all current entries.
     */
    private long bytes;
    private long generation;
    /**
     * These are the current budgets, lowered by memory pressure. maxEntries and maxBytes stay the
     * Normal budgets.
     */
    private int entryLimit;
    private long byteLimit;

    Sam2EmbeddingCache(int maxEntries, long maxBytes) {
        this.maxEntries = maxEntries;
        this.maxBytes = maxBytes;
        entryLimit = maxEntries;
        byteLimit = maxBytes;
    }

    /**
     * Captures the current invalidation generation.
     *
     * @return A value guarding later additions that started before an invalidation.
     */
    synchronized long generation() {
        return generation;
    }

    synchronized int size() {
        return entries.size();
    }

    synchronized long bytes() {
        return bytes;
    }

    /**
     * Copies a cached entry into the supplied request manager.
     *
     * @param key The crop identity.
     * @param requestManager The manager receiving request-owned copies.
     * @return The copied encoder outputs, or {@code null} for a miss.
     */
    synchronized NDList copyTo(Key key, NDManager requestManager) {
        var entry = entries.get(key);
        // Callers always receive copies owned by their request manager. Closing that manager never
        // affects the cached tensors.
        return entry == null ? null : copy(entry.tensors(), requestManager);
    }

    /**
     * Stores a decoder input only when the cache has not been invalidated since the miss began
     * and has not already received the same crop from another request.
     *
     * @param key The crop identity.
     * @param decoderInput The prepared decoder input containing encoder outputs in its first three entries.
     * @param expectedGeneration The generation captured before encoding.
     */
    synchronized void put(Key key, NDList decoderInput, long expectedGeneration) {
        if (generation != expectedGeneration || entryLimit == 0 || entries.containsKey(key)) {
            return;
        }

        var encoderOutputs = new NDList(
            decoderInput.get(0),
            decoderInput.get(1),
            decoderInput.get(2));

        // For example, one FLOAT32 tensor of shape 1x256x64x64 counts 1,048,576 elements times 4
        // bytes, which is 4,194,304 bytes.
        var required = encoderOutputs.stream()
            .mapToLong(array -> array.size() * array.getDataType().getNumOfBytes())
            .sum();
        // An entry larger than the whole budget is dropped instead of evicting everything else.
        if (required > byteLimit) {
            return;
        }

        // Eviction happens before the insert, leaving room for one more entry and its bytes, so
        // both limits still hold afterwards.
        trim(entryLimit - 1, byteLimit - required);

        // Base managers are outside the request parent tree, so their PyTorch resources can close later.
        var owner = NDManager.newBaseManager(key.device(), "PyTorch");
        // If copying fails, closing the new owner releases any partial copies, and the byte total
        // stays unchanged.
        try {
            entries.put(key, new Entry(owner, copy(encoderOutputs, owner), required));
            bytes += required;
        } catch (RuntimeException | Error error) {
            owner.close();
            throw error;
        }
    }

    private static NDList copy(NDList tensors, NDManager owner) {
        var copies = new NDList();
        try {
            for (NDArray tensor : tensors) {
                // Each copy is added before attach, so a failing attach still closes it with the
                // rest.
                var copy = tensor.duplicate();
                copies.add(copy);
                copy.attach(owner);
            }
            return copies;
        } catch (RuntimeException | Error error) {
            copies.close();
            throw error;
        }
    }

    synchronized void clear() {
        // The generation bump makes every put that is already in flight discard its result.
        generation++;
        trim(0, 0);
    }

    /**
     * Applies the memory manager's Normal/Caution/Critical/Emergency cache budgets immediately.
     *
     * @param situation The current memory situation.
     */
    synchronized void memoryAdjustment(MemoryManager.MemorySituation situation) {
        generation++;
        entryLimit = switch (situation) {
            case NORMAL -> maxEntries;
            // Integer division applies here; for example, 5 entries become 2.
            case CAUTION -> maxEntries / 2;
            case CRITICAL, EMERGENCY -> 0;
        };
        byteLimit = switch (situation) {
            case NORMAL -> maxBytes;
            case CAUTION -> maxBytes / 2;
            case CRITICAL, EMERGENCY -> 0;
        };

        var before = entries.size();
        trim(entryLimit, byteLimit);
        if (before != entries.size()) {
            log.info("SAM2 embedding cache: " + situation + ", evicted "
                + (before - entries.size()) + " tiles; retained " + bytes + " native tensor bytes.");
        }
    }

    private void trim(int count, long byteCount) {
        var iterator = entries.entrySet().iterator();
        // Eviction stops once both limits hold or the map is empty. Closing the owner frees the
        // native tensors, while copies already handed out belong to request managers.
        while ((entries.size() > count || bytes > byteCount) && iterator.hasNext()) {
            var entry = iterator.next().getValue();
            iterator.remove();
            bytes -= entry.bytes();
            entry.owner().close();
        }
    }
}
