package com.belmedex.client.theme;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Colours of the app theme (ARGB) that are drawn from code rather than from resources.
 */
public class Theme {

    /**
     * Background colours of letter avatars; a contact always gets the same one, picked by the hash
     * of its login.
     */
    public static final List<Integer> letter_tile_colors = Collections.unmodifiableList(Arrays.asList(
            0xFFE53935, 0xFFD81B60, 0xFF8E24AA, 0xFF5E35B1,
            0xFF3949AB, 0xFF1E88E5, 0xFF039BE5, 0xFF00ACC1,
            0xFF00897B, 0xFF43A047, 0xFF7CB342, 0xFFC0CA33,
            0xFFFDD835, 0xFFFFB300, 0xFFFB8C00, 0xFFF4511E));

    public static final int letter_tile_default_color = 0xFF9E9E9E;

    public static class chat {
        public static final int chat_text_color_link = 0xFF1E88E5;
        public static final int edit_text_view_text_color_link = 0xFF1E88E5;
        public static final int group_title_color = 0xFF1E88E5;
        public static final int outgoing_message_icon_background_color = 0xFF1E88E5;
    }
}
