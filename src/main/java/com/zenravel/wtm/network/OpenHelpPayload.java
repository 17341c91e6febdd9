/*
 * Sends one gap value in seconds from server to client and, on the client, opens the help screen
 * with it. The codec writes burstGapSeconds as a VarInt and rebuilds the record through its
 * constructor, and handle defers the work to the main thread through enqueueWork.
 */
package com.zenravel.wtm.network;

import com.zenravel.wtm.client.WtmHelpScreen;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server -> client: open WtmHelpScreen. */
public record OpenHelpPayload(int burstGapSeconds) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<OpenHelpPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("zenravel", "open_help"));

    public static final StreamCodec<FriendlyByteBuf, OpenHelpPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, OpenHelpPayload::burstGapSeconds,
                    OpenHelpPayload::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(OpenHelpPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // The dist check means a dedicated server never runs the screen code, even if it
            // receives this payload.
            if (FMLEnvironment.dist.isClient()) {
                ClientHelp.open(payload.burstGapSeconds());
            }
        });
    }

    /**
     * The screen is referenced only inside this nested class, so WtmHelpScreen is not loaded
     * unless open actually runs after the client check.
     */
    private static final class ClientHelp {
        static void open(int gap) {
            WtmHelpScreen.open(gap);
        }
    }
}
