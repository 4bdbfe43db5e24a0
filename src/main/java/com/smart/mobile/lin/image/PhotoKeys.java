package com.smart.mobile.lin.image;

/**
 * Preference keys of the photo keypad: index i holds the photo path of the key for digit i.
 */
public final class PhotoKeys {
    /**
     * The digit is the index, so the entries must stay in order from 0 to 9.
     */
    public static final String[] photoKeyNames = new String[] {
            "key_photo_0", "key_photo_1", "key_photo_2", "key_photo_3", "key_photo_4",
            "key_photo_5", "key_photo_6", "key_photo_7", "key_photo_8", "key_photo_9"
    };
}
