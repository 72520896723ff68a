/*
 * Captures camera frames with OpenCV and turns each one into a BGR BufferedImage. open must
 * succeed before read is called: it loads the native library, opens the device and asks for
 * 1920x1080. read reuses a single Mat for every frame, and close frees both native objects.
 */
package org.cymetix.manager.resource.analysis;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.IOException;

import nu.pattern.OpenCV;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.videoio.VideoCapture;
import org.opencv.videoio.Videoio;

final class OpenCVCamera implements CameraSource.Camera {
    private VideoCapture camera;
    private Mat frame;

    @Override
    public void open(int device) throws IOException {
        // Checked before opening, and again when opening fails, so a permission problem can be
        // reported instead of the generic IOException.
        CameraPermissions.check(device);
        // The native OpenCV library has to be loaded before VideoCapture can be constructed.
        OpenCV.loadLocally();
        camera = new VideoCapture();
        if (!camera.open(device)) {
            CameraPermissions.check(device);
            throw new IOException("Cannot open camera " + device);
        }
        // These sizes are only requests; read builds each image from the frame's actual columns
        // and rows.
        camera.set(Videoio.CAP_PROP_FRAME_WIDTH, 1920);
        camera.set(Videoio.CAP_PROP_FRAME_HEIGHT, 1080);
        frame = new Mat();
    }

    @Override
    public BufferedImage read() throws IOException {
        if (!camera.read(frame) || frame.empty()) {
            throw new IOException("Camera disconnected or no frame available.");
        }
        // Only 8-bit three-channel frames are accepted, since that matches TYPE_3BYTE_BGR and lets
        // the bytes be copied straight into the image's buffer.
        if (frame.type() != CvType.CV_8UC3) {
            throw new IOException("Unsupported camera pixel format.");
        }
        BufferedImage image = new BufferedImage(frame.cols(), frame.rows(), BufferedImage.TYPE_3BYTE_BGR);
        frame.get(0, 0, ((DataBufferByte) image.getRaster().getDataBuffer()).getData());
        return image;
    }

    @Override
    public void close() {
        if (frame != null) frame.release();
        if (camera != null) camera.release();
    }
}
