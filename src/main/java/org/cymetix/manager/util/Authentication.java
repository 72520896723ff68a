/*
 * Keeps API keys per service name in a JSON object, encrypts it with AES and writes it to
 * credentials.jks in the local credentials directory. When a key is missing, the user is prompted
 * with an AuthenticationPanel dialog. init lazily derives the cipher key and loads or creates the
 * store, and every store read goes through storedAccessKey, which calls init first. getAccessKey
 * checks a one-entry memory cache, then the store, then prompts through signin and reads the store
 * again. signin clears the cache and shows the dialog on the event dispatch thread; when remember
 * is ticked, it puts the key in the store and rewrites the whole file.
 */
package org.cymetix.manager.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.json.JSONException;
import org.json.JSONObject;
import org.cymetix.kernal.io.LocalCache;
import org.cymetix.manager.resource.analysis.AnthropicClaude;
import org.cymetix.manager.resource.analysis.GoogleGemini;
import org.cymetix.manager.resource.analysis.Meshy;
import org.cymetix.manager.resource.analysis.OpenAI;

/**
 * Class to deal with authentication
 * 
 * Logging: Routine credential-store access failures that are handled by
 * prompting the user are logged once as concise WARNING messages without a
 * stack trace. Detailed stack traces are kept at FINE for troubleshooting.
 */
public class Authentication {

    private static final Logger log = Logger.getLogger(Authentication.class.getSimpleName());

    /**
     * Decrypted map from service name to key. It stays null until init loads or creates it, and
     * every static method here shares it.
     */
    private static JSONObject keystore = null;
    
    // Default AES-128 in ECB mode
    private static final String ALGORITHM = "AES";
    /**
     * AES key that init builds once from KEY_SEED; encrypt and decrypt both use it.
     */
    private static SecretKeySpec secretKey = null;
    private static final String KEY_SEED = "key-seed-placeholder";
    
    /**
     * Returns true only when a non-empty key is stored for the name. It never prompts, and it
     * neither reads nor fills the memory cache.
     */
    public static boolean isSignedIn(String name){
        try {
            return storedAccessKey(name).isPresent();
        } catch (Exception ex) {
            logAuthWarning("Unable to read stored credentials", ex);
            return false;
        }
    }
    
    /**
     * One-entry cache of the last key getAccessKey handed out. signin clears both fields before
     * prompting.
     */
    private static String lastName = null;
    private static String lastKey = null;
    /**
     * A missing name and an empty string are treated the same: both give an empty Optional.
     */
    private static Optional<String> storedAccessKey(String name) {
        init();
        String key = keystore.optString(name, null);
        if (key == null || key.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(key);
    }

    /**
     * Logs once at WARNING, adding the exception text only when it is non-blank, then repeats the
     * message with the stack trace at FINE.
     */
    private static void logAuthWarning(String message, Exception ex) {
        if (ex.getMessage() != null && !ex.getMessage().isBlank()) {
            log.log(Level.WARNING, "{0}: {1}", new Object[] {message, ex.getMessage()});
        } else {
            log.log(Level.WARNING, message);
        }
        log.log(Level.FINE, message, ex);
    }
    
    /**
     * Example: a second call for OpenAI right after a first returns the cached key at once. A
     * following call for Meshy misses the cache and reads the store, and it opens the dialog only
     * if the key is still absent. Failures are logged and end in an empty Optional, not an
     * exception.
     */
    public static Optional<String> getAccessKey(String name) {
        // Return the key cached in memory so we don't prompt again
        if (name.equals(lastName) && lastKey != null){
            return Optional.of(lastKey);
        }
        
        try {
            Optional<String> key = storedAccessKey(name);
            if (key.isPresent()) {
                lastName = name;
                lastKey = key.get();
                return key;
            }
        } catch (Exception ex) {
            logAuthWarning("Unable to read stored credentials", ex);
        }

        try {
            signin(name); // Prompt if not found
            // signin returns nothing, so the store is read again. If the user cancelled or
            // unticked remember, nothing was stored and this gives empty.
            Optional<String> key = storedAccessKey(name);
            if (key.isPresent()) {
                lastName = name;
                lastKey = key.get();
                return key;
            }
        } catch (Exception ex) {
            logAuthWarning("Unable to read stored credentials", ex);
        }

        return Optional.empty();
	
    }

    /**
     * Uses the simple class name as the store key, which matches the names in signin's switch.
     */
    public static void signin(Class type){
        signin(type.getSimpleName());
    }

    public static void signin(String name){
        // Clears the cache first, so a later getAccessKey rereads the store instead of returning
        // the old key.
        lastName = null;
        lastKey = null;

        // Display Dialog in the Event Dispatch Thread
        try {            
            AuthenticationPanel jAuthenticationPanel = new AuthenticationPanel().showAPIKey();
            // Set description based on the name
            switch (name) {
                // Names outside these four cases keep the description from the panel's bundle
                // text.
                case "AnthropicClaude" -> jAuthenticationPanel.setDescription(AnthropicClaude.DESCRIPTION_ANTHROPICCLAUDE.trim());
                case "OpenAI" -> jAuthenticationPanel.setDescription(OpenAI.DESCRIPTION_OPENAI.trim());
                case "GoogleGemini" -> jAuthenticationPanel.setDescription(GoogleGemini.DESCRIPTION_GOOGLEGEMINI.trim());
                case "Meshy" -> jAuthenticationPanel.setDescription(Meshy.DESCRIPTION_MESHY.trim());
                default -> {}
            }
            
            // Load available key
            try {
                // Prefills the field with the stored key, so signing in again shows the current
                // value.
                storedAccessKey(name).ifPresent(jAuthenticationPanel::setAPIKey);
            } catch (Exception ex) {
                logAuthWarning("Unable to load stored credentials", ex);
            }


            // Show the option dialog; the result is the index of the chosen option
            if(SwingUtilities.isEventDispatchThread()) {
                // Already on the event dispatch thread, so the modal dialog is shown directly.
                // Index 0 is Sign In; Cancel or closing the window returns without saving.
                int result = JOptionPane.showOptionDialog(null, jAuthenticationPanel, "Authenticate",
                    JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null,
                    new String[] { "Sign In", "Cancel" }, null);


                if (result != 0) {
                    return;
                }
            } else {
                // Off the event dispatch thread, invokeAndWait blocks until the dialog closes. The
                // one-element array lets the lambda hand back the chosen index.
                int[] result = {0};
                SwingUtilities.invokeAndWait(() -> {
                    result[0] = JOptionPane.showOptionDialog(null, jAuthenticationPanel, "Authenticate",
                        JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null,
                        new String[] { "Sign In", "Cancel" }, null);
                });
                if (result[0] != 0) {
                    return;
                }
            }
            
            
            
            // Fetch values
            String key = jAuthenticationPanel.getAPIKey();

            // Save key if one was entered and remembering is selected
            if(key != null && !key.isEmpty() && jAuthenticationPanel.isRememberCredentials()){
                // Saving rewrites the whole store, so entries for other names are kept.
                try{
                    keystore.put(name, key);
                    saveKeyStore(keystore);
                } catch(IOException | JSONException ex){
                    logAuthWarning("Unable to save credentials", ex);
                }
            }
            
        } catch (InterruptedException | InvocationTargetException ex) {
            logAuthWarning("Authentication dialog failed", ex);
        }
        

        
        
    }

    /**
     * Each part runs only while its field is null. A failed key derivation leaves secretKey null,
     * so it is retried on the next call. A store that cannot be read or created is replaced by an
     * empty in-memory object and is not retried.
     */
    public static void init(){
        if(secretKey == null){
            // Generate key
            try{
                byte[] key = KEY_SEED.getBytes(StandardCharsets.UTF_8);
                MessageDigest sha = MessageDigest.getInstance("SHA-1");
                key = sha.digest(key);
                // SHA-1 yields 20 bytes; keeping the first 16 gives a 128-bit AES key.
                key = Arrays.copyOf(key, 16);
                secretKey = new SecretKeySpec(key, ALGORITHM);
            }catch(NoSuchAlgorithmException e){
                logAuthWarning("Unable to initialize credential encryption", e);
            }
        }
        
        if(keystore == null){
            try{
                // A missing file means first use: an empty store is written at once, so later
                // loads find a file.
                File keystorefile = new File(LocalCache.getCredentialsDirectory().getAbsolutePath()+"/credentials.jks");
                if(!keystorefile.exists()){
                    keystore = new JSONObject();
                    saveKeyStore(keystore);
                }else{
                    keystore = loadKeyStore();
                }
            }catch(IOException | JSONException ex){
                logAuthWarning("Unable to initialize credentials store", ex);
                keystore = new JSONObject();
            }
            
        }

    }

    /**
     * Creates the directory when needed. It throws IOException if the directory is null, cannot be
     * made, or is not a directory.
     */
    private static void saveKeyStore(JSONObject store) throws IOException {
        File dir = LocalCache.getCredentialsDirectory();
        if (dir == null) {
            throw new IOException("Credentials directory is null");
        }
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("Could not create credentials directory: " + dir.getAbsolutePath());
        }
        if (!dir.isDirectory()) {
            throw new IOException("Credentials path is not a directory: " + dir.getAbsolutePath());
        }

        File keystorefile = new File(dir, "credentials.jks");
        try (FileOutputStream fileOutput = new FileOutputStream(keystorefile); ObjectOutputStream objectOutput = new ObjectOutputStream(fileOutput)) {
            // The Base64 text of the encrypted JSON is written as bytes through an
            // ObjectOutputStream, which writes its own stream header first. loadKeyStore therefore
            // reads through an ObjectInputStream, which consumes that header.
            objectOutput.write(encrypt(store.toString()).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static JSONObject loadKeyStore() throws IOException, JSONException {
        File keystorefile = new File(LocalCache.getCredentialsDirectory().getAbsolutePath()+"/credentials.jks");
		try (FileInputStream fileInput = new FileInputStream(keystorefile);
				ObjectInputStream objectInput = new ObjectInputStream(fileInput)) {
			// A null result from decrypt becomes an IOException, so init falls back to an empty
			// in-memory store.
			String decrypted = decrypt(new String(objectInput.readAllBytes()));
			if (decrypted == null) {
				throw new IOException("Unable to decrypt credentials store");
			}
			return new JSONObject(decrypted);
		}
    }
    
    /**
     * Returns Base64 of the cipher output, or logs the failure and returns null, for example while
     * secretKey is still null.
     */
    public static String encrypt(String strToEncrypt) {
        try {
            Cipher cipher = Cipher.getInstance(ALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            return Base64.getEncoder().encodeToString(cipher.doFinal(strToEncrypt.getBytes("UTF-8")));
        } catch (Exception ex) {
            logAuthWarning("Unable to encrypt credentials", ex);
            return null;
        }
    }
 
    /**
     * Reverses encrypt: it Base64-decodes, decrypts with secretKey, and builds the string with the
     * platform default charset. Any failure is logged and gives null.
     */
    public static String decrypt(String strToDecrypt) {
        try {
            Cipher cipher = Cipher.getInstance(ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, secretKey);
            return new String(cipher.doFinal(Base64.getDecoder().decode(strToDecrypt)));
        } catch (Exception ex) {
            logAuthWarning("Unable to decrypt credentials", ex);
            return null;
        }
    }
    
    
}
