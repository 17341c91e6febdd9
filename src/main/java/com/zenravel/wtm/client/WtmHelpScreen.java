/*
 * Client screen showing three fixed pages of translated help, built once in the constructor with
 * the burst gap seconds inserted into two lines. Command-list lines are split into a gold bold
 * command and a white description, and example lines get each "/wtm" command run highlighted. init
 * lays out previous, next and done buttons whose handlers move pageIndex and call updateNav to
 * enable or disable them. render draws a panel, wraps the current page's lines to its width and
 * stops drawing at its bottom edge; the screen does not pause the game.
 */
package com.zenravel.wtm.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;

/** Paged in-game help screen. */
public class WtmHelpScreen extends Screen {

    private record Page(Component title, List<Component> lines) {
    }

    /**
     * Passed as the argument to the steps and ex2 translations, so it must be known before the
     * pages are built.
     */
    private final int burstGapSeconds;
    private final List<Page> pages = new ArrayList<>();
    /**
     * Starts at 0 and is clamped by the button handlers to the range 0 to pages.size() - 1.
     */
    private int pageIndex;
    private Button prevButton;
    private Button nextButton;

    public WtmHelpScreen(int burstGapSeconds) {
        super(Component.translatable("zenravel.help.screen.title"));
        this.burstGapSeconds = burstGapSeconds;
        buildPages();
    }

    public static void open(int burstGapSeconds) {
        Minecraft.getInstance().setScreen(new WtmHelpScreen(burstGapSeconds));
    }

    private void buildPages() {
        // Empty literal lines act as spacers: render skips them and only adds 8 pixels of gap.
        pages.add(new Page(Component.translatable("zenravel.help.page.what.title"),
                List.of(
                        Component.translatable("zenravel.help.what"),
                        Component.literal(""),
                        Component.translatable("zenravel.help.save")
                )));

        pages.add(new Page(Component.translatable("zenravel.help.page.steps.title"),
                List.of(
                        Component.translatable("zenravel.help.steps", burstGapSeconds),
                        Component.literal(""),
                        highlightCommands(Component.translatable("zenravel.help.ex1")),
                        Component.literal(""),
                        highlightCommands(Component.translatable("zenravel.help.ex2", burstGapSeconds)),
                        Component.literal(""),
                        highlightCommands(Component.translatable("zenravel.help.ex3"))
                )));

        pages.add(new Page(Component.translatable("zenravel.help.page.cmds.title"),
                List.of(
                        cmdLine("zenravel.help.cmd.undo"),
                        cmdLine("zenravel.help.cmd.undon"),
                        cmdLine("zenravel.help.cmd.checkpoint"),
                        cmdLine("zenravel.help.cmd.status"),
                        cmdLine("zenravel.help.cmd.quiet"),
                        cmdLine("zenravel.help.cmd.debug"),
                        cmdLine("zenravel.help.cmd.resetsteps"),
                        cmdLine("zenravel.help.cmd.help"),
                        Component.literal(""),
                        Component.translatable("zenravel.help.note").withStyle(ChatFormatting.GRAY)
                )));
    }

    /**
     * The translation is resolved to plain text when the pages are built and split at the first "
     * — ", else " - "; for example "/wtm undo — Undo last change" gives "/wtm undo" in gold bold
     * and " — Undo last change" in white, and text with neither separator is all gold bold.
     */
    private static Component cmdLine(String key) {
        String raw = Component.translatable(key).getString();
        int sep = raw.indexOf(" — ");
        if (sep < 0) {
            sep = raw.indexOf(" - ");
        }
        if (sep < 0) {
            return Component.literal(raw).withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD);
        }
        return Component.literal(raw.substring(0, sep)).withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD)
                .append(Component.literal(raw.substring(sep)).withStyle(ChatFormatting.WHITE));
    }

    /** Bolds /wtm commands inside translatable lines. */
    private static Component highlightCommands(Component source) {
        // Flattening to a plain string drops any styling the translation carried; every segment is
        // restyled below.
        String raw = source.getString();
        MutableComponent out = Component.empty();
        int i = 0;
        while (i < raw.length()) {
            int start = raw.indexOf("/wtm", i);
            if (start < 0) {
                out.append(Component.literal(raw.substring(i)).withStyle(ChatFormatting.WHITE));
                break;
            }
            if (start > i) {
                out.append(Component.literal(raw.substring(i, start)).withStyle(ChatFormatting.WHITE));
            }
            // end starts just after "/wtm"; if a space follows, the run extends over the letters
            // of a subcommand and, if another space and at least one letter or digit follow, over
            // that argument too, so "/wtm undon 3 now" highlights "/wtm undon 3" and leaves " now"
            // white.
            int end = start + 4;
            if (end < raw.length() && raw.charAt(end) == ' ') {
                int j = end + 1;
                while (j < raw.length() && Character.isLetter(raw.charAt(j))) {
                    j++;
                }
                if (j < raw.length() && raw.charAt(j) == ' ') {
                    int k = j + 1;
                    while (k < raw.length() && Character.isLetterOrDigit(raw.charAt(k))) {
                        k++;
                    }
                    // Only a non-empty argument is absorbed; otherwise end stays before the second
                    // space, which then starts the next white segment.
                    if (k > j + 1) {
                        j = k;
                    }
                }
                end = j;
            }
            out.append(Component.literal(raw.substring(start, end))
                    .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
            // end is always past start, so the scan moves forward and the loop ends.
            i = end;
        }
        return out;
    }

    @Override
    protected void init() {
        // Buttons sit 28 pixels above the bottom edge, centred as a row: previous and next 70
        // wide, done 110 wide.
        int centerX = width / 2;
        int bottom = height - 28;

        prevButton = Button.builder(Component.translatable("zenravel.help.screen.prev"), b -> {
            pageIndex = Math.max(0, pageIndex - 1);
            updateNav();
        }).bounds(centerX - 160, bottom, 70, 20).build();

        nextButton = Button.builder(Component.translatable("zenravel.help.screen.next"), b -> {
            pageIndex = Math.min(pages.size() - 1, pageIndex + 1);
            updateNav();
        }).bounds(centerX - 35, bottom, 70, 20).build();

        addRenderableWidget(prevButton);
        addRenderableWidget(nextButton);
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> onClose())
                .bounds(centerX + 50, bottom, 110, 20).build());

        // init runs again when the window is resized and recreates the buttons, so their enabled
        // state is reapplied here from the kept pageIndex.
        updateNav();
    }

    private void updateNav() {
        // Relies on init having created both buttons; calling it earlier would hit null fields.
        prevButton.active = pageIndex > 0;
        nextButton.active = pageIndex < pages.size() - 1;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);

        // The panel is at most 340 by 220 and shrinks with the window, keeping 16 pixels each
        // side; its top at 26 leaves room for the title drawn at y 10.
        int panelW = Math.min(340, width - 32);
        int panelH = Math.min(220, height - 64);
        int panelX = (width - panelW) / 2;
        int panelY = 26;

        // A translucent border 4 pixels wide is drawn first, then the opaque panel over it.
        graphics.fill(panelX - 4, panelY - 4, panelX + panelW + 4, panelY + panelH + 4, 0xCC000000);
        graphics.fill(panelX, panelY, panelX + panelW, panelY + panelH, 0xFF1A1F24);

        Page page = pages.get(pageIndex);
        graphics.drawCenteredString(font, this.title, width / 2, 10, 0xFFE6C35C);
        graphics.drawCenteredString(font, page.title(), width / 2, panelY + 8, 0xFF7FDBDA);

        int textX = panelX + 12;
        int textY = panelY + 28;
        int maxWidth = panelW - 24;

        for (Component line : page.lines()) {
            if (line.getString().isEmpty()) {
                textY += 8;
                continue;
            }
            for (FormattedCharSequence wrapped : font.split(line, maxWidth)) {
                // A row that would cross 8 pixels above the panel bottom is not drawn; since textY
                // only grows, every later row is skipped as well.
                if (textY + 10 > panelY + panelH - 8) {
                    break;
                }
                graphics.drawString(font, wrapped, textX, textY, 0xFFE8E8E8, false);
                // Each wrapped row takes 11 pixels, and 4 more are added after each source line.
                textY += 11;
            }
            textY += 4;
        }

        // The indicator shows a 1-based page number, for example "2" of "3" on the middle page.
        graphics.drawCenteredString(font,
                Component.translatable("zenravel.help.screen.page", pageIndex + 1, pages.size()),
                width / 2, height - 48, 0xFFAAAAAA);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps a single-player world running while the help is open.
        return false;
    }
}
