/*
 * Converts an image to WebP by running the external cwebp tool as a child process. Output goes to
 * a temporary file in the destination's directory and is moved over the destination only after
 * cwebp exits with 0. If cwebp cannot be started by name, a fixed list of install paths is tried,
 * and the first one that starts is kept in a static field for later calls. Every failure is logged
 * and reported as false rather than thrown.
 */
package org.cymetix.kernal.io.file;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes WebP files with the installed cwebp executable.
 */
public final class WebPWriter
{
    private static final Logger log = Logger.getLogger(WebPWriter.class.getName());

    /**
     * Shared by all calls. It is volatile so that a path found by one thread is seen by calls on
     * other threads.
     */
    private static volatile String cwebpExecutable = "cwebp";
    
    private WebPWriter()
    {
    }

    /**
     * Writes a WebP file from an existing source image.
     *
     * @param source     the source image
     * @param destination the WebP file to create
     * @param width      requested width, or 0 for no resize
     * @param height     requested height, or 0 for no resize
     * @return true if the WebP file was written
     */
    public static boolean write(Path source, Path destination, int width, int height)
    {
        if (source == null || destination == null)
        {
            log.warning("A source and destination are required to write a WebP file.");
            return false;
        }

        // Width and height must both be 0, meaning no resize, or both be positive. For example,
        // (640, 0) or (-1, -1) is rejected, while (0, 0) keeps the source size.
        if ((width == 0) != (height == 0) || width < 0 || height < 0)
        {
            log.warning("WebP target dimensions must both be zero or both be positive.");
            return false;
        }

        Path normalizedSource = source.toAbsolutePath().normalize();
        Path normalizedDestination = destination.toAbsolutePath().normalize();

        if (!Files.isRegularFile(normalizedSource))
        {
            log.warning("The source image does not exist: " + normalizedSource);
            return false;
        }

        Path parent = normalizedDestination.getParent();

        if (parent == null)
        {
            log.warning("The WebP destination must have a parent directory: " + normalizedDestination);
            return false;
        }

        Path temporaryFile;

        try
        {
            Files.createDirectories(parent);
            // The temporary file sits in the destination's directory and is named after it, so the
            // final move stays within one directory.
            temporaryFile = Files.createTempFile(
                parent,
                normalizedDestination.getFileName().toString(),
                ".cwebp.tmp");
        }
        catch (IOException ex)
        {
            log.log(Level.WARNING, "Could not prepare the WebP destination: " + normalizedDestination, ex);
            return false;
        }

        ArrayList<String> command = new ArrayList<>();

        command.add(cwebpExecutable);
        // Quality 90 with compression method 6, cwebp's slowest and most thorough setting, plus
        // sharper RGB-to-YUV conversion.
        command.add("-q");
        command.add("90");
        command.add("-m");
        command.add("6");
        command.add("-sharp_yuv");
        command.add(normalizedSource.toString());

        // Checking width alone is enough, because validation guarantees height is also positive
        // here.
        if (width > 0)
        {
            command.add("-resize");
            command.add(Integer.toString(width));
            command.add(Integer.toString(height));
        }

        command.add("-o");
        command.add(temporaryFile.toString());

        Process process;

        try
        {
            // Standard error is merged into standard output so that a single stream carries all of
            // cwebp's messages.
            process = new ProcessBuilder(command)
                .redirectErrorStream(true)
                .start();
        }
        catch (IOException ex)
        {
            // Fall back to common install locations when cwebp is not on the PATH.
            process = null;

            for (String candidate : new String[] {
                "/opt/homebrew/bin/cwebp",
                "/usr/local/bin/cwebp",
                "/opt/local/bin/cwebp",
                "/usr/bin/cwebp",
                "/home/linuxbrew/.linuxbrew/bin/cwebp"
            })
            {
                // A candidate is skipped when it is the executable already tried or is not an
                // executable file.
                if (candidate.equals(cwebpExecutable) || !Files.isExecutable(Path.of(candidate)))
                    continue;

                try
                {
                    command.set(0, candidate);
                    process = new ProcessBuilder(command)
                        .redirectErrorStream(true)
                        .start();
                    // The path that started is remembered, so later calls launch it directly.
                    cwebpExecutable = candidate;
                    log.info("cwebp was found outside the Java process PATH at " + candidate + ".");
                    break;
                }
                catch (IOException ignored)
                {
                }
            }
        }

        // No process will fill the temporary file, so it is removed before returning.
        if (process == null)
        {
            try
            {
                Files.deleteIfExists(temporaryFile);
            }
            catch (IOException cleanupException)
            {
                log.log(Level.FINE, "Could not remove the temporary WebP file.", cleanupException);
            }

            log.warning("cwebp is not available and must be installed separately before WebP files can be written.");
            return false;
        }

        try
        {
            // All output is read before waitFor. The read blocks until cwebp closes its output,
            // and draining the pipe keeps the child from stalling on a full buffer.
            String processOutput = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8)
                .trim();
            int exitCode = process.waitFor();

            if (exitCode != 0)
            {
                log.warning("cwebp failed with exit code " + exitCode +
                    (processOutput.isEmpty() ? "." : ": " + processOutput));
                return false;
            }

            // An exit code of 0 alone is not trusted; the output file must also exist.
            if (!Files.isRegularFile(temporaryFile))
            {
                log.warning("cwebp completed without creating a WebP file: " + normalizedDestination);
                return false;
            }

            // REPLACE_EXISTING overwrites any earlier file at the destination.
            Files.move(
                temporaryFile,
                normalizedDestination,
                StandardCopyOption.REPLACE_EXISTING);
            return true;
        }
        catch (InterruptedException ex)
        {
            Thread.currentThread().interrupt();
            log.warning("WebP conversion was interrupted: " + normalizedSource);
            return false;
        }
        catch (IOException ex)
        {
            log.log(Level.WARNING, "Could not write the WebP file: " + normalizedDestination, ex);
            return false;
        }
        finally
        {
            // After a successful move the temporary file is gone and this does nothing. On any
            // failure it removes partial output.
            try
            {
                Files.deleteIfExists(temporaryFile);
            }
            catch (IOException ex)
            {
                log.log(Level.FINE, "Could not remove the temporary WebP file.", ex);
            }
        }
    }
}
