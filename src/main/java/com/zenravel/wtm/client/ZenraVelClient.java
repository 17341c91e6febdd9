/*
 * Client-only entry point for the same mod id, loaded only on the client side; its constructor
 * receives the mod bus and container but registers nothing.
 */
package com.zenravel.wtm.client;

import com.zenravel.wtm.ZenraVel;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;

@Mod(value = ZenraVel.MOD_ID, dist = Dist.CLIENT)
public class ZenraVelClient {
    public ZenraVelClient(IEventBus modEventBus, ModContainer container) {
    }
}
