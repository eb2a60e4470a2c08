// Stand-in for Minecraft's LanguageManager: the selected language code, en_us until the start's "lang" line
// selects another (texts still come from the one lang file read, en_us).
package net.minecraft.client.resources.language;

public class LanguageManager {
    private String selected = "en_us";

    public String getSelected() {
        return selected;
    }

    public void setSelected(String code) {
        this.selected = code;
    }
}
