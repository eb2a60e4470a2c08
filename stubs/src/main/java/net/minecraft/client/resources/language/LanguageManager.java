// Stand-in for Minecraft's LanguageManager: the selected language code, always en_us (the one lang file read).
package net.minecraft.client.resources.language;

public class LanguageManager {
    public String getSelected() {
        return "en_us";
    }
}
