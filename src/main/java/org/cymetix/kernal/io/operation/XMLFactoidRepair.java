package org.cymetix.kernal.io.operation;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.cymetix.kernal.io.Source;

/**
 * Rewrites a factoid file so that it holds exactly one "</Root>", as its last line.
 */
public class XMLFactoidRepair {

    public static class XMLFactoidFileNeedsRepairException extends Exception {}

    public static void repair(Source source){
        System.out.println("Repairing factoid file....");
        long start = System.currentTimeMillis();
        System.out.println("Deleting extraneous </Root> tags and blank rows from MyFactoids file.");
        // toList() reads every line before Files.write reopens the file, so the lazy stream never
        // reads a file that is being truncated.
        try(Stream<String> stream = Files.lines(source.toFile().toPath(), StandardCharsets.UTF_8)){
            List<String> filelines =
                    Stream.concat(
                            stream.filter(l -> !l.isBlank()).map(l -> l.replace("</Root>","")),
                            Stream.of("</Root>")
                    ).toList();
            Files.write(source.toFile().toPath(), filelines, StandardCharsets.UTF_8);
        }catch(IOException ioe){
            ioe.printStackTrace();
        }
        long end = System.currentTimeMillis();
        System.out.println("Repair completed (total time: %d)".formatted(end-start));
    }

    /**
     * Lightweight repair that only fixes the tail of the source if a premature
     * "&lt;/Root&gt;" has been inserted.
     *
     * This method avoids reading more than {@code maxScanBytes} from the file.
     *
     * @param source the source file to be repaired.
     * @return true if a lite repair was performed, false otherwise.
     * @throws IOException if an I/O error occurs.
     */
    public static boolean repairLite(Source source) throws IOException {
        System.out.println("Repairing misplaced root tags in factoid file....");
        long start = System.currentTimeMillis();

        Path path = source.toFile().toPath();
        long fileLength = Files.size(path);
        final int maxScanBytes = 40000;
        // Only the tail is read. A 100000-byte file gives a 40000-byte window starting at offset
        // 60000, and files shorter than 40000 bytes are read whole.
        int suffixLength = (int) Math.min(maxScanBytes, fileLength);
        long suffixStart = fileLength - suffixLength;
        byte[] suffixBytes = new byte[suffixLength];
        try (var raf = new RandomAccessFile(source.toFile(), "rw")) {
            raf.seek(suffixStart);
            raf.readFully(suffixBytes);
        }
        // A window that begins inside a multi-byte character skips that character's trailing bytes,
        // so they are neither decoded nor rewritten.
        int lead = 0;
        while (suffixStart > 0 && lead < suffixLength && (suffixBytes[lead] & 0xC0) == 0x80) {
            lead++;
        }
        suffixStart += lead;
        String suffix = new String(suffixBytes, lead, suffixLength - lead, StandardCharsets.UTF_8);
        // Any "</Root>" in the window counts, the final one included, and a single closing tag is
        // re-added below.
        String repairedSuffix = suffix.replace("</Root>", "");
        if (repairedSuffix.equals(suffix)) {
            System.out.println("No misplaced root tags were found in the lite repair window.");
            return false;
        }
        byte[] repairedSuffixBytes =
                (repairedSuffix.stripTrailing() + "\n</Root>\n")
                        .getBytes(StandardCharsets.UTF_8);
        try (var raf = new RandomAccessFile(source.toFile(), "rw")) {
            raf.seek(suffixStart);
            raf.write(repairedSuffixBytes);
            // The rewritten tail is shorter than the old one, so the file is cut at the end of the
            // new bytes; otherwise stale bytes would remain after "</Root>".
            raf.setLength(raf.getFilePointer());
        }
        long end = System.currentTimeMillis();
        System.out.println("Lite repair completed (total time: %d)".formatted(end - start));
        return true;
    }
}
