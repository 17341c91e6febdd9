// Stand-in for the game's class, not the real one: chat text, literal or translated through the lang files.
package net.minecraft.network.chat;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.locale.Language;

public interface Component {
    /**
     * Only the %s and %1$s forms are matched here, so %% stays as typed, where the game turns it
     * into one percent sign.
     */
    Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?s");

    String getString();

    static MutableComponent literal(String text) {
        return new MutableComponent(() -> text);
    }

    static MutableComponent empty() {
        return literal("");
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(() -> {
            Matcher matcher = FORMAT.matcher(Language.getInstance().getOrDefault(key));
            StringBuilder out = new StringBuilder();
            int next = 0;
            while (matcher.find()) {
                int index = matcher.group(1) != null ? Integer.parseInt(matcher.group(1)) - 1 : next++;
                Object arg = index < args.length ? args[index] : matcher.group();
                matcher.appendReplacement(out, Matcher.quoteReplacement(
                        arg instanceof Component c ? c.getString() : String.valueOf(arg)));
            }
            return matcher.appendTail(out).toString();
        });
    }
}
