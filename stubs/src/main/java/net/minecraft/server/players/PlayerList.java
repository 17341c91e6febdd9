// Stand-in for the game's class, not the real one: the players online; broadcasts are printed.
package net.minecraft.server.players;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public int getViewDistance() {
        return 10;
    }

    public void broadcastSystemMessage(Component message, boolean bypassHiddenChat) {
        System.out.println("[broadcast] " + message.getString());
    }
}
