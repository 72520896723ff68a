package org.cymetix.api.data;

import java.util.Random;

/**
 * Colors have red, blue, and green components and can be used to apply
 * color textures to objects. They can be random using a red, blue, and green
 * value seeded with a name.
 */
public class Color extends java.awt.Color {
    public static final Color black = new Color(0,0,0);
    
    /**
     * Creates a new color with the given RGB components.
     */
    public Color(int red, int green, int blue) {
        super(red, green, blue);
    }
    
    /**
     * Creates a new color from a HEX code of the format RRGGBB.
     */
    private Color(int rgb) {
        super(rgb);
    }
    
    /**
     * Creates a random color using the given seed name.
     * The same seed name will result in the same color being returned each time.
     */
    public static class RandomColor extends Color {
        public RandomColor(Random r) {
            // Random.nextInt(255) returns 0 to 254, so no channel of a random color ever reaches
            // 255.
            super(r.nextInt(255),r.nextInt(255),r.nextInt(255));
        }
        
        /**
         * The seed depends only on the byte length and four bytes of the name, so equal names
         * always give equal colors. Names shorter than four bytes all share the default seed and
         * so the same color. getBytes uses the platform default charset.
         */
        public static RandomColor using(String name) {
            long seed = 1000000; //Default seed
            byte[] b = name.getBytes();
            if(b.length >= 4) {
                // Bytes are signed, so non-ASCII bytes add negative terms. Example "Rome": 82<<24
                // + 111<<16 + 109<<8 + 101 = 1383034213, times length 4 gives seed 5532136852.
                long l0 = b[0] << 24;
                long l1 = b[1] << 16;
                long l2 = b[2] << 8;
                long l3 = b[3];
                
                // Names opening with '[' all share that first byte, so their seed is built from
                // the last four bytes instead, with the last byte highest.
                if(b[0] == '[') { //Bracketed names are seeded from their last bytes
                    l0 = b[b.length-1] << 24;
                    l1 = b[b.length-2] << 16;
                    l2 = b[b.length-3] << 8;
                    l3 = b[b.length-4];
                }
                
                seed = b.length*(l0 + l1 + l2 + l3);
            }
            
            return new RandomColor(new Random(seed));
        }
    }
    
    /**
     * Creates a new color from a HEX code of the format #RRGGBB.
     */
    public static Color fromHex(String hex) {
        if(hex.startsWith("#"))
            hex = hex.substring(1); //Remove #
    
        // Without '#', the text is parsed as is; non-hex text throws NumberFormatException. The
        // int constructor ignores bits above 24 and makes the color opaque.
        return new Color(Integer.parseInt(hex,16));
    }
    
    /**
     * Converts this color into a HEX code of the format #RRGGBB.
     */
    public String toHex() {
        // getRGB puts alpha in the top byte. Both constructors make opaque colors, so the string
        // is "ff" plus RRGGBB, e.g. "ffff0000" becomes "#ff0000".
        return "#"+Integer.toHexString(this.getRGB()).substring(2);
    }
    
    /**
     * Calculates the distance between this color and the given other color.
     */
    public double distance(Color other) {
        // Euclidean distance in RGB space, from 0 for equal colors up to about 441.7 between black
        // and white.
        return Math.sqrt(
            Math.pow(getRed() - other.getRed(), 2) +
            Math.pow(getGreen() - other.getGreen(), 2) +
            Math.pow(getBlue() - other.getBlue(), 2)
        );
    }
}
