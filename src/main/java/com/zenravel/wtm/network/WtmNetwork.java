package com.zenravel.wtm.network;

import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/** Registers the mod's payloads on the mod bus. */
public final class WtmNetwork {

    private WtmNetwork() {
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        event.registrar("1").playToClient(OpenHelpPayload.TYPE, OpenHelpPayload.STREAM_CODEC, OpenHelpPayload::handle);
    }
}
