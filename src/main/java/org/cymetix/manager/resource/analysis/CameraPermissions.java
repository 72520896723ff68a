/*
 * Checks before capture whether the operating system has blocked camera access, and builds
 * instructions for lifting the block. check picks the OS from os.name and runs the matching probe:
 * the AVFoundation authorization status through the Objective-C runtime on Mac, registry consent
 * values on Windows, or device-file permissions on Linux. If the probe reports a denial, check
 * throws Denied carrying that OS, and notice turns the OS into an HTML label of steps. A probe
 * that fails with a runtime or linkage error is logged and treated as not denied.
 */
package org.cymetix.manager.resource.analysis;

import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;
import com.sun.jna.WString;
import com.sun.jna.win32.StdCallLibrary;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JLabel;

import org.cymetix.manager.util.UIReference;

final class CameraPermissions {
    static final String MESSAGE = "The app requires permission to access your camera for this feature.";
    private static final Logger LOG = Logger.getLogger(CameraPermissions.class.getName());
    private static final String WINDOWS_CAMERA =
        "Software\\Microsoft\\Windows\\CurrentVersion\\CapabilityAccessManager\\ConsentStore\\webcam";
    enum OS {
        MAC, WINDOWS, LINUX, OTHER;
        static OS detect(String name) {
            // Locale.ROOT keeps the case mapping independent of the user's locale, where a dotless
            // i could break the "windows" match. An empty name gives OTHER.
            String normalized = name.toLowerCase(Locale.ROOT);
            if (normalized.startsWith("mac") || normalized.equals("darwin")) return MAC;
            if (normalized.startsWith("windows")) return WINDOWS;
            if (normalized.contains("linux")) return LINUX;
            return OTHER;
        }
    }
    /**
     * Carries the detected OS so a caller can pass it to notice.
     */
    static final class Denied extends IOException {
        final OS os;
        Denied(OS os) {
            super(MESSAGE);
            this.os = os;
        }
    }
    private CameraPermissions() {}
    static void check(int device) throws Denied {
        OS os = OS.detect(System.getProperty("os.name", ""));
        boolean denied;
        try {
            denied = switch (os) {
                case MAC -> macDenied(macAuthorizationStatus());
                case WINDOWS -> windowsDenied(CameraPermissions::windowsSetting);
                // Only Linux uses the device index; for example, device 0 probes /dev/video0.
                case LINUX -> linuxDenied(Path.of("/dev/video" + device));
                case OTHER -> false;
            };
        } catch (RuntimeException | LinkageError ex) {
            // A failed preflight should not prevent the platform's camera implementation
            // from reporting a grant, denial, or real fault.
            LOG.log(Level.FINE, "Camera permission status unavailable; trying camera capture", ex);
            return;
        }
        if (denied) throw new Denied(os);
    }
    /**
     * Every other status returns false, leaving the outcome to the capture itself.
     */
    static boolean macDenied(long status) {
        return status == 1 || status == 2; // AVAuthorizationStatus restricted/denied
    }
    static long macAuthorizationStatus() {
        // The framework is loaded before objc_getClass so that the capture-device class is
        // registered. AVMediaTypeVideo is a global holding an object pointer, hence the
        // getPointer(0) dereference.
        NativeLibrary framework = NativeLibrary.getInstance(
            "/System/Library/Frameworks/AVFoundation.framework/AVFoundation");
        NativeLibrary objc = NativeLibrary.getInstance("objc");
        Pointer deviceClass = objc.getFunction("objc_getClass").invokePointer(
            new Object[] {"AVCaptureDevice"});
        Pointer selector = objc.getFunction("sel_registerName").invokePointer(
            new Object[] {"authorizationStatusForMediaType:"});
        Pointer video = framework.getGlobalVariableAddress("AVMediaTypeVideo").getPointer(0);
        // This IllegalStateException is caught in check and treated as status unavailable.
        if (deviceClass == null || video == null)
            throw new IllegalStateException("AVFoundation unavailable");
        // The class itself is the receiver because the selector is a class method, and the result
        // is read as a long.
        return objc.getFunction("objc_msgSend").invokeLong(
            new Object[] {deviceClass, selector, video});
    }
    /**
     * Takes the lookup as a function so the rule can be evaluated without the registry. Any of the
     * three values equal to Deny, in any case, means denied, and the first match stops the
     * remaining lookups. A null from a missing value does not count as a denial.
     */
    static boolean windowsDenied(BiFunction<String, String, String> setting) {
        return "Deny".equalsIgnoreCase(setting.apply("HKLM", WINDOWS_CAMERA))
            || "Deny".equalsIgnoreCase(setting.apply("HKLM", WINDOWS_CAMERA + "\\NonPackaged"))
            || "Deny".equalsIgnoreCase(setting.apply("HKCU", WINDOWS_CAMERA + "\\NonPackaged"));
    }
    private static String windowsSetting(String hive, String key) {
        // Advapi32 is bound with the stdcall convention. Any hive other than "HKLM" gets the
        // second predefined handle.
        NativeLibrary registry = NativeLibrary.getInstance("Advapi32",
            Map.of(Library.OPTION_CALLING_CONVENTION, StdCallLibrary.STDCALL_CONVENTION));
        // predefined registry handles are sign-extended
        Pointer root = Pointer.createConstant("HKLM".equals(hive)
            ? (long)0x80000002 : (long)0x80000001);
        // The 256-byte buffer is zeroed, and its size is passed as the in/out byte count; both
        // blocks are released when the try block exits.
        try (Memory value = new Memory(256); Memory size = new Memory(Integer.BYTES)) {
            value.clear();
            size.setInt(0, (int)value.size());
            // RRF_RT_REG_SZ | RRF_SUBKEY_WOW6464KEY
            int result = registry.getFunction("RegGetValueW").invokeInt(new Object[] {
                root, new WString(key), new WString("Value"), 0x10002, null, value, size});
            // RegGetValueW returns 0 on success. Any other result, such as a missing key or a
            // value too long for the buffer, yields null.
            return result == 0 ? value.getWideString(0) : null;
        }
    }
    /**
     * A missing device file is not a denial, so capture can report the absence itself. An existing
     * file must be both readable and writable.
     */
    static boolean linuxDenied(Path device) {
        return Files.exists(device)
            && (!Files.isReadable(device) || !Files.isWritable(device));
    }
    static JLabel notice(OS os) {
        String steps = switch (os) {
            case MAC -> """
                <li>Open <b>System Settings</b>.</li>
                <li>Select <b>Privacy &amp; Security &gt; Camera</b>.</li>
                <li>Enable <b>Running Reality</b>, or <b>Terminal</b> if you launched it there.</li>
                <li>If access is managed, ask your administrator to enable it.</li>
                <li>Restart the app and open the camera feature again.</li>
                """;
            case WINDOWS -> """
                <li>Open <b>Settings &gt; Privacy &amp; security &gt; Camera</b> (Windows 10: <b>Privacy &gt; Camera</b>).</li>
                <li>Turn on <b>Camera access</b>.</li>
                <li>Turn on <b>Let desktop apps access your camera</b>.</li>
                <li>If these settings are managed, ask your administrator to enable access.</li>
                <li>Reopen the camera feature.</li>
                """;
            case LINUX -> """
                <li>Ask your administrator to grant your user access to the camera device.</li>
                <li>For sandboxed installations, also allow camera access in the package permissions.</li>
                <li>If group permissions changed, sign out and back in.</li>
                <li>Restart the app and open the camera feature again.</li>
                """;
            case OTHER -> """
                <li>Open your system's privacy or application-permission settings.</li>
                <li>Allow this app to use the camera.</li>
                <li>If access is managed, ask your administrator to enable it.</li>
                <li>Restart the app and open the camera feature again.</li>
                """;
        };
        // The fixed body width makes the label wrap, and the steps become a numbered list under
        // MESSAGE.
        JLabel label = new JLabel("<html><body style='width: 380px'>" + MESSAGE
            + "<ol>" + steps + "</ol></body></html>");
        label.setFont(UIReference.FONT_PARAGRAPH);
        return label;
    }
}
