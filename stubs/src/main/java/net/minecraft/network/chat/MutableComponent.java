// Stand-in for Minecraft's MutableComponent: a literal or translatable text with styles.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    /**
     * This pattern also accepts %d, which the game's translatable text rejects as an unsupported
     * format.
     */
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([sd%])");
    private final String text, key;
    private final Object[] args;
    private final List<ChatFormatting> styles = new ArrayList<>();

    MutableComponent(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    public MutableComponent withStyle(ChatFormatting format) {
        styles.add(format);
        return this;
    }

    @Override public String getString() {
        if (key == null) return text;
        String pattern = Language.get(key);
        if (pattern == null) return key;
        Matcher m = FORMAT.matcher(pattern);
        StringBuilder out = new StringBuilder();
        int next = 0;
        while (m.find()) {
            String value;
            if (m.group(2).equals("%")) value = "%";
            else {
                int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
                Object arg = index >= 0 && index < args.length ? args[index] : "";
                value = arg instanceof Component c ? c.getString() : String.valueOf(arg);
            }
            m.appendReplacement(out, Matcher.quoteReplacement(value));
        }
        m.appendTail(out);
        return out.toString();
    }

    @Override public boolean equals(Object o) {
        return o instanceof MutableComponent c && Objects.equals(c.text, text) && Objects.equals(c.key, key)
            && Arrays.equals(c.args, args) && c.styles.equals(styles);
    }
    @Override public int hashCode() { return Objects.hash(text, key, Arrays.hashCode(args), styles); }
    @Override public String toString() { return getString(); }
}
